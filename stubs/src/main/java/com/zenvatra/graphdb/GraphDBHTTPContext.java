// Stand-in for the host server's request context: the user of the current request (admin outside one).
package com.zenvatra.graphdb;

public final class GraphDBHTTPContext {
    private static final GraphDBUser ADMIN = new GraphDBUser(GraphDBUser.ADMIN);
    private static final ThreadLocal<GraphDBUser> USER = new ThreadLocal<>();

    private GraphDBHTTPContext() {
    }

    public static GraphDBUser getAuthenticatedUser() {
        GraphDBUser user = USER.get();
        return user != null ? user : ADMIN;
    }

    public static void setAuthenticatedUser(GraphDBUser user) {
        USER.set(user);
    }

    public static void clear() {
        USER.remove();
    }
}
