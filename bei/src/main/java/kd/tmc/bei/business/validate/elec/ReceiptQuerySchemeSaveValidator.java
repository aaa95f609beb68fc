/*
 * Validates saving a receipt query scheme: the name must not be blank, and no other stored scheme
 * of the same user may carry the same name.
 */
package kd.tmc.bei.business.validate.elec;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;

/**
 * 回单查询方案保存校验：方案名称不能为空，同一用户的方案名称不能重复
 */
public class ReceiptQuerySchemeSaveValidator extends AbstractTmcBizOppValidator {

    @Override
    public void validate(ExtendedDataEntity[] dataEntities) {
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject scheme = dataEntity.getDataEntity();
            String name = scheme.getString("name");
            if (StringUtils.isBlank(name)) {
                addErrorMessage(dataEntity, ResManager.loadKDString("方案名称不能为空。",
                        "ReceiptQuerySchemeSaveValidator_0", "tmc-bei-business"));
                // The duplicate lookup runs only for non-blank names.
                continue;
            }
            QFilter filter = new QFilter("name", "=", name);
            filter.and("user", "=", scheme.get("user_id"));
            // Excluding the scheme's own key lets an existing scheme be saved again under its
            // current name without matching itself.
            filter.and("id", "!=", scheme.getPkValue());
            // Searches the entity being validated, so the comparison is with saved rows of that
            // same form.
            if (QueryServiceHelper.exists(getEntityKey(), filter.toArray())) {
                addErrorMessage(dataEntity, ResManager.loadKDString("方案名称%s已存在，请修改。",
                        "ReceiptQuerySchemeSaveValidator_1", "tmc-bei-business", name));
            }
        }
    }
}
