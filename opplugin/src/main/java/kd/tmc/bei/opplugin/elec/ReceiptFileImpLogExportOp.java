/*
 * Filters receipt file import log export. Each entry row first gets the interface's default
 * handling, then has its values cleared when its second cell holds the localized success text or
 * null.
 */
package kd.tmc.bei.opplugin.elec;

import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.plugin.BeforeExportEntryEvent;
import kd.bos.form.plugin.IExportEntryPlugin;

public class ReceiptFileImpLogExportOp implements IExportEntryPlugin {
    @Override
    public void beforeExportEntry(BeforeExportEntryEvent e) {
        IExportEntryPlugin.super.beforeExportEntry(e);
        List<Object> datas = e.getRowData();
        // A non-empty row must have at least two cells. Rows with any other text in the second
        // cell are left as they are.
        if (!datas.isEmpty() && (getStatusMessage().equals(datas.get(1))||datas.get(1)==null))
            datas.clear();
    }
    private String getStatusMessage(){
        return ResManager.loadKDString("成功","ReceiptFileImpLogExportOp_1",
                "tmc-bei-opplugin");
    }
}
