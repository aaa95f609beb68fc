// Stand-in for the platform's export event: the column values of one row; a row left empty is
// not written.
package kd.bos.form.plugin;

import java.util.List;

public class BeforeExportEntryEvent {

    private final List<Object> rowData;

    public BeforeExportEntryEvent(List<Object> rowData) {
        this.rowData = rowData;
    }

    public List<Object> getRowData() {
        return rowData;
    }
}
