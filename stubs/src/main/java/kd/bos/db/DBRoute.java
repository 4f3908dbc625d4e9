package kd.bos.db;

/**
 * Stand-in for the host's kd.bos.db.DBRoute: which of the current account's databases a statement
 * goes to. Each account here has one business database, so every route leads to it.
 */
public class DBRoute {
    private final String routeKey;

    private DBRoute(String routeKey) {
        this.routeKey = routeKey;
    }

    public static DBRoute of(String routeKey) {
        return new DBRoute(routeKey);
    }

    public String getRouteKey() {
        return routeKey;
    }
}
