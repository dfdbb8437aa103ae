package kd.bos.db;

/** Stand-in of the host platform's database route: its name only; every route reaches the one stand-in database. */
public class DBRoute {

    public DBRoute(String routeKey) {
    }
}
