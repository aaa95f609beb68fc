/*
 * Finds the bank organizations a user may use with a form and permission item, through
 * TmcOrgDataHelper under app id bei. It then reads their id, name and number from bos_org. It also
 * extracts id lists and looks up an organization's base currency from its cash-management
 * initialization.
 */
package kd.tmc.bei.common.helper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.helper.TmcOrgDataHelper;

/**
 * 资金组织辅助类：用户有权限的资金组织、组织本位币
 */
public class OrgHelper {

    private static final String APP_ID = "bei";

    /**
     * The bank orgs the user may use the form with (id, name, number per org).
     */
    public static DynamicObjectCollection getAuthorizedBankOrg(long userId, String formId, String permItem) {
        List<Long> orgIds = getAuthorizedBankOrgId(userId, formId, permItem);
        return QueryServiceHelper.query("bos_org", "id,name,number", new QFilter[]{new QFilter("id", "in", orgIds)});
    }

    public static List<Long> getAuthorizedBankOrgId(long userId, String formId, String permItem) {
        return TmcOrgDataHelper.getAuthorizedBankOrgId(userId, APP_ID, formId, permItem);
    }

    /**
     * Keeps the collection's order, and the list is sized up front to the collection size.
     */
    public static List<Long> getIdList(DynamicObjectCollection orgs) {
        List<Long> idList = new ArrayList<>(orgs.size());
        for (DynamicObject org : orgs) {
            idList.add(org.getLong("id"));
        }
        return idList;
    }

    /**
     * 组织本位币：组织现金管理初始化的本位币，未初始化时为null
     */
    public static DynamicObject getBaseCurrency(Long orgId) {
        // Reads only the currency reference from the organization's cash-management
        // initialization.
        DynamicObject init = QueryServiceHelper.queryOne("cas_cashmgtinit", "currency", new QFilter[]{new QFilter("org", "=", orgId)});
        // A currency id of 0 means no currency is set, so null is returned instead of loading a
        // currency with id 0.
        if (init == null || init.getLong("currency") == 0L) {
            return null;
        }
        // The currency comes from the cache rather than a fresh database read.
        return BusinessDataServiceHelper.loadSingleFromCache(init.getLong("currency"), "bd_currency");
    }
}
