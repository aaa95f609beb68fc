/*
 * Filter-panel plugin for the daily bank balance report, shown as a tree list. A query needs a
 * business date and a statistics currency. Changing the organization or bank resets the chosen
 * bank account. The account picker is limited to the selected or authorized companies and banks.
 * On load, beforeBindData may preselect a default organization whose cash-management
 * initialization is finished.
 */
package kd.tmc.bei.report.plugin;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.field.BasedataEdit;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.report.events.TreeReportListEvent;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.bei.common.helper.BeiHelper;
import kd.tmc.bei.common.helper.OrgHelper;
import kd.tmc.fbp.common.helper.TmcViewInputHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

public class BankDailyBalanceFormListPlugin extends AbstractReportFormPlugin {

	/**
	 * The report entity key, used for the authorization lookups in this class.
	 */
	private static final String RPTENTITY = "bei_report_dailybalance";

	@Override
	public boolean verifyQuery(ReportQueryParam queryParam) {
		FilterInfo filterInfo = queryParam.getFilter();
		if (null != filterInfo) {
			// The date is checked first. Then TmcViewInputHelper checks filter_statcurrency, and
			// its result is returned directly in place of the base verification.
			Object date = filterInfo.getValue("filter_bizdate");
			if (null == date) {
				getView().showTipNotification(ResManager.loadKDString("日期条件不能为空。", "BalanceQueryQingViewPlugin_0",
						"tmc-bei-report", new Object[0]), 3000);
				return false;
			}
		}
		return TmcViewInputHelper.checkMustInput(this.getView(), this.getModel(), false, "filter_statcurrency");
	}

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		this.initAccountF7();
	}

	public void setTreeReportList(TreeReportListEvent event) {
		super.setTreeReportList(event);
		// Passing true makes the report render as a tree list instead of a flat one.
		event.setTreeReportList(true);
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		String pro = e.getProperty().getName();
		ChangeData[] changeSet = e.getChangeSet();
		// Only the first change entry is compared. The account is reset when the field is emptied
		// or its value changes, because the picker's filter depends on the organization and bank.
		Object oldValue = changeSet[0].getOldValue();
		Object newValue = changeSet[0].getNewValue();
		String filterKey = "filter_org";
		if (filterKey.equals(pro)) {
			if (BeiHelper.isEmpty(this.getModel().getValue(filterKey)) || !oldValue.equals(newValue)) {
				this.getModel().setValue("filter_bankaccountnumber", null);
			}
			return;
		}
		if ("filter_bank".equals(pro)) {
			if (BeiHelper.isEmpty(this.getModel().getValue("filter_bank")) || !oldValue.equals(newValue)) {
				this.getModel().setValue("filter_bankaccountnumber", null);
			}
		}
	}

	@Override
	public void beforeBindData(EventObject e) {
		super.beforeBindData(e);
		// Unlike the currency and date defaults it does not set, this method sets only filter_org.
		Long fisBankRollOrg = getFisBankRollOrg();
		DynamicObjectCollection orgList = OrgHelper.getAuthorizedBankOrg(RequestContext.get().getCurrUserId(), RPTENTITY,
				 "47150e89000000ac" );
		if (!orgList.isEmpty()) {
			// Lists authorized organizations with finished initialization (isfinishinit = "1"),
			// used when the preferred organization is not initialized.
			DynamicObjectCollection coll = QueryServiceHelper.query("queryCashInit", "cas_cashmgtinit",
					"org as id",
					new QFilter[] { new QFilter("org", "in", OrgHelper.getIdList(orgList)),
							new QFilter("isfinishinit", "=", "1") },
					null);
			// Nothing is preselected when fisBankRollOrg is null. Otherwise that organization is
			// used if initialized, else the first entry of coll.
			if (fisBankRollOrg != null) {// 当前用户是否有资金中心业务核算组织
				DynamicObjectCollection queryFisBankRollOrg = QueryServiceHelper.query("queryCashInit",
						"cas_cashmgtinit", "org as id",
						new QFilter[] { new QFilter("org", "in", new Long[] { fisBankRollOrg }),
								new QFilter("isfinishinit", "=", "1") },
						null);
				if (!queryFisBankRollOrg.isEmpty()) {
					this.getModel().setValue("filter_org", new Object[] { fisBankRollOrg });
				}else  if (!coll.isEmpty()) {
					// 取第一个已完成初始化的组织
					long orgId = coll.get(0).getLong("id");
					Object[] arrObj = new Object[] {orgId};
					this.getModel().setValue("filter_org", arrObj);
				}
			}
		}

	}

	private void initAccountF7() {
		// 获取账号编码字段
		BasedataEdit acctbankF7 = this.getControl("filter_bankaccountnumber");
		// 添加F7单击事件
		acctbankF7.addBeforeF7SelectListener(beforeF7SelectEvent -> {
			// 构建弹出页面时候的参数(listShowParameter)
			ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
			// 根据会计主体、银行网点做过滤
			DynamicObjectCollection orgColl = (DynamicObjectCollection) this.getModel().getValue("filter_org");
			DynamicObjectCollection bankColl = (DynamicObjectCollection) this.getModel().getValue("filter_bank");
			QFilter allFilters;
			if (EmptyUtil.isNoEmpty(orgColl)) {
				// 根据查询出来的组织返回对应的组织Id
				List<Long> list = getIdList(orgColl);
				// With no organization chosen, the company condition uses every organization the
				// user is authorized for on this report entity.
				allFilters = new QFilter("company.id", "in", list);
			} else {
				// 当组织选择为空时，默认过滤权限相关的过滤
				List<Long> authOrgList = OrgHelper.getAuthorizedBankOrgId(RequestContext.get().getCurrUserId(), RPTENTITY,
						"47150e89000000ac");
				allFilters = new QFilter("company.id", "in", authOrgList);
			}
			if (EmptyUtil.isNoEmpty(bankColl)) {
				// 根据选择的银行出来的银行id
				List<Long> list = getIdList(bankColl);
				// 根据查询出来的组织和银行返回对应的银行账户
				QFilter qFilterOfBank = new QFilter("bank.id", "in", list);
				// allFilters is always assigned by the branch above, so the bank condition is
				// always ANDed in. For example, company.id in (1,2) and bank.id in (7).
				if (null != allFilters) {
					allFilters = allFilters.and(qFilterOfBank);
				}
			}
			if (null != allFilters) {
				showParameter.getListFilterParameter().setFilter(allFilters);
			}
		});
	}

	// 私有方法主要是根据打平出来的集合返回对应的id list数据
	private List<Long> getIdList(DynamicObjectCollection coll) {
		// Each multi-select row holds the referenced object under fbasedataid; its primary key is
		// collected as Long.
		List<Long> idList = new ArrayList<>(coll.size());
		for (DynamicObject dynamicObject : coll) {
			idList.add((Long) dynamicObject.getDynamicObject("fbasedataid").getPkValue());
		}
		return idList;
	}

	/**
	 * Returns the current organization id whenever checkCurrentBankOrg yields it, with no
	 * authorization check. Otherwise it returns the first authorized id for this form's entity, or
	 * null.
	 */
	public Long getFisBankRollOrg() {
		RequestContext requestContext = RequestContext.get();
		DynamicObject currentOrg = checkCurrentBankOrg();
		if (currentOrg != null && currentOrg.getBoolean("fisbankroll")) {
			return Long.valueOf(currentOrg.getLong("id"));
		}
		List<Long> authorizedBankOrgId = OrgHelper.getAuthorizedBankOrgId(requestContext.getCurrUserId(), 
				this.getModel().getDataEntityType().getName() , "47150e89000000ac");
		if (!authorizedBankOrgId.isEmpty()) {
			return authorizedBankOrgId.get(0);
		}
		return null;
	}

	public DynamicObject checkCurrentBankOrg() {
		RequestContext requestContext = RequestContext.get();
		long orgId = requestContext.getOrgId();
		DynamicObjectType orgType = EntityMetadataCache.getDataEntityType("bos_org");
		// Loads the request's organization from cache and returns it only if flagged fisbankroll,
		// so a non-null result already implies the flag.
		DynamicObject currentOrg = BusinessDataServiceHelper.loadSingleFromCache(Long.valueOf(orgId), orgType);
		if (currentOrg.getBoolean("fisbankroll")) {
			return currentOrg;
		}
		return null;
	}
}
