/*
 * Drives the filter panel of an account-balance report whose results appear in an embedded
 * analysis frame. On load, beforeBindData chooses a default organization, fills the statistics
 * currency from that organization's base currency, and sets both dates to today. verifyQuery
 * blocks a query while the start date, end date or statistics currency is empty. After a query,
 * afterQuery tells the frame to extract data again. Changing the organization or bank clears the
 * chosen bank account, and the account picker lists only accounts under the selected or authorized
 * companies and banks.
 */
package kd.tmc.bei.report.plugin;

import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.IFrameMessage;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.control.IFrame;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.DateRangeEdit;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.bei.common.helper.BeiHelper;
import kd.tmc.bei.common.helper.OrgHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 账户余额报表插件
 */
public class BalanceQueryQingViewPlugin extends AbstractReportFormPlugin {

	/**
	 * 查询时参数校验
	 */
	@Override
	public boolean verifyQuery(ReportQueryParam queryParam) {
		// A null filter skips every check below and goes straight to the base verification.
		FilterInfo filterInfo = queryParam.getFilter();
		if (null != filterInfo) {
			// Checks run in the order start date, end date, statistics currency, and stop at the
			// first empty one: it shows a 3-second tip and returns false.
			Object startDate = filterInfo.getValue("filter_startbizdate");// 开始日期
			if (null == startDate) {
				getView().showTipNotification(ResManager.loadKDString("开始日期不能为空。", "BalanceQueryQingViewPlugin_3", "tmc-bei-report", new Object[0]), 3000);
				return false;
			}
			Object endDate = filterInfo.getValue("filter_endbizdate");// 结束日期
			if (null == endDate) {
				getView().showTipNotification(ResManager.loadKDString("结束日期不能为空。", "BalanceQueryQingViewPlugin_4",
						"tmc-bei-report", new Object[0]), 3000);
				return false;
			}
			Object reportcurrency = filterInfo.getValue("filter_statcurrency"); // 统计币别
			if (null == reportcurrency) {
				getView().showTipNotification(ResManager.loadKDString("统计币别不能为空。", "BalanceQueryQingViewPlugin_2", "tmc-bei-report", new Object[0]),
						3000);
				return false;
			}
		}
		return super.verifyQuery(queryParam);
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		String pro = e.getProperty().getName();
		ChangeData[] changeSet = e.getChangeSet();
		// Only the first change entry is read. The account is cleared when the field is now empty
		// or its value differs, because the account picker is filtered by organization and bank,
		// so an earlier pick could fall outside the new filter.
		Object oldValue = changeSet[0].getOldValue();
		Object newValue = changeSet[0].getNewValue();
		if ("filter_org".equals(pro)) {
			if (BeiHelper.isEmpty(this.getModel().getValue("filter_org"))
					|| !oldValue.equals(newValue)) {
				this.getModel().setValue("filter_bankaccountnumber", null);
			}
			// Returning here means one property event triggers at most one reset.
			return;
		}
		if ("filter_bank".equals(pro)) {
			if (BeiHelper.isEmpty(this.getModel().getValue("filter_bank"))
					|| !oldValue.equals(newValue)) {
				this.getModel().setValue("filter_bankaccountnumber", null);
			}
			return;
		}
	}

	@Override
	public void beforeBindData(EventObject e) {
		super.beforeBindData(e);
		// This is computed before the authorized list because it decides which organization
		// becomes the default.
		Long fisBankRollOrg = getFisBankRollOrg();
		DynamicObjectCollection orgList = OrgHelper.getAuthorizedBankOrg(RequestContext.get().getCurrUserId(), "bei_report_balance_qing",
				 "47150e89000000ac" );
		// Holds the chosen default organization id. If nothing is chosen it stays empty and the
		// currency lookup below is skipped.
		Object[] arrObj = new Object[] {}; 
		if (!orgList.isEmpty()) {
			// Lists the authorized organizations whose cash-management initialization is finished
			// (isfinishinit = "1"). It is the fallback when the preferred organization is not
			// initialized.
			DynamicObjectCollection coll = QueryServiceHelper.query("queryCashInit", "cas_cashmgtinit",
					"org as id",
					new QFilter[] { new QFilter("org", "in", OrgHelper.getIdList(orgList)),
							new QFilter("isfinishinit", "=", "1") },
					null);
			// A default is set only when fisBankRollOrg is non-null. That organization wins if its
			// initialization is finished; otherwise the first initialized authorized organization
			// is used.
			if (fisBankRollOrg != null) {// 当前用户是否有资金中心业务核算组织
				DynamicObjectCollection queryFisBankRollOrg = QueryServiceHelper.query("queryCashInit",
						"cas_cashmgtinit", "org as id",
						new QFilter[] { new QFilter("org", "in", new Long[] { fisBankRollOrg }),
								new QFilter("isfinishinit", "=", "1") },
						null);
				if (!queryFisBankRollOrg.isEmpty()) {
					this.getModel().setValue("filter_org", new Object[] { fisBankRollOrg });
					arrObj = new Object[] { fisBankRollOrg };
				}else  if (!coll.isEmpty()) {
					// 取第一个已完成初始化的组织
					long orgId = coll.get(0).getLong("id");
					arrObj = new Object[] {orgId};
					this.getModel().setValue("filter_org", arrObj);
				}
			}
		}
		// 根据会计主体查询本位币
		if(!EmptyUtil.isEmpty(arrObj)) {
			// For example, if organization 100 is chosen, its base currency's primary key goes
			// into filter_statcurrency, so verifyQuery's currency check passes without user input.
			DynamicObject baseCurrency = OrgHelper.getBaseCurrency((Long) arrObj[0]);
			if (baseCurrency != null) {
				this.getModel().setValue("filter_statcurrency", baseCurrency.getPkValue());
			}
		} 

		// 日期控件设置
		Date now = new Date();
		DateRangeEdit dateRangeEdit = this.getView().getControl("filter_bizdaterange");
		// Capping the range at today keeps users from picking future dates. Both ends start at
		// today, so the first query covers a single day.
		dateRangeEdit.setMaxDate(now);
		this.getModel().setValue("filter_startbizdate", now);
		this.getModel().setValue("filter_endbizdate", now);
	}

