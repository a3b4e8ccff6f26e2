/*
 * Builds a lot number by walking the segments of a bd_lotcoderule record in entry order and
 * appending each segment's text. A constant segment appends its value directly. A date segment
 * formats the bill's bizdate with value as a SimpleDateFormat pattern. Bill segments read the
 * named field from the bill and all other segments read it from the material, through field, which
 * rejects absent fields.
 */
package kd.occ.ocpos.common.saleorder;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.occ.ocpos.common.util.DynamicObjectUtil;

/**
 * 批号：按批号规则（bd_lotcoderule）的各段（entryentity：段类型 segtype、值 value）依次拼成。
 * 段类型 const 为常量 value，date 为单据业务日期按格式 value，bill 为单据字段 value，material 为物料字段 value
 */
public final class LocCodeUtils {

    private LocCodeUtils() {
    }

    /**
     * 按批号规则生成批号；规则不存在或无段时为空串，段引用的字段不存在时抛出异常
     */
    public static String gernateLotCodeRule(DynamicObject bill, DynamicObject material, long ruleId) {
        DynamicObject rule = BusinessDataServiceHelper.loadSingle(ruleId, "bd_lotcoderule");
        StringBuilder lotNum = new StringBuilder();
        // If rule is null the getter yields an empty collection, so the loop is skipped and an
        // empty string comes back.
        for (DynamicObject segment : DynamicObjectUtil.getDynamicObjectCollection(rule, "entryentity")) {
            String value = segment.getString("value");
            switch (segment.getString("segtype")) {
                case "const":
                    lotNum.append(value);
                    break;
                case "date":
                    lotNum.append(new java.text.SimpleDateFormat(value).format(bill.getDate("bizdate")));
                    break;
                case "bill":
                    lotNum.append(field(bill, value));
                    break;
                // Any segtype other than const, date and bill reads from the material. For
                // example, segments const "L" then material "number", with number "M01", give
                // "LM01".
                default:
                    lotNum.append(field(material, value));
                    break;
            }
        }
        return lotNum.toString();
    }

    /**
     * Throws rather than appending "null" when the object or field is missing, so one bad segment
     * fails the whole lot number.
     */
    private static Object field(DynamicObject object, String field) {
        if (object == null || !object.containsProperty(field)) {
            throw new IllegalArgumentException("批号属性 " + field + " 不存在");
        }
        return object.get(field);
    }
}
