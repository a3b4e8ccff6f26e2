// Mobile-page platform stand-in: SimpleMap, the parameters and local storage that a page event carries.
package kd.occ.ocepfp.common.entity;

import java.math.BigDecimal;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import com.alibaba.fastjson.util.TypeUtils;

public class SimpleMap<K, V> extends LinkedHashMap<K, V> {

    public SimpleMap() {
    }

    public SimpleMap(Map<? extends K, ? extends V> values) {
        super(values);
    }

    public String getString(K key) {
        Object value = get(key);
        return value == null ? null : value.toString();
    }

    public String getString(K key, String defaultValue) {
        String value = getString(key);
        return value == null ? defaultValue : value;
    }

    /** The value as a number; 0 where there is none. */
    public long getLong(K key) {
        Long value = TypeUtils.castToLong(get(key));
        return value == null ? 0L : value;
    }

    public int getInt(K key) {
        Integer value = TypeUtils.castToInt(get(key));
        return value == null ? 0 : value;
    }

    public BigDecimal getBigDecimal(K key) {
        return TypeUtils.castToBigDecimal(get(key));
    }

    public Boolean getBoolean(K key) {
        return TypeUtils.castToBoolean(get(key));
    }

    public Boolean getBoolean(K key, Boolean defaultValue) {
        Boolean value = getBoolean(key);
        return value == null ? defaultValue : value;
    }

    public Date getDate(K key) {
        return TypeUtils.castToDate(get(key));
    }
}
