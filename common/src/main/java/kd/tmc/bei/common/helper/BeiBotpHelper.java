/*
 * Pushes source bills into a target bill type through the platform conversion service and returns
 * the generated target objects. push builds PushArgs from the first bill's entity type and every
 * bill's id. If the service reports failure, it throws a KDBizException carrying the service
 * message. Otherwise it loads the target objects against the target entity metadata and fills
 * their referenced data before returning them as an array.
 */
package kd.tmc.bei.common.helper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.data.BusinessDataReader;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.entity.datamodel.IRefrencedataProvider;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.botp.ConvertServiceHelper;

/**
 * 用途：单据推送帮助类
 */
public class BeiBotpHelper {

    private static final Log logger = LogFactory.getLog(BeiBotpHelper.class);

    /**
     * 单据推送（传入源单数组和目标单单据标识，规则Id，通过推送服务进行推送返回目标单DynamicObject[]）
     *
     * @param srcBills     源单
     * @param targetEntity 目标单
     * @param ruleId       推送规则id
     * @return 目标单
     */
    public static DynamicObject[] push(DynamicObject[] srcBills, String targetEntity, String ruleId) {
        PushArgs pushArgs = new PushArgs();
        // The source entity type is read from the first element only, so srcBills must be
        // non-empty. Every bill is pushed as that entity type, and an empty array fails here with
        // an index exception.
        String srcBillEntity = srcBills[0].getDataEntityType().getName();
        pushArgs.setSourceEntityNumber(srcBillEntity);
        pushArgs.setTargetEntityNumber(targetEntity);
        pushArgs.setHasRight(true);
        pushArgs.setAppId("");

        //规则
        pushArgs.setRuleId("");
        // The rule id starts empty and is replaced only by a non-blank argument, so a null or
        // whitespace ruleId sends an empty rule id to the service.
        if (StringUtils.isNotBlank(ruleId)) {
            pushArgs.setRuleId(ruleId);
        }

        pushArgs.setBuildConvReport(true);
        List<ListSelectedRow> selectedRows = new ArrayList<>(10);
        for (DynamicObject srcBill : srcBills) {
            // Each selected row carries only the source bill's primary key, read from its id
            // field.
            ListSelectedRow row = new ListSelectedRow(srcBill.getLong("id"));
            selectedRows.add(row);
        }
        pushArgs.setSelectedRows(selectedRows);
        ConvertOperationResult pushResult = ConvertServiceHelper.push(pushArgs);

        // On failure the message is logged and rethrown with an empty error code, so the caller
        // gets no target objects at all.
        if (!pushResult.isSuccess()) {
            String errMessage = pushResult.getMessage();
            logger.error("BeiBotpHelper.push pushresult error:" + errMessage);
            ErrorCode ec = new ErrorCode("", errMessage);
            throw new KDBizException(ec);
        }
        MainEntityType targetMainType = EntityMetadataCache.getDataEntityType(targetEntity);
        // The anonymous provider loads referenced data for the target objects through
        // BusinessDataReader, so reference fields on the returned objects are populated.
        List<DynamicObject> targetBillObjs = pushResult.loadTargetDataObjects(new IRefrencedataProvider() {
            @Override
            public void fillReferenceData(Object[] objs, IDataEntityType dType) {
                BusinessDataReader.loadRefence(objs, dType);
            }
        }, targetMainType);
        // Copies the loaded list into an array. An empty list yields an empty array.
        return targetBillObjs.toArray(new DynamicObject[0]);
    }

    private static void doException(DynamicObject detailDO, String errorStr, boolean isThrowErr, OperationResult result) {
        if (isThrowErr) {
            throw new KDBizException(errorStr);
        } else {
            OperateErrorInfo operateErrorInfo = new OperateErrorInfo();
            operateErrorInfo.setLevel(ErrorLevel.Error);
            operateErrorInfo.setPkValue(detailDO.getPkValue());
            operateErrorInfo.setMessage(errorStr);
            result.addErrorInfo(operateErrorInfo);
        }
    }

}
