/*
 * Runs claim notification on four transaction details and checks which of them pass and the
 * refusal messages.
 */
package kd.tmc.bei.opplugin.detail;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.host.OperationEngine;
import kd.bos.host.Store;

class NoticeClaimOpTest {

    @Test
    void onlyUnenteredReceiptsWithoutNoticePass() {
        Store.clear();
        // P1 is a debit, E2 is entered, N3 already has notice CN3, and R4's notice number is a
        // single space.
        Store.loadJson("{'bei_transdetail_cas':[{'id':1,'billno':'P1','debitamount':50.00,'receredtype':'1'},"
                + "{'id':2,'billno':'E2','creditamount':60.00,'receredtype':'3'},"
                + "{'id':3,'billno':'N3','creditamount':70.00,'receredtype':'1','claimnoticebillno':'CN3'},"
                + "{'id':4,'billno':'R4','creditamount':80.00,'receredtype':'1','claimnoticebillno':' '}]}");

        OperationResult result = OperationEngine.execute("noticeclaim", "bei_transdetail_cas", new Object[]{1L, 2L, 3L, 4L}, OperateOption.create());

        assertFalse(result.isSuccess());
        // Only R4 passes, so a notice number that is only a space counts as none.
        assertEquals(List.of(4L), result.getSuccessPkIds());
        // Refusals follow input order, one for each failing detail.
        assertEquals(List.of("交易明细编号：P1不是收款交易明细，不能通知认领。", "交易明细编号：E2已入账，不能通知认领。",
                        "交易明细编号：N3已发起认领通知，不能重复通知认领。"),
                result.getValidateResult().getAllErrorInfo().stream().map(OperateErrorInfo::getMessage).collect(Collectors.toList()));
    }
}
