/*
 * Maintains botp_link rows from transaction details (source) to business bills (target).
 * batchSaveRelation checks each (detail id, bill id) pair for a link with the same source id,
 * target entity and target id, and saves one new link per missing pair. deleteRation removes a
 * detail's links, either all of them or only those to the given target entities.
 */
package kd.tmc.bei.business.helper;

import java.util.List;

import org.apache.commons.lang3.tuple.Pair;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DBRoute;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 交易明细与业务单据的关联关系（botp_link：源单 -> 目标单）
 */
public class CasBotpHelper {

    /**
     * 保存关联关系，已有的不重复保存
     *
     * @param route 关联关系所在的库
     * @param pairs （交易明细ID，业务单据ID）
     */
    public static void batchSaveRelation(DBRoute route, String sourceEntity, String targetEntity, List<Pair<Long, Long>> pairs) {
        for (Pair<Long, Long> pair : pairs) {
            QFilter filter = new QFilter("sourceid", "=", pair.getLeft()).and("targetentity", "=", targetEntity)
                    .and("targetid", "=", pair.getRight());
            // The check ignores sourceentity, so a link with the same ids from another source
            // entity also counts as existing.
            if (QueryServiceHelper.exists("botp_link", filter.toArray())) {
                continue;
            }
            DynamicObject link = BusinessDataServiceHelper.newDynamicObject("botp_link");
            link.set("sourceentity", sourceEntity);
            link.set("sourceid", pair.getLeft());
            link.set("targetentity", targetEntity);
            link.set("targetid", pair.getRight());
            // Each link is saved before the next pair is checked, so a pair repeated in the list
            // is caught by the existence check.
            SaveServiceHelper.save(new DynamicObject[]{link});
        }
    }

    /**
     * 删除交易明细到业务单据的关联关系
     *
     * @param allTarget 为true时删除到所有单据类型的关联，否则只删除到targetEntities的
     */
    public static void deleteRation(DBRoute route, long sourceBillId, boolean allTarget, String[] targetEntities) {
        QFilter filter = new QFilter("sourceid", "=", sourceBillId);
        if (!allTarget) {
            // Without this clause every link with this source id is removed, whatever its target
            // or source entity.
            filter.and("targetentity", "in", targetEntities);
        }
        DeleteServiceHelper.delete("botp_link", filter.toArray());
    }
}
