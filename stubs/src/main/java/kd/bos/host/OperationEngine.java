// Host stand-in: runs an operation as the platform does. By entity key and operation key it finds
// the registered operation plug-ins, gives each new record of a save its id, and calls
// onPreparePropertys, onAddValidators and the validators (an entity with an error drops out, its
// errors go into the OperationResult),
// beforeExecuteOperationTransaction, then in one transaction beginOperationTransaction, the
// operation's own work ("save" and "delete" write the store), endOperationTransaction, and after
// the commit afterExecuteOperationTransaction. Started with no records (as a schedule starts it),
// the events still run, on no data.
package kd.bos.host;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.entity.validate.ValidateResult;

/**
 * Plug-ins are created afresh on each call from the registry. Any runtime exception from them or
 * the store is caught and returned as a failed result with one error, not thrown.
 */
public class OperationEngine {

    /** Runs the operation on records given as objects or as primary keys of the entity. */
    public static OperationResult execute(String operateKey, String entityKey, Object[] objectsOrPks, OperateOption option) {
        OperationResult result = new OperationResult();
        option = option == null ? OperateOption.create() : option;
        List<DynamicObject> entities = new ArrayList<>();
        for (Object item : objectsOrPks) {
            DynamicObject entity = item instanceof DynamicObject ? (DynamicObject) item : Store.loadOne(entityKey, item);
            if (entity != null) {
                // A save gives a record whose key converts to 0 a fresh id before validation,
                // because the validation filter below drops records by key.
                if ("save".equals(operateKey) && Store.toLong(entity.getPkValue()) == 0L) {
                    entity.setPkValue(Store.nextId());
                }
                entities.add(entity);
            }
        }
        result.setBillCount(entities.size());
        List<AbstractOperationServicePlugIn> plugins = Registry.create(entityKey + "." + operateKey);
        try {
            for (AbstractOperationServicePlugIn plugin : plugins) {
                plugin.initialize(entityKey, operateKey, option, result);
            }
            PreparePropertysEventArgs prepare = new PreparePropertysEventArgs();
            plugins.forEach(p -> p.onPreparePropertys(prepare));
            AddValidatorsEventArgs addValidators = new AddValidatorsEventArgs();
            plugins.forEach(p -> p.onAddValidators(addValidators));
            entities = validate(addValidators.getValidators(), entities, entityKey, option, result);
            // Reached when every record failed validation or none of the keys loaded. In the
            // second case there are no errors, so it reports success with a bill count of 0.
            if (entities.isEmpty() && objectsOrPks.length > 0) {
                result.setSuccess(result.getValidateResult().getAllErrorInfo().isEmpty());
                return result;
            }
            DynamicObject[] data = entities.toArray(new DynamicObject[0]);
            BeforeOperationArgs before = new BeforeOperationArgs(operateKey, data);
            plugins.forEach(p -> p.beforeExecuteOperationTransaction(before));
            data = before.getDataEntities();
            try (TXHandle tx = TX.requiresNew()) {
                try {
                    BeginOperationTransactionArgs begin = new BeginOperationTransactionArgs(operateKey, data);
                    plugins.forEach(p -> p.beginOperationTransaction(begin));
                    if ("save".equals(operateKey)) {
                        Store.save(data);
                    } else if ("delete".equals(operateKey)) {
                        Store.delete(entityKey, Arrays.stream(data).map(DynamicObject::getPkValue).collect(Collectors.toList()));
                    }
                    EndOperationTransactionArgs end = new EndOperationTransactionArgs(operateKey, data);
                    plugins.forEach(p -> p.endOperationTransaction(end));
                } catch (RuntimeException e) {
                    tx.markRollback();
                    throw e;
                }
            }
            AfterOperationArgs after = new AfterOperationArgs(operateKey, data);
            plugins.forEach(p -> p.afterExecuteOperationTransaction(after));
            for (DynamicObject entity : data) {
                result.getSuccessPkIds().add(entity.getPkValue());
                result.getBillNos().put(entity.getPkValue(), entity.getString("billno"));
            }
            result.setSuccess(result.getValidateResult().getAllErrorInfo().isEmpty() && result.getAllErrorInfo().isEmpty());
        } catch (RuntimeException e) {
            result.setSuccess(false);
            result.setMessage(e.getMessage());
            OperateErrorInfo info = new OperateErrorInfo("", ErrorLevel.Error, null);
            info.setMessage(e.getMessage());
            result.addErrorInfo(info);
        }
        return result;
    }

    private static List<DynamicObject> validate(List<AbstractValidator> validators, List<DynamicObject> entities, String entityKey,
                                                OperateOption option, OperationResult result) {
        for (AbstractValidator validator : validators) {
            if (entities.isEmpty()) {
                break;
            }
            ExtendedDataEntity[] extended = new ExtendedDataEntity[entities.size()];
            for (int i = 0; i < extended.length; i++) {
                extended[i] = new ExtendedDataEntity(entities.get(i));
            }
            ValidateResult validateResult = new ValidateResult();
            validator.initialize(entityKey, option, extended, validateResult);
            validator.validate();
            if (!validateResult.getAllErrorInfo().isEmpty()) {
                result.getValidateResult().addValidateError(validateResult);
                // Only warnings leave a record in; an error of any other level drops each record
                // whose key it names.
                Set<Object> failed = validateResult.getAllErrorInfo().stream().filter(info -> info.getLevel() != ErrorLevel.Warning)
                        .map(OperateErrorInfo::getPkValue).collect(Collectors.toSet());
                entities = entities.stream().filter(o -> !failed.contains(o.getPkValue())).collect(Collectors.toList());
            }
        }
        return entities;
    }
}
