// Stand-in for the host server's signed-in user: admin may do all, others may only read repositories.
package com.zenvatra.graphdb;

import java.util.Objects;

public class GraphDBUser {
    public static final String ADMIN = "admin";

    private final String username;

    public GraphDBUser(String username) {
        this.username = Objects.requireNonNull(username, "username");
    }

    public String getUsername() {
        return username;
    }

    public boolean isAdmin() {
        return ADMIN.equals(username);
    }

    public boolean hasRepositoryAccess(String repositoryId, GraphDBRepositoryAccessChecker.AccessType type) {
        return isAdmin() || type == GraphDBRepositoryAccessChecker.AccessType.READ_REPO;
    }

    @Override
    public String toString() {
        return username;
    }
}