	/**
	 * Returns the current organization when it is flagged fisbankroll and appears in the user's
	 * authorized list for this form's entity. Otherwise it returns the first authorized id, or
	 * null when that list is empty.
	 */
	public Long getFisBankRollOrg() {
		RequestContext requestContext = RequestContext.get();
		DynamicObject currentOrg = checkCurrentBankOrg();
		List<Long> authorizedBankOrgId = OrgHelper.getAuthorizedBankOrgId(Long.valueOf(requestContext.getUserId()), 
				  this.getModel().getDataEntityType().getName() , "47150e89000000ac");
		if (currentOrg != null && currentOrg.getBoolean("fisbankroll")
				&& authorizedBankOrgId.contains(currentOrg.getLong("id")) ) {
				return currentOrg.getLong("id");
		}else if(authorizedBankOrgId != null && authorizedBankOrgId.size() > 0) {
			return authorizedBankOrgId.get(0);
		}
		return null;
	}

	/**
	 * Loads the request's current organization from cache and returns it only when its fisbankroll
	 * flag is true; otherwise it returns null.
	 */
	public DynamicObject checkCurrentBankOrg() {
		RequestContext requestContext = RequestContext.get();
		long orgId = requestContext.getOrgId();
		DynamicObjectType orgType = EntityMetadataCache.getDataEntityType("bos_org");
		DynamicObject currentOrg = BusinessDataServiceHelper.loadSingleFromCache(Long.valueOf(orgId), orgType);
		if (currentOrg.getBoolean("fisbankroll")) {
			return currentOrg;
		}
		return null;
	}
	
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// Attaching the listener at registration means it is in place before the user can open the
		// account picker.
		this.initAccountF7();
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
			QFilter allFilters = null;

			// With no organization selected, the list falls back to every organization the user is
			// authorized for on this report, so the picker still stays within the user's
			// companies.
			if (EmptyUtil.isNoEmpty(orgColl)) {
				// 根据查询出来的组织返回对应的组织Id
				List<Long> list = getIdList(orgColl);
				allFilters = new QFilter("company.id", "in", list);
			} else {
				// 当组织选择为空时，默认过滤权限相关的过滤
				List<Long> authOrgList = OrgHelper.getAuthorizedBankOrgId(RequestContext.get().getCurrUserId(), "bei_report_balance_qing",
						"47150e89000000ac");
				allFilters = new QFilter("company.id", "in", authOrgList);
			}
			if (EmptyUtil.isNoEmpty(bankColl)) {
				// 根据选择的银行出来的银行id
				List<Long> list = getIdList(bankColl);
				// 根据查询出来的组织和银行返回对应的银行账户
				QFilter qFilterOfBank = new QFilter("bank.id", "in", list);
				// The bank condition is ANDed with the company condition. For example,
				// organizations {1,2} with bank {7} give company.id in (1,2) and bank.id in (7).
				if (null != allFilters) {
					allFilters = allFilters.and(qFilterOfBank);
				} else {
					allFilters = qFilterOfBank;
				}
			}
			if (null != allFilters) {
				showParameter.getListFilterParameter().setFilter(allFilters);
			}
		});
	}

	// 私有方法主要是根据打平出来的集合返回对应的id list数据
	private List<Long> getIdList(DynamicObjectCollection coll) {
		// Multi-select basedata values are rows whose fbasedataid holds the referenced object; its
		// primary key is cast to Long.
		List<Long> idList = new ArrayList<>(coll.size());
		for (DynamicObject dynamicObject : coll) {
			idList.add((Long) dynamicObject.getDynamicObject("fbasedataid").getPkValue());
		}
		return idList;
	}

	
	/**
	 * 查询后通知轻分析控件重新取数
	 * */
	@Override
	public void afterQuery(ReportQueryParam queryParam) {
		super.afterQuery(queryParam);
		// Once the report query has run, the frame qinganalysisap receives a reExtractData message
		// so it reloads using the new filter.
		IFrameMessage message = new IFrameMessage();
		message.setType("reExtractData");
		IFrame frame = this.getView().getControl("qinganalysisap");
		frame.postMessage(message);
		
	}
	


}
