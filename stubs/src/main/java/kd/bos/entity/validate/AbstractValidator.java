// Stand-in for the platform's operation validator: checks the data entities and records an error
// per entity that fails; the operation engine drops those entities.
package kd.bos.entity.validate;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.operate.result.OperateErrorInfo;

public abstract class AbstractValidator {

    private String entityKey;
    private OperateOption option;
    private ExtendedDataEntity[] dataEntities = new ExtendedDataEntity[0];
    private ValidateResult validateResult = new ValidateResult();

    public void initialize(String entityKey, OperateOption option, ExtendedDataEntity[] dataEntities, ValidateResult result) {
        if (this.entityKey == null) {
            this.entityKey = entityKey;
        }
        this.option = option;
        this.dataEntities = dataEntities;
        this.validateResult = result;
    }

    public abstract void validate();

    public String getEntityKey() {
        return entityKey;
    }

    public void setEntityKey(String entityKey) {
        this.entityKey = entityKey;
    }

    public OperateOption getOption() {
        return option;
    }

    public ExtendedDataEntity[] getDataEntities() {
        return dataEntities;
    }

    public void addErrorMessage(ExtendedDataEntity dataEntity, String message) {
        addMessage(dataEntity, message, ErrorLevel.Error);
    }

    public void addMessage(ExtendedDataEntity dataEntity, String message, ErrorLevel level) {
        OperateErrorInfo info = new OperateErrorInfo("", level, dataEntity.getBillPkId());
        info.setMessage(message);
        validateResult.addErrorInfo(info);
    }
}
