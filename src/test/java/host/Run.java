/*
 * Test entry that parses a single-quoted JSON script with fastjson, passes it to Main.run and
 * reads what comes back as a JSONObject: script expects no error key in it, error expects one, and
 * same and text inspect the values a run produced.
 */
package host;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

/** Runs a script, written with single quotes, through the host runner's entry. */
public final class Run {

    private Run() {
    }

    public static JSONObject script(String script) {
        // OrderedField keeps each object's keys in the order written in the script; toJSON turns
        // whatever Main.run returns into JSON structures so its keys can be read.
        JSONObject result = (JSONObject) JSON.toJSON(Main.run(JSON.parseObject(script, Feature.OrderedField)));
        if (result.containsKey("error")) {
            throw new AssertionError("run failed: " + result.getString("error"));
        }
        return result;
    }

    /** The error a run ended in (a plug-in's thrown message); fails when the run ended well. */
    public static String error(String script) {
        JSONObject result = (JSONObject) JSON.toJSON(Main.run(JSON.parseObject(script, Feature.OrderedField)));
        if (!result.containsKey("error")) {
            throw new AssertionError("run did not fail");
        }
        return result.getString("error");
    }

    /** Fails unless actual (JSON text or a value) holds the same JSON as expected, in whatever key order. */
    public static void same(String expected, Object actual) {
        // Both sides become parsed JSON values, so map equality ignores key order, e.g. expected
        // {'a':1,'b':2} matches actual text {"b":2,"a":1}; an actual that is not a String is
        // serialised first.
        Object got = JSON.parse(actual instanceof String ? (String) actual : JSON.toJSONString(actual));
        if (!JSON.parse(expected).equals(got)) {
            throw new AssertionError("expected: " + expected + " but was: " + actual);
        }
    }

    /** The text of a label the run set. */
    public static String text(JSONObject result, String control) {
        JSONObject state = result.getJSONObject("controls").getJSONObject(control);
        // Null when the run recorded no state for that control.
        return state == null ? null : state.getString("text");
    }
}
