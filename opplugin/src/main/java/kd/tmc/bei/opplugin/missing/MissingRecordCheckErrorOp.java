/*
 * Scheduled operation that, before the operation transaction, reads task variables, derives a
 * business date from the schedule cycle, queries the ids of bd_accountbanks records that pass the
 * account filter, and passes those ids, the date and the bank number string to
 * BalanceCheckErrorHelper.processBankCheck. When no account matches, the helper is not called.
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
import kd.tmc.bei.business.helper.BalanceCheckErrorHelper;
import kd.tmc.fbp.common.util.DateUtils;

/**
 * 补录对账异常单
 *
 */
public class MissingRecordCheckErrorOp extends AbstractOperationServicePlugIn {

    private final static Log logger = LogFactory.getLog(MissingRecordCheckErrorOp.class);

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        super.beforeExecuteOperationTransaction(e);
        Map<String, String> variables = this.getOption().getVariables();
        String cycle = variables.get("schedule_cycle");
        //计算日期
        Date bizDate = getBizeDate(cycle);
        String bankNumber = variables.get("bankaccountnumber");
        logger.info("begin process cycle {} bankNumber {}",cycle,bankNumber);
        // Only the id column is read; each variable may be absent, and get then returns null.
        DynamicObjectCollection accountbanks = QueryServiceHelper.query("bd_accountbanks", "id",
                new QFilter[]{getAccountFilter(variables)});
        if (CollectionUtils.isNotEmpty(accountbanks)) {
            List<Long> acctIds = accountbanks.stream().map(t -> t.getLong("id")).collect(Collectors.toList());
            // bankNumber is passed unsplit, as the comma-separated string, while the query filter
            // uses its split parts.
            BalanceCheckErrorHelper.processBankCheck(acctIds, bizDate, bankNumber);
        }
    }

    private Date getBizeDate(String cycle) {
        Date startdate = DateUtils.getCurrentDate();
        // A missing or empty cycle defaults to 1 and "3" gives 3; a non-numeric value makes
        // Integer.parseInt throw NumberFormatException, which propagates out of the operation
        // hook.
        int cyc = StringUtils.isNotEmpty(cycle) ? Integer.parseInt(cycle) : 1;
        startdate = DateUtils.getLastDay(startdate, cyc);
        return startdate;
    }

    private QFilter getAccountFilter(Map<String, String> variables) {
        // Accounts must have acctstatus normal; each other condition is ANDed on only when its
        // variable is non-blank, so "6222,6223" adds an IN on those two numbers.
        QFilter filter = new QFilter("acctstatus", QCP.equals, "normal");
        String bankNumber = variables.get("bankaccountnumber");
        //接口标识
        String issetbankinterface = variables.get("issetbankinterface");
        if(StringUtils.isNotBlank(bankNumber)){
            String[] number = bankNumber.split(",");
            filter.and(new QFilter("bankaccountnumber", QCP.in, number));
        }
        if(StringUtils.isNotBlank(issetbankinterface)){
            filter.and(new QFilter("issetbankinterface", QCP.equals, issetbankinterface));
        }
        return filter;
    }
}
