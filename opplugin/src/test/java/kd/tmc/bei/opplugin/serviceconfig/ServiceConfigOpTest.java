/*
 * Tests two operations on bank service configurations. The store pairs each configured address
 * with an ebs_service entry that says whether it is reachable; the address of configuration 3 has
 * no entry. "savewithoutvalidator" writes new and changed configurations with no checks, even one
 * with no address. "testconnect" returns a success message for a reachable address, and a failure
 * message giving the cause and the address for a refused or unknown one.
 */
package kd.tmc.bei.opplugin.serviceconfig;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.host.OperationEngine;
import kd.bos.host.Store;
import kd.bos.servicehelper.BusinessDataServiceHelper;

class ServiceConfigOpTest {

    @BeforeEach
    void load() {
        Store.clear();
        Store.loadJson("{'ebs_service':[{'url':'https://eb.example/api','reachable':true},{'url':'https://eb2.example/api','reachable':false}],"
                + "'bei_serviceconfig':[{'id':1,'url':'https://eb.example/api'},{'id':2,'url':'https://eb2.example/api'},{'id':3,'url':'https://none.example'}]}");
    }

    /**
     * The varargs take either entity objects or primary keys; the tests below use both.
     */
    private OperationResult run(String operation, Object... configs) {
        return OperationEngine.execute(operation, "bei_serviceconfig", configs, OperateOption.create());
    }

    @Test
    void saveWithoutValidatorSavesEvenAnEmptyAddress() {
        DynamicObject config = BusinessDataServiceHelper.newDynamicObject("bei_serviceconfig");
        DynamicObject changed = BusinessDataServiceHelper.loadSingle(1L, "bei_serviceconfig");
        changed.set("url", "https://eb3.example/api");
        // Passes a new configuration with no address together with an edited existing one.
        OperationResult result = run("savewithoutvalidator", config, changed);

        assertTrue(result.isSuccess(), result.toString());
        // The address that was never set reads back as an empty string.
        assertEquals("", BusinessDataServiceHelper.loadSingle(config.getPkValue(), "bei_serviceconfig").getString("url"));
        assertEquals("https://eb3.example/api", BusinessDataServiceHelper.loadSingle(1L, "bei_serviceconfig").getString("url"));
    }

    @Test
    void testConnectReportsSuccessOrTheFailure() {
        // Connection is tested for each configuration id passed.
        OperationResult good = run("testconnect", 1L);
        assertTrue(good.isSuccess(), good.toString());
        assertEquals("连接成功。", good.getMessage());

        // The address of configuration 2 is listed but not reachable, which gives a refused
        // connection; the address of configuration 3 is not listed at all, which gives an unknown
        // host.
        OperationResult refused = run("testconnect", 2L);
        assertFalse(refused.isSuccess());
        assertEquals("连接失败：connection refused: https://eb2.example/api", refused.getAllErrorInfo().get(0).getMessage());
        assertEquals("连接失败：unknown host: https://none.example", run("testconnect", 3L).getAllErrorInfo().get(0).getMessage());
    }
}
