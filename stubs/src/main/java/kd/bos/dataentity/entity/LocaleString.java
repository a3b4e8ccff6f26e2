// Stand-in for the host platform's multi-language string; holds the one language the runner uses.
package kd.bos.dataentity.entity;

public class LocaleString implements ILocaleString {

    private String value;
    private final java.util.Map<String, String> others = new java.util.HashMap<>();

    public LocaleString() {
    }

    public LocaleString(String value) {
        this.value = value;
    }

    /** A text in one language; the runner holds that one. */
    public LocaleString(String lang, String value) {
        this.value = value;
    }

    @Override
    public String getLocaleValue() {
        return value;
    }

    @Override
    public void setLocaleValue(String value) {
        this.value = value;
    }

    /** Simplified Chinese is the language the runner holds. */
    @Override
    public void setLocaleValue_zh_CN(String value) {
        this.value = value;
    }

    @Override
    public void setLocaleValue_zh_TW(String value) {
        others.put("zh_TW", value);
    }

    @Override
    public void setLocaleValue_en(String value) {
        others.put("en", value);
    }

    @Override
    public String toString() {
        return value == null ? "" : value;
    }
}
