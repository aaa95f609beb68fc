/*
 * Unlinks the other side of same-name transfers when rule-generated bills are cancelled: it
 * collects the ids of the cancelled details' bills of the given entity, loads every other detail
 * linked to them, strips those links and saves. The cancelled details themselves are not changed
 * here.
 */
package kd.tmc.bei.business.opservice.helper;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.bei.business.helper.AutoMatchServiceHelper;
import kd.tmc.fbp.common.enums.ReceredtypeEnum;

/**
 * 同名转账：规则生成的一张单据可同时关联转出、转入两条交易明细
 */
public class DealTheSameNameTransHelper {

    private static final Log LOGGER = LogFactory.getLog(DealTheSameNameTransHelper.class);

    /**
     * 取消规则生单（单据将被删除）时，同一单据关联的另一方交易明细去掉该单据；不再关联任何单据的明细恢复为待处理
     *
     * @param transDetails 本次取消的交易明细
     * @param entity 单据实体：cas_paybill 或 cas_recbill
     */
    public static void dealCancleRuleSameNameTrans(List<DynamicObject> transDetails, String entity) {
        Set<Long> detailIds = transDetails.stream().map(detail -> detail.getLong("id")).collect(Collectors.toSet());
        // A detail can carry several relation rows; only rows whose bill type resolves to entity
        // contribute ids.
        Set<Long> billIds = transDetails.stream().flatMap(detail -> detail.getDynamicObjectCollection("recedbillentry").stream())
                .filter(row -> entity.equals(AutoMatchServiceHelper.getRecedBillType(row.getString("e_recedbilltype"))))
                .map(row -> row.getLong("e_recedbillid")).collect(Collectors.toSet());
        if (billIds.isEmpty()) {
            return;
        }
        DynamicObject[] others = BusinessDataServiceHelper.load("bei_transdetail_cas", "id,recedbillentry",
                new QFilter("recedbillentry.e_recedbillid", "in", billIds).and("id", "not in", detailIds).toArray());
        for (DynamicObject other : others) {
            LOGGER.info("dealCancleRuleSameNameTrans detail:" + other.getLong("id"));
            // Removes every row pointing at one of the collected bills, whatever its type.
            // Example: detail B linked to bills 100 and 200, with 100 cancelled, keeps only its
            // 200 row and its status; linked to 100 alone, it is reset below.
            other.getDynamicObjectCollection("recedbillentry").removeIf(row -> billIds.contains(row.getLong("e_recedbillid")));
            // A detail left with no bill goes back to pending and loses its way, bill number and
            // reced flag.
            if (other.getDynamicObjectCollection("recedbillentry").isEmpty()) {
                other.set("receredtype", ReceredtypeEnum.Pending.getValue());
                other.set("receredway", null);
                other.set("recedbillnumber", null);
                other.set("isreced", false);
            }
        }
        // Skips the save call when no other detail was linked.
        if (others.length > 0) {
            SaveServiceHelper.save(others);
        }
    }
}
