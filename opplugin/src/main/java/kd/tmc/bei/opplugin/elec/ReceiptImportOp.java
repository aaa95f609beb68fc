/*
 * Stamps each bill of an electronic receipt batch import with the IMPORT data source just before
 * the batch is saved, after the base class's own beforeSave handling.
 */
package kd.tmc.bei.opplugin.elec;

import com.alibaba.fastjson.JSONObject;

import java.util.List;

import kd.bos.entity.plugin.ImportLogger;
import kd.bos.form.plugin.impt.BatchImportPlugin;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.tmc.bei.common.enums.DataSourceEnum;

/**
 * Module        :司库结算-电子回单
 * <p>导入操作</p>
 *
 */
public class ReceiptImportOp extends BatchImportPlugin {

    @Override
    protected void beforeSave(List<ImportBillData> rowdatas, ImportLogger logger) {
        super.beforeSave(rowdatas, logger);
        for (ImportBillData rowdata : rowdatas) {
            JSONObject data = rowdata.getData();
            // Overwrites any data source value in the imported row, so every receipt saved through
            // this path is tagged as imported.
            data.put("datasource", DataSourceEnum.IMPORT.getValue());
        }
    }

}
