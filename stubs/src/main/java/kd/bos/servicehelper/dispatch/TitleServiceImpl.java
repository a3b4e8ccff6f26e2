// Stand-in for the invoicing cloud's title service: the invoice titles are sim_invoicetitle records in the store.
package kd.bos.servicehelper.dispatch;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public final class TitleServiceImpl {

    private TitleServiceImpl() {
    }

    /** The titles whose name holds the text typed, as name, taxNo, address and phone. */
    public static JSONArray queryTitle(Object name) {
        JSONArray titles = new JSONArray();
        for (DynamicObject title : QueryServiceHelper.query("sim_invoicetitle", "name,taxno,address,phone",
                new QFilter[]{new QFilter("name", "like", "%" + name + "%")})) {
            JSONObject json = new JSONObject();
            json.put("name", title.getString("name"));
            json.put("taxNo", title.getString("taxno"));
            json.put("address", title.getString("address"));
            json.put("phone", title.getString("phone"));
            titles.add(json);
        }
        return titles;
    }
}
