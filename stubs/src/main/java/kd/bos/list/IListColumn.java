// Stand-in for the host platform's column of a bill list: its look.
package kd.bos.list;

public interface IListColumn {

    void setBackColor(String backColor);

    void setForeColor(String foreColor);

    void setFontSize(int fontSize);
}
