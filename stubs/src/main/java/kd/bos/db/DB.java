// Stand-in for the platform's database access: ids from the in-memory store's counter.
package kd.bos.db;

import kd.bos.host.Store;

public class DB {

    public static long genLongId(String tableName) {
        return Store.nextId();
    }

    public static long genGlobalLongId() {
        return Store.nextId();
    }
}
