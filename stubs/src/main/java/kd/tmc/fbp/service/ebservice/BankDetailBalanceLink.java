// Stand-in for the bank link server, its transaction details and balances. The bank's data are
// store records: ebs_detail (accountno, currency: currency number, detailid, uniqueseq, transtime,
// debitamount, creditamount, oppunit, oppaccountno, description) and ebs_balance (accountno,
// currency, bizdate, amount, valibalance). Details are answered page by page, PAGE_SIZE a page in
// order of transaction time; an account the bank holds no record of is refused with an error.
package kd.tmc.fbp.service.ebservice;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;
import kd.tmc.fbp.webapi.ebentity.biz.detail.Detail;

public class BankDetailBalanceLink {

    public static final int PAGE_SIZE = 50;

    /** One page of the details: the page's details, the total of the period, whether it is the last. */
    public static class DetailPage {
        public final List<Detail> details = new ArrayList<>();
        public int totalCount;
        public boolean lastPage;
    }

    /** Page pageNo (from 1) of an account's details in a currency from begin to end (whole days). */
    public static DetailPage queryDetails(String accountNo, String currency, Date begin, Date end, int pageNo) {
        QFilter account = new QFilter("accountno", "=", accountNo);
        if (Store.load("ebs_detail", account.toArray()).isEmpty() && Store.load("ebs_balance", account.toArray()).isEmpty()) {
            throw new KDBizException("bank link: account " + accountNo + " is not known to the bank");
        }
        QFilter filter = EBElecService.inPeriod(accountNo, "transtime", begin, end).and("currency", "=", currency);
        List<DynamicObject> records = Store.load("ebs_detail", filter.toArray());
        Store.sort(records, "transtime");
        DetailPage page = new DetailPage();
        page.totalCount = records.size();
        int from = Math.min((pageNo - 1) * PAGE_SIZE, records.size());
        int to = Math.min(from + PAGE_SIZE, records.size());
        for (DynamicObject record : records.subList(from, to)) {
            Detail detail = new Detail();
            detail.setDetailId(record.getString("detailid"));
            detail.setUniqueSeq(record.getString("uniqueseq"));
            detail.setTransTime(record.getDate("transtime"));
            detail.setDebitAmount(record.getBigDecimal("debitamount"));
            detail.setCreditAmount(record.getBigDecimal("creditamount"));
            detail.setOppAccName(record.getString("oppunit"));
            detail.setOppAccNo(record.getString("oppaccountno"));
            detail.setExplanation(record.getString("description"));
            page.details.add(detail);
        }
        page.lastPage = to >= records.size();
        return page;
    }

    /** The bank's balance of an account in a currency on a day, or null when the bank has none. */
    public static DynamicObject queryBalance(String accountNo, String currency, Date day) {
        QFilter filter = EBElecService.inPeriod(accountNo, "bizdate", day, day).and("currency", "=", currency);
        List<DynamicObject> records = Store.load("ebs_balance", filter.toArray());
        return records.isEmpty() ? null : records.get(0);
    }
}
