// Host runner: what a run showed and did, printed as its JSON result.
package host;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class Result {

    private static Result current = new Result();

    public final List<Object> messages = new ArrayList<>();
    public final List<Object> notifications = new ArrayList<>();
    public final List<Object> confirms = new ArrayList<>();
    public final List<Map<String, Object>> forms = new ArrayList<>();
    public final List<Object> operations = new ArrayList<>();
    public final List<Object> f7 = new ArrayList<>();
    public final List<Object> unheard = new ArrayList<>();
    public final Map<String, Object> extra = new LinkedHashMap<>();
    public Object returned;
    public boolean returnedSet;
    public boolean closed;

    public static Result get() {
        return current;
    }

    public static void reset() {
        current = new Result();
    }

    public void notify(String type, String text) {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("type", type);
        map.put("text", text);
        notifications.add(map);
    }
}
