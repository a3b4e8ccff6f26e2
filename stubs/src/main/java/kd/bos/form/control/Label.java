// Stand-in for the host platform's label control.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.Tips;

public class Label extends Control {

    public void setText(String text) {
        state().put("text", text);
    }

    public String getText() {
        return (String) state().get("text");
    }

    @SuppressWarnings("unchecked")
    public void addTips(Tips tips) {
        ((List<Object>) state().computeIfAbsent("tips", k -> new ArrayList<>())).add(tips.getContent().getLocaleValue());
    }
}
