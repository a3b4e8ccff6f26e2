// Mobile-page platform stand-in: ImgObject, one picture of a page's picture group (id, source and link).
package kd.occ.ocepfp.common.entity;

import java.util.LinkedHashMap;
import java.util.Map;

public class ImgObject {

    private String id;
    private String src;
    private String href;

    public void setId(String id) {
        this.id = id;
    }

    public void setSrc(String src) {
        this.src = src;
    }

    public void setHref(String href) {
        this.href = href;
    }

    public String getId() {
        return id;
    }

    public String getSrc() {
        return src;
    }

    public String getHref() {
        return href;
    }

    public Map<String, Object> toMap() {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("id", id);
        map.put("src", src);
        map.put("href", href);
        return map;
    }
}
