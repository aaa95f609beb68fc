// Stand-in for the platform's database route: the key of the database a statement goes to. The
// in-memory store is one database, so the route only names it.
package kd.bos.db;

public class DBRoute {

    private final String routeKey;

    public DBRoute(String routeKey) {
        this.routeKey = routeKey;
    }
}
