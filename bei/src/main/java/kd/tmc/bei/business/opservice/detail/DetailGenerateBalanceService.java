/*
 * Collects one company_account_currency_day key per transaction detail and passes the keys with
 * the details to SyncAutoBalanceHelper.
 */
package kd.tmc.bei.business.opservice.detail;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.tmc.bei.common.helper.SyncAutoBalanceHelper;
import kd.tmc.fbp.business.opservice.ITmcBizOppService;
import kd.tmc.fbp.common.util.DateUtils;

/**
 * <p>@description:交易明细生成余额</p>
 * Generates the automatic balances of the details' orgs, accounts, currencies and days.
 */
public class DetailGenerateBalanceService implements ITmcBizOppService {

    @Override
    public List<String> getSelector() {
        // Loads only the four fields the key is built from.
        return Arrays.asList("company", "accountbank", "currency", "bizdate");
    }

    @Override
    public void process(DynamicObject[] dataEntitys) {
        List<String> autoBalanceList = new ArrayList<>(dataEntitys.length);
        for (DynamicObject detail : dataEntitys) {
            // The key joins the company, account and currency ids and the date as yyyy-MM-dd, e.g.
            // ids 1, 2 and 3 give 1_2_3_ followed by the date. Details of the same pair and day
            // give equal keys, and such duplicates stay in the list.
            autoBalanceList.add(detail.getDynamicObject("company").getLong("id") + "_"
                    + detail.getDynamicObject("accountbank").getLong("id") + "_"
                    + detail.getDynamicObject("currency").getLong("id") + "_"
                    + DateUtils.formatString(detail.getDate("bizdate"), "yyyy-MM-dd"));
        }
        SyncAutoBalanceHelper.checkAndAutoBalance(dataEntitys, false, autoBalanceList);
    }
}
