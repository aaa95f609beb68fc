/*
 * Runs ElecReceiptImportTask over two uploaded text files of receipt records and reads its outcome
 * from the page cache, keyed by the page id the task was given. Records are key: value lines
 * separated by --- lines. The test checks that progress reaches 100 and that the result rows carry
 * parse status, pre-check status, account and message.
 */
package kd.tmc.bei.formplugin.elec;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.cache.CacheFactory;
import kd.bos.host.Store;
import kd.bos.mvc.cache.PageCache;
import kd.tmc.bei.common.bean.DealResultBean;

class ElecReceiptImportTaskTest {

    /**
     * Saves text in the temporary file cache with a timeout of 600 and returns the file descriptor
     * JSON (name, url, lastModified) that the task reads.
     */
    private static String file(String name, String text) {
        String url = CacheFactory.getCommonCacheFactory().getTempFileCache()
                .saveAsUrl(name, new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8)), 600);
        return "{'name':'" + name + "','url':'" + url + "','lastModified':1}";
    }

    @Test
    void goodReceiptPassesUnknownAccountAndDuplicateFail() {
        Store.clear();
        // Receipt 61 already exists for account 11 with detail id T2, debit 5.00, summary fee and
        // reference N2, so the second record of good.txt duplicates it.
        Store.loadJson("{'perm_userorg':[{'id':1,'user':1,'org':1}],'bd_currency':[{'id':7,'number':'CNY'}],"
                + "'bd_accountbanks':[{'id':11,'bankaccountnumber':'6222','company':1}],"
                + "'bei_elecreceipt':[{'id':61,'receiptno':'R61','currency':7,'accountbank':11,'detailid':'T2',"
                + "'debitamount':5.00,'description':'fee','bizrefno':'N2'}]}");
        // The first record's amount uses a thousands separator, 1,234.50; the second record
        // repeats receipt 61 field for field.
        String good = "ftradeType: 1\nfpayeeAccount: 6222\nfpaymentAccount: 9999\nfcurrency: CNY\nfamount: 1,234.50\n"
                + "ftradeDate: 2025-03-01\nftradeId: T1\n"
                + "---\nftradeType: 2\nfpaymentAccount: 6222\nfcurrency: CNY\nfamount: 5.00\n"
                + "ftradeDate: 2025-03-02\nftradeId: T2\nfabstract: fee\nftradeNumber: N2\n";
        // The first record has no trade date, and the second names payee account 0000, which is
        // not in bd_accountbanks.
        String unknown = "ftradeType: 1\nfpayeeAccount: 6222\nfcurrency: CNY\nfamount: 3\n---\n"
                + "ftradeType: 1\nfpayeeAccount: 0000\nfpaymentAccount: 9999\nfcurrency: CNY\nfamount: 10\nftradeDate: 2025-03-01\n";

        new ElecReceiptImportTask("receipt-import-page", "[" + file("good.txt", good) + "," + file("unknown.txt", unknown) + "]").run();

        PageCache pageCache = new PageCache("receipt-import-page");
        assertEquals("100", pageCache.get("progress"));
        List<DealResultBean> rows = JSON.parseArray(pageCache.get("resultJson"), DealResultBean.class);
        // The two files yield six rows in all; the checks below read rows 0, 1, 3 and 4.
        assertEquals(6, rows.size());
        assertEquals("S", rows.get(0).getPreStatus());
        assertEquals("6222", rows.get(0).getAccno());
        assertTrue(rows.get(0).getFileURL().endsWith("/importfile/1/good.txt"));
        assertEquals("F", rows.get(1).getPreStatus());
        // The duplicate record fails the pre-check with a message naming the existing receipt
        // number R61.
        assertTrue(rows.get(1).getPreValidate().contains("R61"), rows.get(1).getPreValidate());
        assertEquals("交易日期为空。", rows.get(3).getPreValidate());
        // Row 4 parsed (status S) but fails the pre-check (F) because account 0000 is unknown.
        assertEquals("S", rows.get(4).getStatus());
        assertEquals("F", rows.get(4).getPreStatus());
        assertTrue(rows.get(4).getPreValidate().contains("0000"), rows.get(4).getPreValidate());
    }
}
