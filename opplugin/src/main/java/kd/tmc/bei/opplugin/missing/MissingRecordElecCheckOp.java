/*
 * Scheduled operation that, before the operation transaction, turns the schedule cycle variable
 * into a business date, queries the ids of bd_accountbanks records passing the account filter, and
 * hands ids, date and raw bank number string to ElecMatchCheckHelper.processBankCheck. It skips
 * the helper call when the query returns no account.
 */
package kd.tmc.bei.opplugin.missing;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.tmc.bei.business.helper.ElecMatchCheckHelper;
import kd.tmc.fbp.common.util.DateUtils;

/**
 * 补录电子回单补录表
 *
 */
public class MissingRecordElecCheckOp extends AbstractOperationServicePlugIn {

    private final static Log logger = LogFactory.getLog(MissingRecordElecCheckOp.class);

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        super.beforeExecuteOperationTransaction(e);
        Map<String, String> variables = this.getOption().getVariables();
        String cycle = variables.get("schedule_cycle");
        //计算日期
        Date bizDate = getBizeDate(cycle);
        String bankNumber = variables.get("bankaccountnumber");
        logger.info("begin process cycle {} bankNumber {}",cycle,bankNumber);
        // With neither bankaccountnumber nor issetbankinterface set, every account with status
        // normal is selected.
        DynamicObjectCollection accountbanks = QueryServiceHelper.query("bd_accountbanks", "id",
                new QFilter[]{getAccountFilter(variables)});
        if (CollectionUtils.isNotEmpty(accountbanks)) {
            List<Long> acctIds = accountbanks.stream().map(t -> t.getLong("id")).collect(Collectors.toList());
            // The helper receives the whole comma-separated bankNumber string, not the split
            // values used in the filter.
            ElecMatchCheckHelper.processBankCheck(acctIds, bizDate, bankNumber);
        }
    }

    private Date getBizeDate(String cycle) {
        Date startdate = DateUtils.getCurrentDate();
        // An empty or missing cycle means 1; a non-numeric value makes Integer.parseInt throw
        // NumberFormatException out of this hook.
        int cyc = StringUtils.isNotEmpty(cycle) ? Integer.parseInt(cycle) : 1;
        startdate = DateUtils.getLastDay(startdate, cyc);
        return startdate;
    }

    private QFilter getAccountFilter(Map<String, String> variables) {
        QFilter filter = new QFilter("acctstatus", QCP.equals, "normal");
        String bankNumber = variables.get("bankaccountnumber");
        //接口标识
        String issetbankinterface = variables.get("issetbankinterface");
        if(StringUtils.isNotBlank(bankNumber)){
            // For example "6222,6223" splits into two numbers for the IN condition; each extra
            // condition is added only when its variable is non-blank.
            String[] number = bankNumber.split(",");
            filter.and(new QFilter("bankaccountnumber", QCP.in, number));
        }
        if(StringUtils.isNotBlank(issetbankinterface)){
            filter.and(new QFilter("issetbankinterface", QCP.equals, issetbankinterface));
        }
        return filter;
    }
}
