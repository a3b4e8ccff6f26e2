// Mobile-page platform stand-in: LevelMenuEntity, one entry of a page's multi-level menu, with its sub-entries.
package kd.occ.ocepfp.common.entity;

import java.util.ArrayList;
import java.util.List;

public class LevelMenuEntity {

    private String id;
    private String key;
    private String name;
    private String level;
    private String parent;
    private List<LevelMenuEntity> children = new ArrayList<>();

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getLevel() {
        return level;
    }

    public void setLevel(String level) {
        this.level = level;
    }

    public String getParent() {
        return parent;
    }

    public void setParent(String parent) {
        this.parent = parent;
    }

    private String icon;

    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public List<LevelMenuEntity> getChildren() {
        return children;
    }

    public void setChildren(List<LevelMenuEntity> children) {
        this.children = children;
    }
}
