// Host runner: compares stored values the way the host's database does (numbers by value, empty as the default).
package host;

import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;

public final class Compare {

    private Compare() {
    }

    /** Plain value of a stored value: a referenced record gives its id. */
    public static Object plain(Object value) {
        if (value instanceof DynamicObject) {
            return ((DynamicObject) value).getPkValue();
        }
        if (value instanceof LocaleString) {
            return ((LocaleString) value).getLocaleValue();
        }
        if (value instanceof Enum) {
            return value.toString();
        }
        return value;
    }

    public static List<Object> values(Object value) {
        if (value == null) {
            return Collections.emptyList();
        }
        List<Object> list = new ArrayList<>();
        if (value instanceof Collection) {
            list.addAll((Collection<?>) value);
        } else if (value.getClass().isArray()) {
            for (int i = 0; i < Array.getLength(value); i++) {
                list.add(Array.get(value, i));
            }
        } else {
            list.add(value);
        }
        return list;
    }

    private static BigDecimal number(Object value) {
        if (value instanceof Number) {
            return new BigDecimal(value.toString());
        }
        if (value instanceof Boolean) {
            return (Boolean) value ? BigDecimal.ONE : BigDecimal.ZERO;
        }
        if (value instanceof String) {
            try {
                return new BigDecimal(((String) value).trim());
            } catch (NumberFormatException e) {
                return null;
            }
        }
        return null;
    }

    private static boolean blank(Object value) {
        return value == null || "".equals(value) || " ".equals(value) || Boolean.FALSE.equals(value)
                || (value instanceof Number && number(value).signum() == 0) || "0".equals(value);
    }

    public static boolean same(Object left, Object right) {
        left = plain(left);
        right = plain(right);
        if (left == null || right == null) {
            return blank(left) && blank(right);
        }
        if (left instanceof Date || right instanceof Date) {
            Date a = Store.toDate(left);
            Date b = Store.toDate(right);
            return a != null && b != null && a.getTime() == b.getTime();
        }
        BigDecimal a = number(left);
        BigDecimal b = number(right);
        if (a != null && b != null) {
            return a.compareTo(b) == 0;
        }
        return left.toString().equals(right.toString());
    }

    /** Orders two values: numbers by value, dates by time, others as text; null first. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static int order(Object left, Object right) {
        left = plain(left);
        right = plain(right);
        if (left == null || right == null) {
            return left == null ? (right == null ? 0 : -1) : 1;
        }
        if (left instanceof Date || right instanceof Date) {
            Date a = Store.toDate(left);
            Date b = Store.toDate(right);
            if (a != null && b != null) {
                return a.compareTo(b);
            }
        }
        BigDecimal a = number(left);
        BigDecimal b = number(right);
        if (a != null && b != null) {
            return a.compareTo(b);
        }
        return left.toString().compareTo(right.toString());
    }

    public static boolean test(Object left, String cp, Object right, String property) {
        if (left instanceof Collection && !"is null".equals(cp) && !"is not null".equals(cp)) {
            // a multi-select field matches when one of its values matches
            for (Object item : (Collection<?>) left) {
                Object id = item instanceof DynamicObject && ((DynamicObject) item).containsProperty("fbasedataid")
                        ? ((DynamicObject) item).get("fbasedataid") : item;
                if (test(id, cp, right, property)) {
                    return true;
                }
            }
            return false;
        }
        switch (cp) {
            case "=":
                return right instanceof Collection || (right != null && right.getClass().isArray())
                        ? test(left, "in", right, property) : same(left, right);
            case "!=":
            case "<>":
                return !same(left, right);
            case ">":
                return plain(left) != null && order(left, right) > 0;
            case ">=":
                return plain(left) != null && order(left, right) >= 0;
            case "<":
                return plain(left) != null && order(left, right) < 0;
            case "<=":
                return plain(left) != null && order(left, right) <= 0;
            case "in":
                for (Object item : values(right)) {
                    if (same(left, item)) {
                        return true;
                    }
                }
                return false;
            case "not in":
                return !test(left, "in", right, property);
            case "like":
            case "ftlike":
                return like(left, right);
            case "not like":
                return !like(left, right);
            case "is null":
                return blank(plain(left));
            case "is not null":
                return !blank(plain(left));
            default:
                throw new IllegalArgumentException("unknown compare " + cp + " on " + property);
        }
    }

    private static boolean like(Object left, Object right) {
        if (plain(left) == null || right == null) {
            return false;
        }
        String pattern = right.toString();
        StringBuilder regex = new StringBuilder();
        for (char c : pattern.toCharArray()) {
            regex.append(c == '%' ? ".*" : c == '_' ? "." : Pattern.quote(String.valueOf(c)));
        }
        return Pattern.compile(regex.toString(), Pattern.DOTALL).matcher(plain(left).toString()).matches();
    }
}
