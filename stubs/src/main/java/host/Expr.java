// Host runner: the small SQL-like expressions of select lists: literals, fields, arithmetic and case when.
package host;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class Expr {

    private static final Pattern TOKEN = Pattern.compile(
        "\\s*('(?:[^']|'')*'|\\d+(?:\\.\\d+)?|[A-Za-z_][A-Za-z0-9_.]*|<>|!=|>=|<=|\\|\\||[-+*/()=<>,])");

    private final List<String> tokens;
    private final Function<String, Object> reader;
    private int at;

    private Expr(String text, Function<String, Object> reader) {
        this.tokens = tokens(text);
        this.reader = reader;
    }

    public static List<String> tokens(String text) {
        List<String> list = new ArrayList<>();
        Matcher matcher = TOKEN.matcher(text);
        int end = 0;
        while (end < text.trim().length() && matcher.find(end) && matcher.start() == end) {
            list.add(matcher.group(1));
            end = matcher.end();
        }
        return list;
    }

    /** The field paths an expression reads. */
    public static List<String> paths(String text) {
        List<String> paths = new ArrayList<>();
        for (String token : tokens(text)) {
            if (Character.isLetter(token.charAt(0)) && !isKeyword(token)) {
                paths.add(token);
            }
        }
        return paths;
    }

    private static boolean isKeyword(String token) {
        return token.matches("(?i)case|when|then|else|end|is|not|null|and|or|substring");
    }

    /** Whether the text is more than a plain field path. */
    public static boolean isExpression(String text) {
        return !text.matches("[A-Za-z_][A-Za-z0-9_.]*");
    }

    public static Object eval(String text, Function<String, Object> reader) {
        return new Expr(text, reader).sum();
    }

    /** Whether a condition ("a > 0", "b is null") holds for the fields the reader gives. */
    public static boolean test(String text, Function<String, Object> reader) {
        return new Expr(text, reader).condition();
    }

    private String peek() {
        return at < tokens.size() ? tokens.get(at) : "";
    }

    private boolean accept(String word) {
        if (peek().equalsIgnoreCase(word)) {
            at++;
            return true;
        }
        return false;
    }

    private Object sum() {
        Object value = product();
        while (peek().equals("+") || peek().equals("-") || peek().equals("||")) {
            String op = tokens.get(at++);
            Object right = product();
            value = op.equals("||") ? (value == null || right == null ? null : Compare.plain(value) + "" + Compare.plain(right))
                : arithmetic(value, op, right);
        }
        return value;
    }

    private Object product() {
        Object value = term();
        while (peek().equals("*") || peek().equals("/")) {
            String op = tokens.get(at++);
            Object right = term();
            value = arithmetic(value, op, right);
        }
        return value;
    }

    private static Object arithmetic(Object left, String op, Object right) {
        if (left == null || right == null) {
            return null;
        }
        BigDecimal a = new BigDecimal(Compare.plain(left).toString());
        BigDecimal b = new BigDecimal(Compare.plain(right).toString());
        switch (op) {
            case "+":
                return a.add(b);
            case "-":
                return a.subtract(b);
            case "*":
                return a.multiply(b);
            default:
                return a.divide(b, 10, RoundingMode.HALF_UP);
        }
    }

    private Object term() {
        String token = tokens.get(at++);
        if (token.equals("(")) {
            Object value = sum();
            accept(")");
            return value;
        }
        if (token.equals("-")) {
            return arithmetic(0, "-", term());
        }
        if (token.startsWith("'")) {
            return token.substring(1, token.length() - 1).replace("''", "'");
        }
        if (Character.isDigit(token.charAt(0))) {
            return token.contains(".") ? new BigDecimal(token) : (Object) Long.parseLong(token);
        }
        if (token.equalsIgnoreCase("null")) {
            return null;
        }
        if (token.equalsIgnoreCase("substring")) {
            return substring();
        }
        if (token.equalsIgnoreCase("case")) {
            Object result = null;
            boolean found = false;
            while (accept("when")) {
                boolean condition = condition();
                accept("then");
                Object value = sum();
                if (condition && !found) {
                    result = value;
                    found = true;
                }
            }
            if (accept("else")) {
                Object value = sum();
                if (!found) {
                    result = value;
                }
            }
            accept("end");
            return result;
        }
        return reader.apply(token);
    }

    /** SUBSTRING(text, start, length) as in SQL: 1-based, a start below 1 shortens the part. */
    private Object substring() {
        accept("(");
        Object text = sum();
        accept(",");
        int start = ((Number) Compare.plain(sum())).intValue();
        accept(",");
        int length = ((Number) Compare.plain(sum())).intValue();
        accept(")");
        if (text == null) {
            return null;
        }
        int from = Math.max(start, 1) - 1;
        int to = Math.min(start + length - 1, text.toString().length());
        return from >= to ? "" : text.toString().substring(from, to);
    }

    private boolean condition() {
        Object left = sum();
        if (accept("is")) {
            boolean not = accept("not");
            accept("null");
            return not == (left != null);
        }
        String op = tokens.get(at++);
        Object right = sum();
        return Compare.test(left, op, right, op);
    }
}
