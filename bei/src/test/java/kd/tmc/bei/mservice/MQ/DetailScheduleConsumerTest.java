/*
 * Checks that a detail-schedule message for a query request not created today is discarded. The
 * request stays "nostart", no transaction detail is saved, and the stored message ends in state
 * "discard". All data lives in the in-memory Store seeded from JSON.
 */
package kd.tmc.bei.mservice.MQ;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;
import kd.bos.mq.MessagePublisher;
import kd.tmc.fbp.common.util.DateUtils;

class DetailScheduleConsumerTest {

    @Test
    void requestNotCreatedTodayIsDiscarded() {
        // Clearing first means the final mq_message read sees only this test's message.
        Store.clear();
        Store.loadJson("{'bd_currency':[{'id':1,'number':'CNY'}],'bd_accountbanks':[{'id':11,'bankaccountnumber':'A11'}],"
                + "'ebs_detail':[{'accountno':'A11','currency':'CNY','detailid':'D1','transtime':'2026-12-01 10:00'}],"
                + "'bei_queryrequest':[{'id':301,'status':'nostart','accountbank':11,'currency':1}]}");
        DynamicObject request = Store.loadOne("bei_queryrequest", 301L);
        // getLastDay with offset 1 moves createtime off today, which is the condition under test.
        request.set("createtime", DateUtils.getLastDay(new Date(), 1));
        Store.save(new DynamicObject[]{request});
        Map<String, Object> message = new HashMap<>();
        message.put("requestid", 301L);
        message.put("begindate", DateUtils.stringToDate("2026-12-01", "yyyy-MM-dd"));
        message.put("enddate", DateUtils.stringToDate("2026-12-01", "yyyy-MM-dd"));
        message.put("accountbank", Store.loadOne("bd_accountbanks", 11L));
        message.put("currency", Store.loadOne("bd_currency", 1L));

        new MessagePublisher("bei_detailschedule").publish(message);

        // These assertions run straight after publish, so they rely on the message being handled
        // before publish returns.
        assertEquals("nostart", Store.loadOne("bei_queryrequest", 301L).getString("status"));
        // A matching ebs_detail row exists for A11 and CNY, so an empty result shows the discard
        // rather than missing source data.
        assertTrue(Store.load("bei_transdetail", null).isEmpty());
        assertEquals("discard", Store.load("mq_message", null).get(0).getString("state"));
    }
}
