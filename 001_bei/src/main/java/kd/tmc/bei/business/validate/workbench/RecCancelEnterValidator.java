package kd.tmc.bei.business.validate.workbench;

import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

/**
 * 收款流水撤销入账校验：与付款流水的校验相同
 */
public class RecCancelEnterValidator extends AbstractValidator {

    @Override
    public void validate() {
        for (ExtendedDataEntity dataEntity : getDataEntities()) {
            String message = PassiveCancelEnterValidator.check(dataEntity.getDataEntity());
            if (message != null) {
                addErrorMessage(dataEntity, message);
            }
        }
    }
}
