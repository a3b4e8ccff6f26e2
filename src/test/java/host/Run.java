package host;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

/** Runs a script, written with single quotes, through the host runner's entry. */
public final class Run {

    private Run() {
    }

    public static JSONObject script(String script) {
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

    /** The text of a label the run set. */
    public static String text(JSONObject result, String control) {
        JSONObject state = result.getJSONObject("controls").getJSONObject(control);
        return state == null ? null : state.getString("text");
    }
}
