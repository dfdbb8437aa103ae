package kd.bos.db;

/** Stand-in of the host platform's database route: its name only; every route reaches the one stand-in database. */
public class DBRoute {
    private final String routeKey;

    public DBRoute(String routeKey) {
        this.routeKey = routeKey;
    }

    public String getRouteKey() {
        return routeKey;
    }
}
