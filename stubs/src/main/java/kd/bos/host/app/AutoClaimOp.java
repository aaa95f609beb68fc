// Stand-in for another application's "autoclaim" operation on the transaction details: a detail is
// claimed when a claim-rule record (cas_claimrule) names its company and counterparty (oppunit).
// The rule's receivers (comma-separated userids, usergroupids, orgids, roleids) go into the claim
// cache ("cas", "intelrec", "claim") under the detail id as JSON, and a claim notice bill is pushed
// and saved for the detail (pushandsave). A detail no rule names is left out, with an error.
package kd.bos.host.app;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;
import kd.tmc.fbp.common.helper.TmcAppCache;
import kd.tmc.fbp.common.helper.TmcOperateServiceHelper;

public class AutoClaimOp extends AbstractOperationServicePlugIn {

    private static final String[] RECEIVERS = {"userids", "usergroupids", "orgids", "roleids"};

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        List<DynamicObject> claimed = new ArrayList<>();
        for (DynamicObject detail : e.getDataEntities()) {
            QFilter filter = new QFilter("company", "=", detail.get("company_id")).and("oppunit", "=", detail.getString("oppunit"));
            List<DynamicObject> rules = Store.load("cas_claimrule", new QFilter[]{filter});
            if (rules.isEmpty()) {
                OperateErrorInfo info = new OperateErrorInfo("", ErrorLevel.Error, detail.getPkValue());
                info.setMessage("No claim rule names detail " + detail.getString("billno") + ".");
                getOperationResult().addErrorInfo(info);
                continue;
            }
            Map<String, List<Long>> receivers = new LinkedHashMap<>();
            for (String key : RECEIVERS) {
                receivers.put(key, Arrays.stream(rules.get(0).getString(key).split(",")).map(String::trim)
                        .filter(s -> !s.isEmpty()).map(Long::valueOf).collect(Collectors.toList()));
            }
            TmcAppCache.get("cas", "intelrec", "claim").put(String.valueOf(detail.getPkValue()), SerializationUtils.toJsonString(receivers));
            claimed.add(detail);
        }
        e.setDataEntities(claimed.toArray(new DynamicObject[0]));
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        if (e.getDataEntities().length > 0) {
            Object[] pks = Arrays.stream(e.getDataEntities()).map(DynamicObject::getPkValue).toArray();
            TmcOperateServiceHelper.execOperate("pushandsave", getEntityKey(), pks, OperateOption.create());
        }
    }
}
