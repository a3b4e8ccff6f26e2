/*
 * Prints electronic warranties 5 and 6 through the warranty print plugin and checks the printed
 * rows. The %s in SCRIPT picks the data source. For ocpos_electwarranty the plugin reshapes the
 * print; for any other source both records print as they are.
 */
package kd.occ.ocpos.formplugin.form;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.alibaba.fastjson.JSONArray;

import org.junit.jupiter.api.Test;

import host.Run;

class ElectWarrantyPrintTest {

    private static final String SCRIPT = "{'data': {'ocpos_electwarranty': [{'id': 5, 'billno': 'EW1', 'balamount': 1005.07, 'saleqty': 2,"
        + "  'goodsid': 501, 'invtype': 1, 'customername': 'Li'}, {'id': 6, 'billno': 'EW2', 'balamount': 1}],"
        + "'ocdbd_iteminfo': [{'id': 501, 'number': 'A01', 'name': 'Chair'}], 'bd_invtype': [{'id': 1, 'name': 'Normal'}]},"
        + "'refs': {'ocpos_electwarranty.goodsid': 'ocdbd_iteminfo', 'ocpos_electwarranty.invtype': 'bd_invtype'},"
        + "'form': 'ocpos_electwarranty', 'dataSource': '%s', 'kind': 'print', 'pks': [5, 6],"
        + "'plugins': ['kd.occ.ocpos.formplugin.form.ElectWarrantyPrintPlugin']}";

    /**
     * Only one row comes out of the two keys. It shows 1005.07 with the amount in Chinese capital
     * numerals. The item line joins the goods number and name with the quantity to two decimals,
     * the price and the inventory type name.
     */
    @Test
    void warrantyPrintsOneRowWithTheAmountInWordsAndTheItem() {
        JSONArray printed = Run.script(String.format(SCRIPT, "ocpos_electwarranty")).getJSONArray("print");
        assertEquals(1, printed.size());
        assertEquals("1005.07元(壹仟零伍元零柒分)", printed.getJSONObject(0).getString("mixamount"));
        assertEquals("A01Chair 数量：2.00 单价：1005.07 库存类型：Normal", printed.getJSONObject(0).getString("item"));
        assertEquals("Li", printed.getJSONObject(0).getString("customername"));
    }

    @Test
    void otherDataSourcesPrintUnchanged() {
        assertEquals(2, Run.script(String.format(SCRIPT, "other")).getJSONArray("print").size());
    }
}
