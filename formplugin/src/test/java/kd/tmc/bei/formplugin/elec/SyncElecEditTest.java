/*
 * Opens the bei_syncelec dialog as a child of an open bei_elecreceipt list and checks its account
 * picker, its default dates and the sync action. Only accounts of the user's company with a bank
 * interface are offered. Account 11, which has a receipt function entry with a far-future
 * predicted date, is reported by number when synced. Chosen account ids come back to the parent as
 * accId, and a dialog whose only account is reported returns nothing.
 */
package kd.tmc.bei.formplugin.elec;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.field.BasedataEdit;
import kd.bos.host.Store;
import kd.bos.host.View;
import kd.tmc.fbp.common.util.DateUtils;

class SyncElecEditTest {

    private View parent;

    @BeforeEach
    void load() {
        Store.clear();
        Store.loadJson("{'perm_userorg':[{'id':1,'user':1,'org':1}],"
                + "'bd_accountbanks':[{'id':11,'bankaccountnumber':'6222','company':1,'issetbankinterface':'1','acctstatus':'normal',"
                + "'bankfuncentry':[{'bankfunc':'receipt','predictdate':'2099-01-01'}]},"
                + "{'id':12,'bankaccountnumber':'6333','company':1,'issetbankinterface':'1','acctstatus':'normal'},"
                + "{'id':13,'company':1,'issetbankinterface':'0','acctstatus':'normal'},{'id':14,'company':2,'issetbankinterface':'1'}]}");
        // The dialog is opened under this list so that notices and returned data can be checked on
        // the parent.
        FormShowParameter list = new FormShowParameter();
        list.setFormId("bei_elecreceipt");
        parent = View.open(list);
    }

    /**
     * Passes the dates as strings and the account as an id string or null, all as custom
     * parameters.
     */
    private View open(String start, String end, String account) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("bei_syncelec");
        parameter.setCustomParam("startdate", start);
        parameter.setCustomParam("enddate", end);
        parameter.setCustomParam("accountbank", account);
        return View.open(parameter, parent);
    }

    private String day(String field, View view) {
        return DateUtils.formatString((Date) view.getModel().getValue(field), "yyyy-MM-dd");
    }

    @Test
    void pickerDefaultsAndBlockedAccountReportedToParent() {
        View view = open("2025-03-01", "2025-03-03", "12");
        // Applies the picker's own list filter to the Store to see which accounts it offers: 13
        // has no bank interface and 14 belongs to company 2, so only 11 and 12 remain.
        List<DynamicObject> pickable = Store.load("bd_accountbanks",
                view.<BasedataEdit>getControl("accountbank").openPicker().getListFilterParameter().getFilter().toArray());
        assertEquals(Arrays.asList(11L, 12L), pickable.stream().map(DynamicObject::getPkValue).collect(Collectors.toList()));
        assertEquals("2025-03-01", day("startdate", view));
        assertEquals("2025-03-03", day("enddate", view));

        // Picks both accounts although only 12 came in as the parameter.
        view.getModel().setValue("accountbank", new Object[]{11L, 12L});
        view.invokeOperation("sync");

        // With two accounts chosen, the warning about 6222 goes to the parent, and both ids still
        // come back as accId.
        assertTrue(parent.notifications.get(0).contains("6222"), parent.notifications.toString());
        assertEquals(Arrays.asList(11L, 12L), ((Map<?, ?>) view.returnedData).get("accId"));
        assertTrue(view.closed);
    }

    @Test
    void wrongDatesAndAllBlockedAccountsRefused() {
        // An end before the start is refused with a message on the dialog itself.
        View view = open("2025-03-03", "2025-03-01", "11");
        view.invokeOperation("sync");
        assertTrue(view.notifications.get(0).contains("结束日期需要大于开始日期"), view.notifications.toString());

        view = open("2025-03-01", "2025-03-03", "11");
        view.invokeOperation("sync");
        // The sole chosen account is 6222, which is reported on the dialog, and nothing is
        // returned.
        assertTrue(view.notifications.get(0).contains("6222"), view.notifications.toString());
        assertNull(view.returnedData);

        // With no account the dialog still closes and returns an empty accId list.
        view = open("2025-03-01", "2025-03-03", null);
        view.invokeOperation("sync");
        assertEquals(List.of(), ((Map<?, ?>) view.returnedData).get("accId"));
        assertTrue(view.closed);
    }
}
