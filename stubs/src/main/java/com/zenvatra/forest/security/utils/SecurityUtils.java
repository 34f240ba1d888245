// Stand-in for the host server's security helpers: repository access checks.
package com.zenvatra.forest.security.utils;

import com.zenvatra.graphdb.GraphDBHTTPContext;
import com.zenvatra.graphdb.GraphDBRepositoryAccessChecker;
import com.zenvatra.graphdb.GraphDBUser;
import org.springframework.security.access.AccessDeniedException;

public final class SecurityUtils {
    private SecurityUtils() {
    }

    public static void checkRepositoryAccess(String repositoryId, GraphDBRepositoryAccessChecker.AccessType type) {
        GraphDBUser user = GraphDBHTTPContext.getAuthenticatedUser();
        if (!user.hasRepositoryAccess(repositoryId, type)) {
            throw new AccessDeniedException("User " + user.getUsername() + " has no " + type
                    + " access to repository " + repositoryId);
        }
    }
}
