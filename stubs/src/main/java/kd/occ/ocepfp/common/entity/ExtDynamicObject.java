// Mobile-page platform stand-in: ExtDynamicObject, the values a page binds to its fields by key.
package kd.occ.ocepfp.common.entity;

import java.util.LinkedHashMap;

public class ExtDynamicObject extends LinkedHashMap<String, Object> {
}
