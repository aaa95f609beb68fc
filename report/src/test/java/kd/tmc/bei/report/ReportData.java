/*
 * Fixture helpers for the daily balance report tests: load resets the Store and request context
 * and seeds orgs, permissions, cash init, currencies, an exchange rate, banks, accounts and
 * balances, while open, rows, pickable and picked turn a form and its results into plain values
 * the tests can assert on. Each test calls load first and may then change the Store or context
 * before open, as the default-org test does.
 */
package kd.tmc.bei.report;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.field.BasedataEdit;
import kd.bos.host.Store;
import kd.bos.host.View;

/** Two orgs (Sub under Group), three accounts, CNY and USD (1 USD = 7 CNY), balances. */
final class ReportData {

    static void load() {
        // Clearing first keeps rows an earlier test loaded out of this test's data.
        Store.clear();
        // User 1 matches the perm_userorg rows below, and org 100 is the default filter_org the
        // first test expects.
        RequestContext.get().setCurrUserId(1L);
        RequestContext.get().setOrgId(100L);
        // Account 12 is in USD (currency 2) and converts at rate 7.0, so its 10.00 on 2024-01-02
        // becomes the 70 the first test expects; adding account 13's 50 gives Sub's 120, and
        // Group's own 100 brings the total to 220. Account 13 has only a 2024-01-01 balance, yet
        // the tests expect it to appear on 2024-01-02.
        Store.loadJson("{'bos_org':[{'id':100,'number':'A','name':'Group','fisbankroll':true},"
                + "{'id':200,'number':'B','name':'Sub','parent':100}],"
                + "'perm_userorg':[{'user':1,'org':100},{'user':1,'org':200}],"
                + "'cas_cashmgtinit':[{'org':100,'isfinishinit':true,'currency':1},{'org':200,'isfinishinit':true,'currency':2}],"
                + "'bd_currency':[{'id':1,'name':'CNY'},{'id':2,'name':'USD'}],"
                + "'bd_exrate':[{'fromcurrency':2,'tocurrency':1,'rate':7.0,'effectdate':'2024-01-01'}],"
                + "'bd_finorginfo':[{'id':500,'name':'Bank X'},{'id':600,'name':'Bank Y'}],"
                + "'bd_accountbanks':[{'id':11,'org':100,'company':100,'bank':500,'bankaccountnumber':'A-1'},"
                + "{'id':12,'org':200,'company':200,'bank':500,'bankaccountnumber':'B-1'},"
                + "{'id':13,'org':200,'company':200,'bank':600,'bankaccountnumber':'B-2'}],"
                + "'bei_bankbalance':["
                + "{'company':100,'accountbank':11,'bank':500,'currency':1,'bizdate':'2024-01-02','amount':100.00,'valibalance':100.00,'lstbalance':90.00},"
                + "{'company':200,'accountbank':12,'bank':500,'currency':2,'bizdate':'2024-01-01','amount':8.00,'valibalance':8.00,'lstbalance':5.00},"
                + "{'company':200,'accountbank':12,'bank':500,'currency':2,'bizdate':'2024-01-02','amount':10.00,'valibalance':10.00},"
                + "{'company':200,'accountbank':13,'bank':600,'currency':1,'bizdate':'2024-01-01','amount':50.00,'valibalance':50.00,'lstbalance':40.00}]}");
    }

    static View open(String formId) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(formId);
        return View.open(parameter);
    }

    /** Each row as its fields' values joined by spaces (numbers without trailing zeros). */
    static List<String> rows(DataSet ds, String... fields) {
        List<String> rows = new ArrayList<>();
        for (Row row : ds) {
            List<String> values = new ArrayList<>();
            for (String field : fields) {
                Object value = row.get(field);
                // Stripping turns 100.00 into 100 to match the expected strings, and toPlainString
                // keeps 220.00 as "220" rather than 2.2E+2. Null values print as "null".
                values.add(value instanceof BigDecimal ? ((BigDecimal) value).stripTrailingZeros().toPlainString() : String.valueOf(value));
            }
            rows.add(String.join(" ", values));
        }
        return rows;
    }

    /** The ids of the accounts that the view's account picker lets through. */
    static List<Object> pickable(View view) {
        BasedataEdit picker = view.getControl("filter_bankaccountnumber");
        // The picker's own list filter is run straight against bd_accountbanks, so with org 100
        // current only account 11, whose org is 100, passes.
        return Store.load("bd_accountbanks", picker.openPicker().getListFilterParameter().getFilter().toArray())
                .stream().map(DynamicObject::getPkValue).collect(Collectors.toList());
    }

    /** The ids picked in a multi-basedata field of the view's model. */
    static List<Object> picked(View view, String field) {
        List<Object> ids = new ArrayList<>();
        Object value = view.getModel().getValue(field);
        // Each entry holds its basedata under fbasedataid, whose primary key is the picked id; a
        // value that is not a List, such as null, gives an empty list.
        if (value instanceof List) {
            ((List<?>) value).forEach(row -> ids.add(((DynamicObject) row).getDynamicObject("fbasedataid").getPkValue()));
        }
        return ids;
    }

    private ReportData() {
    }
}
