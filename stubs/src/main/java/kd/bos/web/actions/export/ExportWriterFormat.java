// Stand-in for the host platform's export format of a form: the fields a sheet's columns hold and their headings.
package kd.bos.web.actions.export;

import java.util.ArrayList;
import java.util.List;

public class ExportWriterFormat {

    private String formId;
    private String templateId;
    private List<String> fields = new ArrayList<>();
    private List<String> captions = new ArrayList<>();

    public String getFormId() {
        return formId;
    }

    public void setFormId(String formId) {
        this.formId = formId;
    }

    public String getTemplateId() {
        return templateId;
    }

    public void setTemplateId(String templateId) {
        this.templateId = templateId;
    }

    public List<String> getFields() {
        return fields;
    }

    public void setFields(List<String> fields) {
        this.fields = fields;
    }

    public List<String> getCaptions() {
        return captions;
    }

    public void setCaptions(List<String> captions) {
        this.captions = captions;
    }
}
