/*
 * Imports electronic statements from the uploaded files of the selected records. Each file is read
 * whole as UTF-8 text and parsed as a JSON array; importRow checks and saves every element on its
 * own, and any reason it returns is added to the operation result with the file name and the
 * element's position. A failing element does not stop the ones after it.
 */
package kd.tmc.bei.business.opservice.elec;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.Date;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.exception.KDException;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.bei.business.helper.ElecHelper;
import kd.tmc.bei.common.enums.DataSourceEnum;
import kd.tmc.fbp.business.opservice.ITmcBizOppService;

import org.apache.commons.io.IOUtils;

/**
 * 电子对账单文件引入：读取上传的文件（fileurl，JSON 数组，每项一张对账单：bankaccountnumber、currency、period、
 * entryentity），逐张校验账户、币别、重复后存为 bei_elecstatement，不通过的写入操作结果
 */
public class ElecStatementFileImportService implements ITmcBizOppService {

    /**
     * Must be set before process runs, since every rejected statement is reported through it.
     */
    private OperationResult operationResult;

    @Override
    public void setOperationResult(OperationResult operationResult) {
        this.operationResult = operationResult;
    }

    @Override
    public void process(DynamicObject[] dataEntitys) throws KDException {
        for (DynamicObject file : dataEntitys) {
            JSONArray rows;
            // The stream is closed by try-with-resources whether reading and parsing succeed or
            // not.
            try (InputStream in = FileServiceFactory.getAttachmentFileService().getInputStream(file.getString("fileurl"))) {
                rows = JSON.parseArray(IOUtils.toString(in, StandardCharsets.UTF_8));
            } catch (IOException e) {
                // A read failure aborts the whole operation; statements already saved from earlier
                // files or rows stay saved, because importRow saves each one itself.
                throw new UncheckedIOException(e);
            }
            // Rows are handled in file order, which decides which of two identical statements is
            // kept and which is reported as a duplicate.
            for (int i = 0; i < rows.size(); i++) {
                String error = importRow(rows.getJSONObject(i));
                if (error != null) {
                    OperateErrorInfo info = new OperateErrorInfo("", ErrorLevel.Error, file.getPkValue());
                    // Position is 1-based: the element at index 2 is reported as statement 3.
                    info.setMessage(ResManager.loadKDString("文件%1$s第%2$s张对账单：%3$s", "ElecStatementFileImportService_0",
                            "tmc-bei-business", file.getString("filename"), i + 1, error));
                    operationResult.addErrorInfo(info);
                }
            }
        }
    }

    /**
     * 校验并保存一张对账单，不通过时返回原因
     */
    private String importRow(JSONObject row) {
        String accountNum = row.getString("bankaccountnumber");
        // Looks the account up by number alone; an unknown number rejects the statement before any
        // other check.
        DynamicObject account = BusinessDataServiceHelper.loadSingle("bd_accountbanks", "id,openorg,bank,acctname",
                new QFilter("bankaccountnumber", "=", accountNum).toArray());
        if (account == null) {
            return ResManager.loadKDString("银行账号：%s不存在。", "ElecStatementFileImportService_1", "tmc-bei-business", accountNum);
        }
        String currencyNum = row.getString("currency");
        long currencyId = ElecHelper.getCurrencyId(currencyNum);
        // A currency id of 0 is treated as an unknown currency number.
        if (currencyId == 0L) {
            return ResManager.loadKDString("币别：%s不存在。", "ElecStatementFileImportService_2", "tmc-bei-business", currencyNum);
        }
        Date period = row.getDate("period");
        String datasource = DataSourceEnum.IMPORT.getValue();
        // 与模板引入相同：已有同账户、币别、期间的引入对账单即为重复
        if (QueryServiceHelper.exists("bei_elecstatement", ElecHelper.getStatementFilter(account.getPkValue(), currencyId, period, datasource).toArray())) {
            return ResManager.loadKDString("校验不通过，存在重复数据。", "ElecStatementFileImportService_3", "tmc-bei-business");
        }
        DynamicObject statement = ElecHelper.buildStatement(account, currencyId, period, datasource);
        JSONArray entries = row.getJSONArray("entryentity");
        // A missing entryentity array gives a statement with no entries rather than an error.
        for (int i = 0; entries != null && i < entries.size(); i++) {
            JSONObject fileEntry = entries.getJSONObject(i);
            DynamicObject entry = statement.getDynamicObjectCollection("entryentity").addNew();
            entry.set("e_bizdate", fileEntry.getDate("e_bizdate"));
            entry.set("e_description", fileEntry.getString("e_description"));
            entry.set("e_amount", fileEntry.getBigDecimal("e_amount"));
            entry.set("e_balancedirection", fileEntry.getString("e_balancedirection"));
        }
        // 逐张保存，文件里后面重复的对账单也能查到
        SaveServiceHelper.save(new DynamicObject[]{statement});
        // Null means the statement passed and was saved.
        return null;
    }
}
