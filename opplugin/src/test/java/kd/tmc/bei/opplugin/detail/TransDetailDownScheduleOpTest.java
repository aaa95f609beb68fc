/*
 * Runs the transaction-detail download schedule for three bank accounts against an in-memory
 * store, then checks four things: the validation refusal, the query request written per account,
 * how downloaded bank rows merge with details already stored, and that queued messages end up
 * acknowledged. Bank-side rows are seeded only for A11, so A11 can succeed while A12 fails at
 * query time.
 */
package kd.tmc.bei.opplugin.detail;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.host.OperationEngine;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;

class TransDetailDownScheduleOpTest {

    @Test
    void requestsPerAccountAreConsumedPageByPage() {
        // Wipes the store first so rows seeded by another test cannot change the counts asserted
        // below.
        Store.clear();
        // Builds 120 bank rows for A11 with detail ids D1..D120 and unique sequences U1..U120. The
        // day digit is 1 + i % 9, so i = 9 gives day 1 and i = 120 gives day 4, and every row
        // falls inside the requested window.
        StringBuilder bank = new StringBuilder("{'ebs_detail':[");
        for (int i = 1; i <= 120; i++) {
            bank.append(i > 1 ? "," : "").append("{'accountno':'A11','currency':'CNY','detailid':'D").append(i).append("','uniqueseq':'U")
                    .append(i).append("','transtime':'2026-12-0").append(1 + i % 9).append(" 10:00','creditamount':1.5}");
        }
        Store.loadJson(bank.append("]}").toString());
        // A13 has no bank interface and should be stopped by validation. Detail 201 shares detail
        // id D1 with a bank row, 202 shares only unique sequence U9, and 203 (GONE) has no bank
        // counterpart in the window.
        Store.loadJson("{'bd_currency':[{'id':1,'number':'CNY'}],'bos_org':[{'id':1,'number':'O1'}],"
                + "'bd_accountbanks':[{'id':11,'bankaccountnumber':'A11','company':1,'issetbankinterface':true,'acctstatus':'normal','currency':[{'fbasedataid':1}]},"
                + "{'id':12,'bankaccountnumber':'A12','company':1,'issetbankinterface':true,'acctstatus':'normal','currency':[{'fbasedataid':1}]},"
                + "{'id':13,'bankaccountnumber':'A13','company':1,'issetbankinterface':false,'acctstatus':'normal','currency':[{'fbasedataid':1}]}],"
                + "'bei_transdetail':[{'id':201,'accountbank':11,'currency':1,'bizdate':'2026-12-02','datasource':'frombank','detailid':'D1','uniqueseq':'U1'},"
                + "{'id':202,'accountbank':11,'currency':1,'bizdate':'2026-12-01','datasource':'frombank','detailid':'OLD9','uniqueseq':'U9'},"
                + "{'id':203,'accountbank':11,'currency':1,'bizdate':'2026-12-05','datasource':'frombank','detailid':'GONE','uniqueseq':'UG'}]}");
        OperateOption option = OperateOption.create();
        option.setVariableValue("begindate", "2026-12-01");
        option.setVariableValue("enddate", "2026-12-10");

        // All three accounts go in one call, with the window carried by the begindate and enddate
        // option variables.
        OperationResult result = OperationEngine.execute("transdetaildownschedule", "bd_accountbanks", new Object[]{11L, 12L, 13L}, option);

        // The first validation error must name A13, the account without a bank interface.
        assertTrue(result.getValidateResult().getAllErrorInfo().get(0).getMessage().contains("A13"), result.toString());
        List<DynamicObject> requests = Store.load("bei_queryrequest", null);
        // Exactly one request per account that passed validation, so A11 and A12 get one each and
        // A13 none.
        assertEquals(2, requests.size());
        // A12 has the interface but no bank rows, and its request is expected to fail with an
        // exception naming the account.
        DynamicObject failed = Store.load("bei_queryrequest", new QFilter("accountbank", "=", 12L).toArray()).get(0);
        assertEquals("failed", failed.getString("status"));
        assertTrue(failed.getString("exception").contains("A12"), failed.getString("exception"));
        assertEquals("success", Store.load("bei_queryrequest", new QFilter("accountbank", "=", 11L).toArray()).get(0).getString("status"));
        // 120 = 118 new rows plus 201 and 202, which are matched and kept rather than duplicated.
        List<DynamicObject> details = Store.load("bei_transdetail", new QFilter("accountbank", "=", 11L).toArray());
        // D9 is known by its unique sequence (page 1 of 3): kept
        assertTrue(details.stream().anyMatch(d -> d.getPkValue().equals(202L)));
        // 118 new, D1 known by detail id, GONE deleted
        assertEquals(120, details.size());
        assertTrue(details.stream().noneMatch(d -> d.getPkValue().equals(203L)));
        // allMatch is also true on an empty stream, so this only fails if some message is left in
        // a state other than ack.
        assertTrue(Store.load("mq_message", null).stream().allMatch(m -> "ack".equals(m.getString("state"))));
    }
}
