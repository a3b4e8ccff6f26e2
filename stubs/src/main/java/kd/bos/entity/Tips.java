// Stand-in for the host platform's tip shown beside a control.
package kd.bos.entity;

import kd.bos.dataentity.entity.LocaleString;

/**
 * The showTitle flag and config are accepted but not kept.
 */
public class Tips {

    private final String type;
    private final LocaleString title;
    private final LocaleString content;

    public Tips(String type, LocaleString title, LocaleString content, boolean showTitle, Object config) {
        this.type = type;
        this.title = title;
        this.content = content;
    }

    public String getType() {
        return type;
    }

    public LocaleString getTitle() {
        return title;
    }

    public LocaleString getContent() {
        return content;
    }
}
