/*
 * Dialog for choosing bank accounts and a date range for syncing electronic receipts online. The
 * account F7 lists only normal-status accounts that have a bank interface and belong to orgs the
 * user is authorized for. afterCreateNewData presets the dates and the account from the show
 * parameters. On the "sync" operation the dates and per-account permissions are checked, and the
 * selection is returned to the parent view as a map before this view closes.
 */
package kd.tmc.bei.formplugin.elec;

import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.tmc.bei.business.bean.AccountPredictDateResult;
import kd.tmc.bei.business.helper.AccountBankHelper;
import kd.tmc.fbp.common.enums.BankFuncEnum;
import kd.tmc.fbp.common.helper.TmcOrgDataHelper;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.formplugin.edit.AbstractTmcBillEdit;

import org.apache.commons.lang3.StringUtils;

public class SyncElecEdit extends AbstractTmcBillEdit {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        initF7();
    }

    private void initF7() {
        fillAcctBank();
    }

    /**
     * 银行账户过滤：已设置银企接口、有权限组织下的正常状态账户
     */
    private void fillAcctBank() {
        final BasedataEdit acctbankF7 = this.getControl("accountbank");
        // Builds the filter each time the F7 opens, so the authorized org list reflects the
        // current user and app: the bank interface must be set, the company must be in the
        // authorized orgs for bei_elecreceipt under the given permission item, and the account
        // status must be normal.
        acctbankF7.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            ListShowParameter showParameter = (ListShowParameter)beforeF7SelectEvent.getFormShowParameter();
            QFilter qFilter = new QFilter("issetbankinterface", "=", "1");

            String appId = this.getView().getFormShowParameter().getAppId();
            List<Long> authOrgList = TmcOrgDataHelper.getAuthorizedBankOrgId(
                    RequestContext.get().getCurrUserId(), appId, "bei_elecreceipt",
                    "47150e89000000ac");
            qFilter.and(new QFilter("company", "in", authOrgList));
            qFilter.and(new QFilter("acctstatus", "=", "normal"));

            showParameter.getListFilterParameter().setFilter(qFilter);
        });
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        FormShowParameter parameter = this.getView().getFormShowParameter();
        // Dates come from custom params in yyyy-MM-dd format; a missing or empty param falls back
        // to DateUtils.getLastDay(now, 1).
        String startStr = (String)parameter.getCustomParam("startdate");
        Date startdate = EmptyUtil.isNoEmpty(startStr) ? DateUtils.stringToDate(startStr,
                "yyyy-MM-dd") : DateUtils.getLastDay(new Date(), 1);

        String endStr = (String)parameter.getCustomParam("enddate");
        Date enddate = EmptyUtil.isNoEmpty(endStr) ? DateUtils.stringToDate(endStr, "yyyy-MM-dd") : DateUtils.getLastDay(new Date(), 1);

        String accountBanks = (String)parameter.getCustomParam("accountbank");
        this.getModel().setValue("startdate", startdate);
        this.getModel().setValue("enddate", enddate);
        if (EmptyUtil.isNoEmpty(accountBanks)) {
            // The param is one string, wrapped as a one-element array, so at most one account is
            // preset.
            this.getModel().setValue("accountbank", new String[]{accountBanks});
        }

    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        AbstractOperate op = (AbstractOperate)args.getSource();
        String key = op.getOperateKey();
        if ("sync".equals(key)) {
            //账号
            DynamicObjectCollection accountbanks = (DynamicObjectCollection)this.getModel().getValue("accountbank");
            // Collects the base-data id of each selected account; these ids go to the parent as
            // accId.
            List<Object> accId = accountbanks.stream().map((accountBank) -> {
                return accountBank.get("fbasedataid_id");
            }).collect(Collectors.toList());
            //开始时间
            Date startdate = (Date)this.getModel().getValue("startdate");
            //结束时间
            Date enddate = (Date)this.getModel().getValue("enddate");
            // Equal start and end dates pass. Both dates must be set, because a null value throws
            // here.
            if (startdate.after(enddate)) {
                this.getView().showTipNotification(ResManager.loadKDString("结束日期需要大于开始日期。", "SyncElecEdit_0", "tmc-bei-formplugin", new Object[0]));
                args.setCancel(true);
                return;
            }
            // Compares against the current moment, so an end date of today passes only if its time
            // part is not later than now.
            if (enddate.after(new Date())) {
                this.getView().showTipNotification(ResManager.loadKDString("结束日期不能大于系统当前日期。", "SyncElecEdit_1", "tmc-bei-formplugin", new Object[0]));
                args.setCancel(true);
                return;
            }

            final List<DynamicObject> accountList = accountbanks.stream().map(accountBank -> accountBank.getDynamicObject("fbasedataid")).collect(Collectors.toList());
            // When every account is blocked the operation is cancelled; a partial block only
            // warns, and all selected accounts are still returned.
            if (checkAllAccountPermit(startdate, enddate, accountList)) {
                args.setCancel(true);
                return;
            }

            // The parent view reads the keys close, startdate, enddate and accId from this map.
            Map<String, Object> map = new HashMap();
            map.put("close", "close");
            map.put("startdate", startdate);
            map.put("enddate", enddate);
            map.put("accId", accId);
            this.getView().returnDataToParent(map);
            this.getView().close();
        }
    }

    /**
     * Returns true only when every account has isPermit set. Example: 3 accounts with 1 flagged
     * shows the tip on the parent view and returns false; 3 of 3 flagged shows it here and returns
     * true. An empty selection returns false.
     */
    private boolean checkAllAccountPermit(Date startDate, Date endDate, List<DynamicObject> accountBanks) {
        List<AccountPredictDateResult> resultList = AccountBankHelper.computer(
                BankFuncEnum.RECEIPT.getValue(), accountBanks, startDate, endDate);
        List<String> permitList = resultList
                .stream()
                .filter(AccountPredictDateResult::isPermit)
                .map(result -> result.getAccountBank().getString("bankaccountnumber"))
                .collect(Collectors.toList());
        // Flagged account numbers are joined with "、" in the tip, which stays on screen for 3000
        // ms.
        if (!EmptyUtil.isEmpty(permitList)) {
            if (accountBanks.size() == permitList.size()) {
                getView().showTipNotification(ResManager.loadKDString("银行账号：%s设置的查询预计开通日期大于结束日期，不能联机查询电子回单。", "SyncElecEdit_2", "tmc-bei-formplugin",
                        new Object[]{StringUtils.join(permitList,"、")}), 3000);
                return true;
            }
            // The tip is shown on the parent view because this view is closed after the sync map
            // is returned.
            getView().getParentView().showTipNotification(ResManager.loadKDString("银行账号：%s设置的查询预计开通日期大于结束日期，不能联机查询电子回单。", "SyncElecEdit_2", "tmc-bei-formplugin",
                    new Object[]{StringUtils.join(permitList,"、")}), 3000);
        }
        return false;
    }


}
