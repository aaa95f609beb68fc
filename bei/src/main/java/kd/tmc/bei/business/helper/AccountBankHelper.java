/*
 * Decides, for one bank function, whether each bank account's predicted opening date lies beyond a
 * query period. computer reads the function entries of all given accounts in one query and keeps
 * the predicted date of the matching function per account id. It then wraps each input account
 * with its outcome in an AccountPredictDateResult.
 */
package kd.tmc.bei.business.helper;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.tmc.bei.business.bean.AccountPredictDateResult;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.util.DateUtils;

/**
 * 银行账户银企功能帮助类
 */
public class AccountBankHelper {

    /**
     * 按账户银企功能分录（bankfuncentry：bankfunc、predictdate）的预计开通日期比较查询期间：
     * 预计开通日期晚于结束日期的账户isPermit为true；未设置预计开通日期的账户为false
     *
     * @param bankFunc     银企功能
     * @param accountBanks 银行账户
     * @param startDate    开始日期
     * @param endDate      结束日期
     * @return 每个账户的比较结果
     */
    public static List<AccountPredictDateResult> computer(String bankFunc, List<DynamicObject> accountBanks, Date startDate, Date endDate) {
        List<Object> ids = new ArrayList<>(accountBanks.size());
        for (DynamicObject accountBank : accountBanks) {
            ids.add(accountBank.getPkValue());
        }
        // Keyed by account id. If an account has several dated entries for the same function, a
        // later row read overwrites an earlier one.
        Map<Long, Date> predictDates = new HashMap<>(accountBanks.size());
        for (DynamicObject row : QueryServiceHelper.query("bd_accountbanks", "id, bankfuncentry.bankfunc bankfunc, bankfuncentry.predictdate predictdate",
                new QFilter("id", "in", ids).toArray())) {
            if (bankFunc.equals(row.getString("bankfunc")) && row.getDate("predictdate") != null) {
                predictDates.put(row.getLong("id"), row.getDate("predictdate"));
            }
        }
        // Compared against the end of the end day, so a predicted date falling on that day itself
        // gives false.
        Date end = DateUtils.getDataFormat(endDate, false);
        List<AccountPredictDateResult> results = new ArrayList<>(accountBanks.size());
        for (DynamicObject accountBank : accountBanks) {
            Date predictDate = predictDates.get(accountBank.getLong("id"));
            // One result per input account, in input order. An account with no matching dated
            // entry gets false.
            results.add(new AccountPredictDateResult(accountBank, predictDate != null && predictDate.after(end)));
        }
        return results;
    }
}
