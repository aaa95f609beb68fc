/*
 * Tests file import of statements and receipts through the fileimport operation, and the save
 * check for receipt query schemes. A statement file is a JSON array uploaded to the attachment
 * file service and referenced by the fileurl of a bei_elecstatementimport record. Errors are
 * reported per statement, numbered by position in the file.
 */
package kd.tmc.bei.opplugin.elec;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.host.OperationEngine;
import kd.bos.host.Store;
import kd.bos.servicehelper.BusinessDataServiceHelper;

class ElecImportOpTest {

    @BeforeEach
    void load() {
        Store.clear();
        Store.loadJson("{'bd_currency':[{'id':1,'number':'CNY'}],"
                + "'bd_accountbanks':[{'id':11,'bankaccountnumber':'A11','acctname':'N11','openorg':7,'company':8},{'id':12,'bankaccountnumber':'A12'}],"
                + "'bei_elecstatement':[{'id':401,'accountbank':11,'currency':1,'period':'2026-11-30','datasource':'frombank'}]}");
    }

    /**
     * Keys refused by validation, in order.
     */
    private List<Object> refused(OperationResult result) {
        return result.getValidateResult().getAllErrorInfo().stream().map(i -> i.getPkValue()).collect(Collectors.toList());
    }

    @Test
    void statementFileImportChecksAccountCurrencyAndDuplicates() {
        // Statement 1 (A11 with one entry) and statement 2 (A12) are valid. Statement 3 names an
        // unknown account, 4 an unknown currency, and 5 repeats statement 1 from the same file.
        String json = "[{'bankaccountnumber':'A11','currency':'CNY','period':'2026-11-30','entryentity':[{'e_bizdate':'2026-11-03','e_amount':100.00}]},"
                + "{'bankaccountnumber':'A12','currency':'CNY','period':'2026-11-30'},"
                + "{'bankaccountnumber':'A99','currency':'CNY','period':'2026-11-30'},"
                + "{'bankaccountnumber':'A12','currency':'EUR','period':'2026-11-30'},"
                + "{'bankaccountnumber':'A11','currency':'CNY','period':'2026-11-30'}]";
        FileServiceFactory.getAttachmentFileService().upload(new FileItem("s.json", "elec/s.json",
                new ByteArrayInputStream(json.getBytes(StandardCharsets.UTF_8))));
        Store.loadJson("{'bei_elecstatementimport':[{'id':501,'filename':'s.json','fileurl':'elec/s.json'}]}");

        OperationResult result = OperationEngine.execute("fileimport", "bei_elecstatementimport", new Object[]{501L}, null);

        List<String> errors = result.getAllErrorInfo().stream().map(i -> i.getMessage()).collect(Collectors.toList());
        // Messages name statements 3, 4 and 5 by their position in file s.json; statement 5 counts
        // as a duplicate of statement 1.
        assertEquals(List.of("文件s.json第3张对账单：银行账号：A99不存在。", "文件s.json第4张对账单：币别：EUR不存在。",
                "文件s.json第5张对账单：校验不通过，存在重复数据。"), errors);
        // Flattens each stored statement to account:source:status:account name:entry
        // count:company. The imported A11 statement takes name N11 and company 7 from open org 7,
        // while A12 has neither.
        List<String> statements = Store.load("bei_elecstatement", null).stream().map(s -> s.getString("accountbank.bankaccountnumber") + ":"
                + s.getString("datasource") + ":" + s.getString("billstatus") + ":" + s.getString("accountbankname") + ":"
                + s.getDynamicObjectCollection("entryentity").size() + ":" + s.getLong("accountcompany")).collect(Collectors.toList());
        // the bank's statement of the same period is no duplicate
        assertEquals(List.of("A11:frombank:::0:0", "A11:import:C:N11:1:7", "A12:import:C::0:0"), statements);
    }

    @Test
    void receiptFileImportRefusesMissingFilesAndUnreadableTypes() {
        // Four receipt files: a pdf, an upper-case PNG, a txt, and a pdf record with no fileurl.
        Store.loadJson("{'bei_elecreceiptimport':[{'id':601,'filename':'a.pdf','fileurl':'u'},{'id':602,'filename':'b.PNG','fileurl':'u'},"
                + "{'id':603,'filename':'c.txt','fileurl':'u'},{'id':604,'filename':'d.pdf'}]}");

        OperationResult result = OperationEngine.execute("fileimport", "bei_elecreceiptimport", new Object[]{601L, 602L, 603L, 604L}, null);

        // The txt is refused for its type and the record without fileurl for its missing file. The
        // upper-case PNG is accepted, so the extension check ignores case.
        assertEquals(List.of(603L, 604L), refused(result));
        assertEquals(List.of(601L, 602L), result.getSuccessPkIds());
    }

    @Test
    void querySchemeNeedsANameNewToItsUser() {
        // Existing scheme month belongs to user 1.
        Store.loadJson("{'bei_receiptqueryscheme':[{'id':701,'name':'month','user':1}]}");
        // New schemes 702 to 705: month for user 2, week for user 1, month again for user 1, and a
        // blank name for user 1.
        String[] values = {"month", "week", "month", " "};
        DynamicObject[] schemes = new DynamicObject[values.length];
        for (int i = 0; i < values.length; i++) {
            schemes[i] = BusinessDataServiceHelper.newDynamicObject("bei_receiptqueryscheme");
            schemes[i].set("id", 702L + i);
            schemes[i].set("name", values[i]);
            schemes[i].set("user", i == 0 ? 2L : 1L);
        }

        OperationResult result = OperationEngine.execute("save", "bei_receiptqueryscheme", schemes, null);

        // 704 repeats user 1's month and 705 has only a blank name; the same name under another
        // user (702) passes.
        assertEquals(List.of(704L, 705L), refused(result));
        // Sorted so the check does not depend on store order.
        assertEquals(List.of("month:1", "month:2", "week:1"), Store.load("bei_receiptqueryscheme", null).stream()
                .map(s -> s.getString("name") + ":" + s.getLong("user")).sorted().collect(Collectors.toList()));
        // saving the scheme again under its own name passes
        assertTrue(OperationEngine.execute("save", "bei_receiptqueryscheme", new Object[]{701L}, null).isSuccess());
    }
}
