// Stand-in for the host server's repository access checker: only the access types.
package com.zenvatra.graphdb;

public final class GraphDBRepositoryAccessChecker {
    private GraphDBRepositoryAccessChecker() {
    }

    public enum AccessType {
        READ_REPO,
        MAINTAIN_REPO
    }
}
