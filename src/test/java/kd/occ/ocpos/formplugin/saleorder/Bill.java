/*
 * Builds sale bill scripts for the saleorder tests. run() joins STORE with any extra data and adds
 * the references from refs(). It also sets a context of user 100, whose loginIP equals the POS
 * macaddress. note() and saved() then read values out of a run's result.
 */
package kd.occ.ocpos.formplugin.saleorder;

import com.alibaba.fastjson.JSONObject;

import host.Run;

/**
 * Sale bill test data: store 11 (org 20, a company with base currency CNY 7 and rate table 5; the store sells in HKD 8 at 0.9),
 * user 100 its default cashier (channel user 31, department 40), user 101 a saler (32, department 41), walk-in customer 61
 * by the store's parameters (the store sells on credit; user 100's cashier role is 50), POS 7100000001 (a long id, as a form returns it) registered at client AA-BB.
 */
final class Bill {

    static final String STORE = "'ocdbd_channel': [{'id': 11, 'number': 'S01', 'name': 'Store A', 'saleorg': 20, 'currency': 8, 'isenablecredit': true}],"
        + "'bos_org': [{'id': 20, 'iscompany': true, 'currency': 7, 'exratetable': 5, 'functions': '03,05'}],"
        + "'bd_currency': [{'id': 7, 'number': 'CNY'}, {'id': 8, 'number': 'HKD'}],"
        + "'bd_exrate': [{'id': 1, 'exratetable': 5, 'fromcurrency': 8, 'tocurrency': 7, 'rate': 0.9, 'effectdate': '2020-01-01'}],"
        + "'ocdbd_channeluser': [{'id': 31, 'owner': 11, 'sysuser': 100, 'enable': '1', 'isdefault': true, 'iscashier': true, 'issaler': true, 'cashierid': 50},"
        + "  {'id': 32, 'owner': 11, 'sysuser': 101, 'enable': '1', 'issaler': true}],"
        + "'bos_user': [{'id': 100, 'entryentity': [{'dpt': 40}]}, {'id': 101, 'entryentity': [{'dpt': 41}]}], 'bos_adminorg': [{'id': 40}, {'id': 41}],"
        + "'bd_customer': [{'id': 61, 'name': 'Walk-in'}], 'ocdbd_iteminfo': [{'id': 501, 'name': 'Tea'}, {'id': 502, 'name': 'Cup'}],"
        + "'ocpos_store_sysparam': [{'id': 1, 'org': 20, 'branch': 11, 'defaultcustomer': 61, 'issalermustinput': true}],"
        + "'ocdbd_pos': [{'id': 7100000001, 'macaddress': 'AA-BB', 'branch': 11, 'registerstatus': '1', 'machinetype': 'A', 'status': 'C', 'enable': '1'}],"
        + "'bos_billtype': [{'id': 1001}, {'id': 1002}, {'id': 1008}, {'id': 1009}, {'id': 1010}, {'id': 1011}]";

    /**
     * Pairs of a sale bill field and the entity it points to; refs() prefixes each field with the
     * form id.
     */
    private static final String[][] REFS = {{"salebranchid", "ocdbd_channel"}, {"bizorgid", "bos_org"}, {"currencyid", "bd_currency"},
        {"locurrencyid", "bd_currency"}, {"customerid", "bd_customer"}, {"cashier", "ocdbd_channeluser"}, {"saler", "ocdbd_channeluser"},
        {"goodssaler", "ocdbd_channeluser"}, {"saledepartment", "bos_adminorg"}, {"pos", "ocdbd_pos"}, {"basebilltype", "bos_billtype"},
        {"member", "ocdbd_member"}, {"goodsid", "ocdbd_iteminfo"}, {"inventoryorgid", "bos_org"}, {"deliverystatus", "ococic_deliverstatus"},
        {"returnreason", "ocpos_returnreason"}, {"unit", "bd_measureunit"}, {"baseunit", "bd_measureunit"}, {"materielid", "bd_material"}};

    /**
     * Holds only static helpers, so no instance is ever made.
     */
    private Bill() {
    }

    /** The references of a sale bill form and of the store data. */
    static String refs(String form) {
        // The fixed part links the store data among itself and does not depend on the form. Each
        // REFS pair is appended after it with a leading comma, so the result never ends in a
        // comma.
        StringBuilder refs = new StringBuilder("'ocdbd_channel.saleorg': 'bos_org', 'ocdbd_channel.currency': 'bd_currency', 'ocdbd_channeluser.sysuser': 'bos_user',"
            + "'bos_org.currency': 'bd_currency', 'bos_user.dpt': 'bos_adminorg', 'ocdpm_promote.item': 'ocdbd_iteminfo'");
        for (String[] ref : REFS) {
            refs.append(", '").append(form).append('.').append(ref[0]).append("': '").append(ref[1]).append('\'');
        }
        return refs.toString();
    }

    /** The text of the last notification a run showed. */
    static String note(JSONObject result) {
        com.alibaba.fastjson.JSONArray notes = result.getJSONArray("notifications");
        // Takes the last entry, so a run that shows no notification makes this throw instead of
        // returning null.
        return notes.getJSONObject(notes.size() - 1).getString("text");
    }

    /** The last record a run saved of the entity, or null. */
    static JSONObject saved(JSONObject result, String entity) {
        JSONObject found = null;
        // Walks forward and keeps overwriting, so the last matching save wins; the result is null
        // when the entity was never saved.
        for (Object item : result.getJSONArray("saved")) {
            if (entity.equals(((JSONObject) item).getString("entity"))) {
                found = ((JSONObject) item).getJSONObject("record");
            }
        }
        return found;
    }

    /** Runs a sale bill form with the store data, more data, and the rest of the script (plugins, steps, pk, params...). */
    static JSONObject run(String form, String data, String rest) {
        // An empty data adds no comma. rest is placed after the context, so it must neither start
        // nor end with a comma.
        return Run.script("{'data': {" + STORE + (data.isEmpty() ? "" : ", " + data) + "}, 'refs': {" + refs(form) + "},"
            + "'form': '" + form + "', 'kind': 'bill', 'context': {'userId': 100, 'loginIP': 'AA-BB'}, " + rest + "}");
    }
}
