/*
 * Drives the bei_balancebatchadd form for bank account 11 over a date range. It checks that the
 * form builds one balance row per day and pre-fills a day that already has a balance, marking it
 * for overwrite. It also checks that an empty save is refused and that save or cancel hands a
 * result back to the caller. Each test reloads the Store with one company, currency and account,
 * and an existing balance of 80.00 on the middle day of the range.
 */
package kd.tmc.bei.formplugin.balance;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.host.Store;
import kd.bos.host.View;
import kd.bos.orm.query.QFilter;

class BalanceBatchAddDetailTest {

    @BeforeEach
    void load() {
        Store.clear();
        // The account lists currency 7 as its only currency, and balance 501 exists only for the
        // second day of the three-day range used below.
        Store.loadJson("{'bos_org':[{'id':1,'number':'C1'}],'bd_currency':[{'id':7,'number':'CNY','name':'人民币'}],"
                + "'bd_accountbanks':[{'id':11,'number':'A11','bankaccountnumber':'6222','company':1,"
                + "'bank':{'id':21,'name':'Bank A'},'currency':[{'fbasedataid':7}]}],"
                + "'bei_bankbalance':[{'id':501,'accountbank':11,'company':1,'currency':7,'bizdate':'2025-03-02','amount':80.00}]}");
    }

    /**
     * Opens the form with the account as a JSON array of base-data references and the range bounds
     * as date strings in custom parameters.
     */
    private View open(String start, String end) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("bei_balancebatchadd");
        parameter.setCustomParam("accountbank", JSONArray.parseArray("[{'fbasedataid':{'id':11}}]"));
        parameter.setCustomParam("startdate", start);
        parameter.setCustomParam("enddate", end);
        return View.open(parameter);
    }

    @Test
    void rowsPerDayExistingPrefilledSavedAfterYes() {
        View view = open("2025-03-01", "2025-03-03");
        AbstractFormDataModel model = (AbstractFormDataModel) view.getModel();
        DynamicObjectCollection rows = model.getEntryEntity("entryentity");
        // A three-day inclusive range gives three rows; row 1 is the day of balance 501, so it
        // carries the stored 80 and isoverride 1.
        assertEquals(3, rows.size());
        assertEquals(1, rows.get(1).getInt("isoverride"));
        assertEquals(0, new BigDecimal("80").compareTo(rows.get(1).getBigDecimal("amount")));

        model.setValue("amount", new BigDecimal("100"), 0);
        // Setting the amount on row 0 is copied into valibalance of the same row.
        assertEquals(new BigDecimal("100"), rows.get(0).getBigDecimal("valibalance"));
        model.setValue("amount", new BigDecimal("90"), 1);

        // Saving with row 1 flagged as an overwrite asks for confirmation naming account number
        // A11, and answering Yes completes the save.
        view.invokeOperation("save");
        assertTrue(view.confirmMessages.get(0).contains("A11"), view.confirmMessages.toString());
        view.answerConfirm(MessageBoxResult.Yes);

        assertEquals(Collections.singletonMap("isSuccess", true), view.returnedData);
        assertTrue(view.closed);
        List<DynamicObject> balances = Store.load("bei_bankbalance", new QFilter("accountbank", "=", 11L).toArray());
        // Two new balances are added and 501 is updated in place to 90, so the account ends with
        // three balances, not four.
        assertEquals(3, balances.size());
        assertEquals(0, new BigDecimal("90").compareTo(Store.loadOne("bei_bankbalance", 501L).getBigDecimal("amount")));
    }

    @Test
    void emptySaveRefusedAndCancelReturnsCancel() {
        // A start after the end yields no rows, so save returns null and only a tip notice is
        // shown.
        View view = open("2025-03-03", "2025-03-01");
        assertNull(view.invokeOperation("save"));
        assertTrue(view.notifications.get(0).startsWith("tip: 余额明细信息为空"), view.notifications.toString());

        view.invokeOperation("cancel");
        // Cancel hands back a map with cancel set to true and closes the form.
        assertEquals(Collections.singletonMap("cancel", true), view.returnedData);
        assertTrue(view.closed);
    }
}
