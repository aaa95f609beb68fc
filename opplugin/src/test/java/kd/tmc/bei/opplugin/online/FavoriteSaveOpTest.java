/*
 * Saves five favorites in one "save" call and checks which of them pass validation. A name must be
 * unique per user: favorite 3 uses "payroll" under user 6 and is saved, but favorite 2 renamed to
 * "payroll" under user 5 clashes with favorite 1 and is rejected, as is a new favorite with no
 * name. Rejected records are not written, so the store ends with the three seeded rows plus the
 * new "tax" favorite, and favorite 2 keeps its stored name.
 */
package kd.tmc.bei.opplugin.online;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.host.OperationEngine;
import kd.bos.host.Store;
import kd.bos.servicehelper.BusinessDataServiceHelper;

class FavoriteSaveOpTest {

    @Test
    void favoriteNeedsANameNotYetUsedByTheUser() {
        Store.clear();
        Store.loadJson("{'bei_favorite':[{'id':1,'name':'payroll','user':5},{'id':2,'name':'rent','user':5},"
                + "{'id':3,'name':'payroll','user':6}]}");
        DynamicObject renamed = BusinessDataServiceHelper.loadSingle(2L, "bei_favorite");
        renamed.set("name", "payroll");
        DynamicObject blank = BusinessDataServiceHelper.newDynamicObject("bei_favorite");
        blank.set("user", 5L);
        DynamicObject added = BusinessDataServiceHelper.newDynamicObject("bei_favorite");
        added.set("name", "tax");
        added.set("user", 5L);
        Object[] favorites = {BusinessDataServiceHelper.loadSingle(1L, "bei_favorite"), BusinessDataServiceHelper.loadSingle(3L, "bei_favorite"),
                renamed, blank, added};
        // Favorite 1 and the renamed favorite 2 are in the same batch with the same name and user,
        // yet only favorite 2 is expected to fail.
        OperationResult result = OperationEngine.execute("save", "bei_favorite", favorites, OperateOption.create());

        // The successful keys follow input order, and the new favorite's key is read back from the
        // object after the save.
        assertEquals(List.of(1L, 3L, added.getPkValue()), result.getSuccessPkIds());
        assertEquals(4, Store.load("bei_favorite", null).size());
        // Errors follow input order: first the duplicate-name message for the renamed favorite,
        // then the empty-name message for the blank one.
        assertEquals(List.of("已存在名称为payroll的收藏。", "收藏名称不能为空。"),
                result.getValidateResult().getAllErrorInfo().stream().map(OperateErrorInfo::getMessage).collect(Collectors.toList()));
        // The rejected rename leaves the stored row unchanged.
        assertEquals("rent", BusinessDataServiceHelper.loadSingle(2L, "bei_favorite").getString("name"));
    }
}
