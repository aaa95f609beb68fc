/*
 * Runs the cancel-enter operation on bei_intelrec transaction details. It loads the needed fields
 * and adds a validator. Inside the transaction, it builds receipt bill entries for details that
 * have none yet but carry a bill type and number. After the transaction, it turns each detail's
 * entries, or the detail itself when it has neither entries nor a number, into auto-match
 * parameters. It then sends them to the auto-match service in one batch.
 */
package kd.tmc.bei.opplugin.workbench;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.ExceptionUtils;
import kd.tmc.bei.business.helper.AutoMatchHelper;
import kd.tmc.bei.business.helper.AutoMatchServiceHelper;
import kd.tmc.bei.business.service.factory.AutoMatchServiceFactory;
import kd.tmc.bei.business.validate.workbench.RecCancelEnterValidator;
import kd.tmc.bei.common.param.AutoMatchInfoParam;

public class RecCancelEnterOp extends AbstractOperationServicePlugIn {

	private static Log logger = LogFactory.getLog(RecCancelEnterOp.class);

	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		super.onPreparePropertys(e);
		// Fields not listed here are not loaded on the data entities, so every property read later
		// in this plugin has to appear in this list.
		List<String> fieldKeys = e.getFieldKeys();
		fieldKeys.add("claimnoticebillno");
		fieldKeys.add("receredtype");
		fieldKeys.add("smartmatch");
		fieldKeys.add("billno");
		fieldKeys.add("recedbillnumber");
		fieldKeys.add("claimnoticebillno");
		fieldKeys.add("accountbank");
		fieldKeys.add("currency");
		fieldKeys.add("bankcheckflag");
		fieldKeys.add("bizdate");
		fieldKeys.add("rulename");
		fieldKeys.add("ishandlink");
		fieldKeys.add("recedbilltype");
		fieldKeys.add("receredway");
		fieldKeys.add("isreced");
		fieldKeys.add("oppunit");
		fieldKeys.add("accountbank");
		fieldKeys.add("company");
		fieldKeys.add("datasource");
		fieldKeys.add("recedbillentryid");
		fieldKeys.add("debitamount");
		fieldKeys.add("creditamount");
		// The extra keys from the helper are the fields the auto-match service compares, so they
		// must be loaded before afterExecuteOperationTransaction hands the details over.
		fieldKeys.addAll(AutoMatchHelper.getMatchFieldKeys());
	}
	
	@Override
	public void onAddValidators(AddValidatorsEventArgs e) {
		super.onAddValidators(e);
		RecCancelEnterValidator validator = new RecCancelEnterValidator();
		// The validator is bound to bei_intelrec, the same entity key passed to every
		// AutoMatchInfoParam below.
		validator.setEntityKey("bei_intelrec");
		e.addValidator(validator);
	}
	
	@Override
	public void beginOperationTransaction(BeginOperationTransactionArgs e) {
		super.beginOperationTransaction(e);
		DynamicObject[] infos = e.getDataEntities();
		// Entries are added to the same in-memory details that afterExecuteOperationTransaction
		// reads later, so bills resolved here take part in matching as entries.
		updataRecedBillEntry(infos);
	}
	
	@Override
	public void afterExecuteOperationTransaction(AfterOperationArgs e) {
		// 自动匹配业务关联
		DynamicObject[] infos = e.getDataEntities();
		// The map is keyed by bill type, then by bill id, and gives a date. A type or id missing
		// from it leaves traceDate null.
		Map<String, Map<Long, Date>> bizDateMap = AutoMatchServiceHelper.getBizDate(infos);
		List<AutoMatchInfoParam> tAutoMatchInfoList = new ArrayList<>(10);
		Arrays.stream(infos).forEach(transDetail -> {
			transDetail.getDynamicObjectCollection("recedbillentry").forEach(item -> {
				Date traceDate = null;
				if (bizDateMap.containsKey(item.getString("e_recedbilltype"))) {
					traceDate = bizDateMap.get(item.getString("e_recedbilltype")).get(item.getLong("e_recedbillid"));
				}
				tAutoMatchInfoList.add(new AutoMatchInfoParam("bei_intelrec",
						transDetail.getString("billno"), transDetail.getLong("id"),
						item.getString("e_recedbilltype"), item.getString("e_recedbillnumber"),
						item.getLong("e_recedbillid"), item.getLong("e_recedbillentryid"),
						transDetail.getLong("currency.id"), item.getString("e_amttype"),
						item.getBigDecimal("e_amount"), transDetail.getString("bankcheckflag"),
						traceDate));
			});
			// 无收款单分录且无收款单号时，按交易明细自身信息匹配
			if ((transDetail.getDynamicObjectCollection("recedbillentry").size() < 1)
					&& (transDetail.getString("recedbillnumber") == null
							|| transDetail.getString("recedbillnumber").trim().length() < 1)) {
				// This fallback uses the detail's own type, number, entry id and creditamount,
				// with bill id 0 and a null amount type. With an empty entry collection and a
				// blank number, one such parameter is added for that detail.
				tAutoMatchInfoList.add(new AutoMatchInfoParam("bei_intelrec",
						transDetail.getString("billno"), transDetail.getLong("id"),
						transDetail.getString("recedbilltype"),
						transDetail.getString("recedbillnumber"), 0L,
						transDetail.getLong("recedbillentryid"),
						transDetail.getLong("currency.id"), null,
						transDetail.getBigDecimal("creditamount"),
						transDetail.getString("bankcheckflag"), null));
			}
		});
		// All parameters from every detail go to the service in a single call made after the
		// transaction, not one call per detail.
		AutoMatchServiceFactory.getAutoMatchService().execute(tAutoMatchInfoList, null, null, false, null);
	}
	
	/**
	 * 更新收款单分录信息
	 * 
	 * @param dataEntities 交易明细
	 */
	private void updataRecedBillEntry(DynamicObject[] dataEntities) {
		// 收款单类型 收款单号
		Map<String, Set<String>> recedbilltypeMap = Arrays.stream(dataEntities)
				.filter(transDetail -> (transDetail.getDynamicObjectCollection("recedbillentry").size() < 1))
				.filter(o -> o.getString("recedbilltype") != null
						&& o.getString("recedbilltype").trim().length() > 0
						&& o.getString("recedbillnumber") != null
						&& o.getString("recedbillnumber").trim().length() > 0)
				.collect(Collectors.groupingBy(e -> e.getString("recedbilltype"),
						Collectors.mapping(o -> o.getString("recedbillnumber"), Collectors.toSet())));

		// 收款单类型 <收款单号,ID>
		Map<String, Map<String, Long>> tRecedBillsMap = new HashMap<>(recedbilltypeMap.size());

		// The bill type string is used directly as the entity name to query, so each distinct type
		// costs one query over all of its numbers.
		for (Map.Entry<String, Set<String>> tRecedBillsEntry : recedbilltypeMap.entrySet()) {
			try {
				QFilter qFilter = new QFilter("billno", "in", tRecedBillsEntry.getValue());
				DynamicObjectCollection billnos = QueryServiceHelper.query(tRecedBillsEntry.getKey(),
						"id,billno", qFilter.toArray());
				// Collectors.toMap throws when two rows share a billno. Like any query failure,
				// that is caught below, and every detail of that type is left without an entry.
				tRecedBillsMap.put(tRecedBillsEntry.getKey(),
						billnos.stream().collect(Collectors.toMap(k -> k.getString("billno"), v -> v.getLong("id"))));
			} catch (Exception ex) {
				logger.info("获取数据异常：元数据（" + tRecedBillsEntry.getKey() + "）错误信息："
						+ ExceptionUtils.getExceptionStackTraceMessage(ex));
			}
		}

		// Nothing is saved when no type resolved. That covers no eligible details and every query
		// failing.
		if (tRecedBillsMap.size() > 0) {
			Arrays.stream(dataEntities).filter(transDetail -> 
				(transDetail.getDynamicObjectCollection("recedbillentry").size() < 1)).forEach(transDetail -> {
					String recedbilltype = transDetail.getString("recedbilltype");
					String recedbillnumber = transDetail.getString("recedbillnumber");
					// A detail whose number was not returned by the query is skipped and keeps an
					// empty entry collection.
					if (tRecedBillsMap.containsKey(recedbilltype) && tRecedBillsMap.get(recedbilltype).containsKey(recedbillnumber)) {
						// One entry is created per detail, using the looked-up bill id, the
						// detail's recedbillentryid and its creditamount as the amount.
						AutoMatchHelper.setRecedBillEntry(transDetail, transDetail.getString("recedbilltype"),
								transDetail.getString("recedbillnumber"),
								tRecedBillsMap.get(recedbilltype).get(recedbillnumber), 
								transDetail.getLong("recedbillentryid"), 
								null, transDetail.getBigDecimal("creditamount"));
					}
			});
			
			// The whole input array is saved, including details that got no new entry.
			SaveServiceHelper.save(dataEntities);
		}
	}

}
