// Stand-in for the base-data cloud's lot code rule service: numbers made from a bd_lotcoderule's parts (entryentity rows: segtype "const" text value, "date" value as date pattern, "bill" and "material" the field value of the bill or material, "seq" a counter of length digits that continues from the rule's seed).
package kd.bos.servicehelper.dispatch;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public final class LotCodeRuleService {

    private LotCodeRuleService() {
    }

    /** An example of a number the rule's parts make: today's date and the counter's first value. */
    public static String buildExampleData(DynamicObjectCollection parts) {
        return build(parts, TimeServiceHelper.today(), 1L, null, null);
    }

    /**
     * The next "size" numbers of the rule ("snrule", a record or its id) for the bill and the "material": the counter
     * continues from the rule's seed, and the rule keeps the last value used.
     */
    public static List<String> getSnCodeNum(DynamicObject bill, Map<String, Object> params) {
        Object rule = params.get("snrule");
        DynamicObject record = BusinessDataServiceHelper.loadSingle(rule instanceof DynamicObject ? ((DynamicObject) rule).getPkValue() : rule,
            "bd_lotcoderule");
        int size = ((Number) params.get("size")).intValue();
        long seed = record.getLong("seed");
        Date today = TimeServiceHelper.today();
        List<String> numbers = new ArrayList<>(size);
        for (int i = 1; i <= size; i++) {
            numbers.add(build(record.getDynamicObjectCollection("entryentity"), today, seed + i, bill, (DynamicObject) params.get("material")));
        }
        record.set("seed", seed + size);
        SaveServiceHelper.save(new DynamicObject[]{record});
        return numbers;
    }

    /** A bill or material part without its bill or material (an example) shows the field's name. */
    private static String build(DynamicObjectCollection parts, Date date, long counter, DynamicObject bill, DynamicObject material) {
        StringBuilder number = new StringBuilder();
        for (DynamicObject part : parts) {
            String value = part.getString("value");
            switch (part.getString("segtype")) {
                case "date":
                    number.append(new SimpleDateFormat(value).format(date));
                    break;
                case "seq":
                    number.append(String.format("%0" + Math.max(1, part.getInt("length")) + "d", counter));
                    break;
                case "bill":
                    number.append(bill == null ? value : bill.get(value));
                    break;
                case "material":
                    number.append(material == null ? value : material.get(value));
                    break;
                default:
                    number.append(value);
                    break;
            }
        }
        return number.toString();
    }
}
