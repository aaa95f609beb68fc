// Stand-in for the platform's delete service: removes records from the in-memory store.
package kd.bos.servicehelper.operation;

import java.util.stream.Collectors;

import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;

public class DeleteServiceHelper {

    public static int delete(String entityName, QFilter[] filters) {
        return Store.delete(entityName, Store.load(entityName, filters).stream().map(o -> o.getPkValue()).collect(Collectors.toList()));
    }
}
