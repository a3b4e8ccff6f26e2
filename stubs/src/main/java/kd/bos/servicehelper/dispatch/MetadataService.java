// Stand-in for the host platform's metadata service: the export format of a form lists its fields and their names from the runner's metadata.
package kd.bos.servicehelper.dispatch;

import java.util.Collections;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.web.actions.export.ExportWriterFormat;

public final class MetadataService {

    private MetadataService() {
    }

    /** The export format (as JSON) of the form's fields, id left out, each headed by its name (its key for none). */
    public static String getExportWriter(Object formId, Object templateId, String plugin, Object extendData) {
        ExportWriterFormat format = new ExportWriterFormat();
        format.setFormId(String.valueOf(formId));
        format.setTemplateId(String.valueOf(templateId));
        for (IDataEntityProperty property : MetadataServiceHelper.getDataEntityType(String.valueOf(formId)).getProperties()) {
            if (!"id".equals(property.getName())) {
                format.getFields().add(property.getName());
                String name = property.getDisplayName() == null ? null : property.getDisplayName().getLocaleValue();
                format.getCaptions().add(name == null ? property.getName() : name);
            }
        }
        return JSON.toJSONString(Collections.singletonList(format));
    }
}
