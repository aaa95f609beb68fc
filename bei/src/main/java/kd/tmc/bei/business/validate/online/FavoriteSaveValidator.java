/*
 * Validates saving a favorite: its name must be non-empty, and the same user must not already have
 * another saved favorite with that name.
 */
package kd.tmc.bei.business.validate.online;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 收藏保存校验：名称必填，同一用户的收藏名称不能重复。
 */
public class FavoriteSaveValidator extends AbstractTmcBizOppValidator {

    @Override
    public void validate(ExtendedDataEntity[] dataEntities) {
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject favorite = dataEntity.getDataEntity();
            String name = favorite.getString("name");
            if (EmptyUtil.isEmpty(name)) {
                addErrorMessage(dataEntity, ResManager.loadKDString("收藏名称不能为空。", "FavoriteSaveValidator_0", "tmc-bei-business"));
                // Skips the duplicate query when the name is empty.
                continue;
            }
            // Matches on user, name and a different id, so re-saving a favorite under its own name
            // passes. The user is read here as a long from "user", unlike the query scheme's
            // user_id.
            QFilter filter = new QFilter("user", "=", favorite.getLong("user"))
                    .and("name", "=", name).and("id", "!=", favorite.getPkValue());
            if (QueryServiceHelper.exists(getEntityKey(), filter.toArray())) {
                addErrorMessage(dataEntity, String.format(ResManager.loadKDString("已存在名称为%s的收藏。", "FavoriteSaveValidator_1", "tmc-bei-business"), name));
            }
        }
    }
}
