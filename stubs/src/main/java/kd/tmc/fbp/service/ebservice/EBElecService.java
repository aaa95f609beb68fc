// Stand-in for the bank link's e-receipt, e-statement and account-state services: it answers from
// the bank's own records in the store (ebs_receipt, ebs_statement, ebs_accstate: per account number
// "accountno" and currency code "currency") and keeps what is sent to it in ebs_accstate_sent.
package kd.tmc.fbp.service.ebservice;

import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.tmc.fbp.common.util.DateUtils;

public class EBElecService {

    /** The bank's e-receipts of an account whose bizdate lies in the period, days included. */
    public static List<DynamicObject> queryReceipts(String accountNo, Date startDate, Date endDate) {
        return Store.load("ebs_receipt", inPeriod(accountNo, "bizdate", startDate, endDate).toArray());
    }

    /** The bank's e-statements of an account whose period lies in the given dates. */
    public static List<DynamicObject> queryStatements(String accountNo, Date startDate, Date endDate) {
        return Store.load("ebs_statement", inPeriod(accountNo, "period", startDate, endDate).toArray());
    }

    /** The bank's records of an account whose date field lies in the period, days included. */
    static QFilter inPeriod(String accountNo, String dateField, Date startDate, Date endDate) {
        QFilter filter = new QFilter("accountno", "=", accountNo);
        filter.and(dateField, ">=", DateUtils.getDataFormat(startDate, true));
        filter.and(dateField, "<=", DateUtils.getDataFormat(endDate, false));
        return filter;
    }

    /** The latest state the bank holds for an account and currency, or null while it has none. */
    public static String queryAccState(String accountNo, String currency) {
        List<DynamicObject> states = Store.load("ebs_accstate", stateOf(accountNo, currency));
        Store.sort(states, "statedate desc");
        return states.isEmpty() ? null : states.get(0).getString("state");
    }

    private static QFilter[] stateOf(String accountNo, String currency) {
        return new QFilter("accountno", "=", accountNo).and("currency", "=", currency).toArray();
    }

    /**
     * Receives a message about an account ("commit": a confirmation result, "feedback": a state)
     * and keeps it; the bank accepts it only for an account and currency it holds states of.
     */
    public static boolean send(String type, String accountNo, String currency, String content) {
        DynamicObject sent = BusinessDataServiceHelper.newDynamicObject("ebs_accstate_sent");
        sent.set("type", type);
        sent.set("accountno", accountNo);
        sent.set("currency", currency);
        sent.set("content", content);
        sent.set("sendtime", new Date());
        boolean accepted = !Store.load("ebs_accstate", stateOf(accountNo, currency)).isEmpty();
        sent.set("accepted", accepted);
        Store.save(new DynamicObject[]{sent});
        return accepted;
    }
}
