// Host stand-in for the platform's "push and save" operation (pushandsave, pushandsavemerge): the
// selected source rows are pushed to the target entity through the conversion service (one target
// bill per row or per group of the rule's group-by fields, links in botp_link) and the target bills
// are saved through the target's own save operation. The target entity and the rule come from the
// option variables "targetentity" and "ruleid", else from the operation's metadata lines
// "op.<entity>.<operation>.targetentity" and "op.<entity>.<operation>.ruleid". Values entered by
// hand in a dialog (JSON in the option variable "returnDataByOpHand" or "returnDataByOpHandMerge",
// as the target application's conversion plug-in reads them) are set on the target bills' fields
// of the same name.
package kd.bos.host;

import java.util.Arrays;
import java.util.Set;
import java.util.stream.Collectors;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.botp.ConvertServiceHelper;

public class PushAndSaveOp extends AbstractOperationServicePlugIn {

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        if (e.getDataEntities().length == 0) {
            return;
        }
        String meta = "op." + getEntityKey() + "." + getOperationKey() + ".";
        PushArgs args = new PushArgs();
        args.setSourceEntityNumber(getEntityKey());
        args.setTargetEntityNumber(getOption().getVariableValue("targetentity", Store.meta(meta + "targetentity")));
        args.setRuleId(getOption().getVariableValue("ruleid", Store.meta(meta + "ruleid")));
        if (args.getTargetEntityNumber() == null) {
            throw new KDBizException("no target entity for " + getEntityKey() + "." + getOperationKey());
        }
        args.setSelectedRows(Arrays.stream(e.getDataEntities()).map(o -> new ListSelectedRow(o.getPkValue())).collect(Collectors.toList()));
        ConvertOperationResult pushed = ConvertServiceHelper.push(args);
        if (!pushed.isSuccess()) {
            throw new KDBizException(pushed.getMessage());
        }
        String handData = getOption().getVariableValue("returnDataByOpHand", getOption().getVariableValue("returnDataByOpHandMerge", null));
        if (handData != null) {
            JSONObject values = JSON.parseObject(handData);
            Set<String> fields = Store.propertiesOf(args.getTargetEntityNumber());
            for (DynamicObject target : pushed.getTargets()) {
                values.forEach((key, value) -> {
                    if (fields.contains(key)) {
                        target.set(key, value);
                    }
                });
            }
        }
        OperationResult saved = OperationEngine.execute("save", args.getTargetEntityNumber(), pushed.getTargets().toArray(), OperateOption.create());
        if (!saved.isSuccess()) {
            String message = saved.getAllErrorOrValidateInfo().stream().map(IOperateInfo::getMessage).collect(Collectors.joining("\n"));
            throw new KDBizException(message.isEmpty() ? String.valueOf(saved.getMessage()) : message);
        }
    }
}
