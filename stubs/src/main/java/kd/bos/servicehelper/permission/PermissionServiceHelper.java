// Stand-in for the platform's permission service. Permissions are perm_userorg records
// {user, org}: the user may work on that org's data. A user with no record has no org.
package kd.bos.servicehelper.permission;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;

public class PermissionServiceHelper {

    public static HasPermOrgResult getAllPermOrgs(long userId, String orgViewType, String appId, String entityNum, String permItemId) {
        return new HasPermOrgResult(false, permOrgs(userId));
    }

    public static List<Long> permOrgs(long userId) {
        return Store.load("perm_userorg", new QFilter("user", "=", userId).toArray()).stream()
                .map(record -> record.getLong("org")).distinct().collect(Collectors.toList());
    }
}
