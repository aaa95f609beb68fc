/*
 * Operation plugin on bei_intelpay transaction details. Inside the transaction it fills the
 * receipt entry of details that have none, by looking up the receipt bill named by recedbilltype
 * and recedbillnumber, then saves; after the transaction it turns each detail's receipt entries
 * into AutoMatchInfoParam records and sends them all to the auto-match service in one call. The
 * in-transaction step runs first, so the after step reads whatever it wrote.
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
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.ExceptionUtils;
import kd.tmc.bei.business.helper.AutoMatchHelper;
import kd.tmc.bei.business.helper.AutoMatchServiceHelper;
import kd.tmc.bei.business.service.factory.AutoMatchServiceFactory;
import kd.tmc.bei.business.validate.workbench.PassiveCancelEnterValidator;
import kd.tmc.bei.common.param.AutoMatchInfoParam;

/**
 * @description：银行资金中心-工作台-银行流水界面勾对撤销
 */
public class PassiveCancelEnterOp extends AbstractOperationServicePlugIn {

    private static Log logger = LogFactory.getLog(PassiveCancelEnterOp.class);

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);

        // Keys added here ask the framework to load these fields; the steps below read billno,
        // currency, bankcheckflag, recedbilltype, recedbillnumber, recedbillentryid and
        // debitamount.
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
        // Appends the field keys AutoMatchHelper needs for matching.
        fieldKeys.addAll(AutoMatchHelper.getMatchFieldKeys());
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        PassiveCancelEnterValidator validator = new PassiveCancelEnterValidator();
        // The validator is bound to bei_intelpay, the same entity key given to every
        // AutoMatchInfoParam below.
        validator.setEntityKey("bei_intelpay");
        e.addValidator(validator);
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        logger.info("beginOperationTransaction is start");
        super.beginOperationTransaction(e);

        DynamicObject[] dataEntities = e.getDataEntities();
        // The primary keys serve only the log line; the update works on the entities themselves.
        List<Object> selectedPks = Arrays.stream(dataEntities).map(o -> o.getPkValue()).collect(Collectors.toList());
        logger.info("beginOperationTransaction selectedPks is:" + SerializationUtils.toJsonString(selectedPks));
        updataRecedBillEntry(dataEntities);
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        DynamicObject[] dataEntities = e.getDataEntities();
        // Business dates of the referenced receipt bills, keyed first by receipt bill type and
        // then by receipt bill id.
        Map<String, Map<Long, Date>> bizDateMap = AutoMatchServiceHelper.getBizDate(dataEntities);
        List<AutoMatchInfoParam> tAutoMatchInfoList = new ArrayList<>(0);
        Arrays.stream(dataEntities).forEach(transDetail -> {
            transDetail.getDynamicObjectCollection("recedbillentry").forEach(item -> {
                // traceDate stays null when the entry's type has no map, and Map.get also yields
                // null when the id is absent under that type.
                Date traceDate = null;
                if (bizDateMap.containsKey(item.getString("e_recedbilltype"))) {
                    traceDate = bizDateMap.get(item.getString("e_recedbilltype")).get(item.getLong("e_recedbillid"));
                }
                tAutoMatchInfoList.add(new AutoMatchInfoParam(
                        "bei_intelpay",
                        transDetail.getString("billno"),
                        transDetail.getLong("id"),
                        item.getString("e_recedbilltype"),
                        item.getString("e_recedbillnumber"),
                        item.getLong("e_recedbillid"),
                        item.getLong("e_recedbillentryid"),
                        transDetail.getLong("currency.id"),
                        item.getString("e_amttype"),
                        item.getBigDecimal("e_amount"),
                        transDetail.getString("bankcheckflag"),
                        traceDate
                ));
            });
            // A detail without receipt entries still yields one parameter, with null type, number
            // and amount type, 0 ids and its debitamount; a detail with two entries yields two.
            if (transDetail.getDynamicObjectCollection("recedbillentry").isEmpty()) {
                tAutoMatchInfoList.add(new AutoMatchInfoParam(
                        "bei_intelpay",
                        transDetail.getString("billno"),
                        transDetail.getLong("id"),
                        null,
                        null,
                        0L,
                        0L,
                        transDetail.getLong("currency.id"),
                        null,
                        transDetail.getBigDecimal("debitamount"),
                        transDetail.getString("bankcheckflag"),
                        null
                ));
            }
        });
        // All parameters from all selected details go to the auto-match service in a single call
        // after the transaction.
        AutoMatchServiceFactory.getAutoMatchService().execute(tAutoMatchInfoList, null, null, false, null);
    }

    /**
     * 根据回单类型和回单编号，获取回单id，更新交易明细的回单信息
     */
    private void updataRecedBillEntry(DynamicObject[] dataEntities) {

        // Groups receipt numbers by receipt type, taking only details with an empty receipt entry
        // and both fields non-blank; details (A,N1), (A,N1), (B,N2) give {A=[N1], B=[N2]}, the set
        // dropping duplicates.
        Map<String, Set<String>> recedbilltypeMap =
                Arrays.stream(dataEntities)//交易详细
                        .filter(transDetail -> transDetail.getDynamicObjectCollection("recedbillentry").size() < 1)
                        .filter(line -> null != line.getString("recedbilltype") && line.getString("recedbilltype").trim().length() > 0
                                && null != line.getString("recedbillnumber") && line.getString("recedbillnumber").trim().length() > 0
                        ).collect(Collectors.groupingBy(o -> o.getString("recedbilltype"),
                                Collectors.mapping((line) -> {
                                    return line.getString("recedbillnumber");
                                }, Collectors.toSet())));

        Map<String, Map<String, Long>> tRecedBillsMap = new HashMap<>(recedbilltypeMap.size());

        for (Map.Entry<String, Set<String>> tRecedBillsEntry : recedbilltypeMap.entrySet()) {
            try {
                // One query per receipt type, using the type as the entity to search and matching
                // billno against the collected numbers.
                QFilter qFilter = new QFilter("billno", QCP.in, tRecedBillsEntry.getValue());
                DynamicObjectCollection billnos = QueryServiceHelper.query(tRecedBillsEntry.getKey(), "id,billno",
                        qFilter.toArray());
                // Collectors.toMap throws on two rows with the same billno; that, like a failed
                // query, is caught below, so the type is left out of tRecedBillsMap and its
                // details are skipped.
                tRecedBillsMap.put(tRecedBillsEntry.getKey(),
                        billnos.stream().collect(Collectors.toMap(k -> k.getString("billno"), v -> v.getLong("id"))));
            } catch (Exception ex) {
                // A failure for one type is only logged, so the remaining types are still queried.
                logger.info("获取数据异常：元数据（" + tRecedBillsEntry.getKey() + "）错误信息：" +
                        ExceptionUtils.getExceptionStackTraceMessage(ex));
            }
        }

        // Nothing is written or saved when no type resolved.
        if (tRecedBillsMap.size() > 0) {
            Arrays.stream(dataEntities).filter(o -> o.getDynamicObjectCollection("recedbillentry").size() < 1)
                    .forEach(transDetail -> {
                        String recedbilltype = transDetail.getString("recedbilltype");
                        String recedbillnumber = transDetail.getString("recedbillnumber");
                        // A detail is updated only when both its type and its number were found;
                        // the resolved id, recedbillentryid and debitamount go to
                        // AutoMatchHelper.setRecedBillEntry.
                        if (tRecedBillsMap.containsKey(recedbilltype) && tRecedBillsMap.get(recedbilltype).containsKey(recedbillnumber)) {
                            AutoMatchHelper.setRecedBillEntry(transDetail,
                                    transDetail.getString("recedbilltype"),
                                    transDetail.getString("recedbillnumber"),
                                    tRecedBillsMap.get(recedbilltype).get(recedbillnumber),
                                    transDetail.getLong("recedbillentryid"),
                                    null, transDetail.getBigDecimal("debitamount"));
                        }
                    });
            // Saves every selected entity, including those not changed above, within the operation
            // transaction.
            SaveServiceHelper.save(dataEntities);
        }
    }

}
