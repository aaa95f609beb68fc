// Stand-in for the foundation library's org helper: the user's permitted orgs from the
// permission stand-in, subordinate orgs from the bos_org records' "parent" references.
package kd.tmc.fbp.common.helper;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

public class TmcOrgDataHelper {

    public static List<Long> getAuthorizedBankOrgId(long userId, String appId, String entityNum, String permItemId) {
        return PermissionServiceHelper.permOrgs(userId);
    }

    public static boolean hasPermission(String appId, long userId, long orgId, String entityNum, String permItemId) {
        return PermissionServiceHelper.permOrgs(userId).contains(orgId);
    }

    /** The user's permitted orgs with all their subordinates (one org tree serves every view). */
    public static List<Long> getAuthorizedAndSubordinateOrgByView(long viewId, long userId, String appId, String entityNum,
                                                                  String permItemId, boolean includeSelf, boolean onlyEnable) {
        return getAllSubordinateOrgsForCache(viewId, PermissionServiceHelper.permOrgs(userId), includeSelf);
    }

    /** The given orgs with all their subordinates (one org tree serves every view). */
    public static List<Long> getAllSubordinateOrgs(long viewId, List<Long> orgIds, boolean includeSelf, boolean onlyEnable) {
        return getAllSubordinateOrgsForCache(viewId, orgIds, includeSelf);
    }

    /** The given orgs with all their subordinates. */
    public static List<Long> getAllSubordinateOrgsForCache(long viewId, List<Long> orgIds, boolean includeSelf) {
        Set<Long> orgs = new LinkedHashSet<>();
        for (Long org : orgIds) {
            orgs.addAll(subordinates(org, includeSelf));
        }
        return new ArrayList<>(orgs);
    }

    private static Set<Long> subordinates(long orgId, boolean includeSelf) {
        Set<Long> result = new LinkedHashSet<>();
        if (includeSelf) {
            result.add(orgId);
        }
        for (DynamicObject org : Store.load("bos_org", null)) {
            DynamicObject parent = org.getDynamicObject("parent");
            if (parent != null && (Long) parent.getPkValue() == orgId) {
                result.addAll(subordinates((Long) org.getPkValue(), true));
            }
        }
        return result;
    }
}
