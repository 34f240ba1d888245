package com.zenvatra.forest.gpt.ttyg;

import com.google.common.hash.Hashing;

import java.nio.charset.StandardCharsets;

import org.eclipse.rdf4j.model.Statement;
import org.eclipse.rdf4j.repository.RepositoryConnection;
import org.eclipse.rdf4j.repository.RepositoryResult;

/**
 * RDF helpers.
 */
public final class RDFUtil {

    private RDFUtil() {
    }

    /**
     * A fingerprint of the repository's data: the number of statements and an order-independent sum
     * of their hashes, so adding, removing or replacing any statement changes it.
     */
    public static String getRepositoryFingerprint(RepositoryConnection connection) {
        long count = 0;
        long sum = 0;
        try (RepositoryResult<Statement> statements = connection.getStatements(null, null, null, false)) {
            for (Statement statement : statements) {
                count++;
                sum += Hashing.murmur3_128().hashString(statement.toString(), StandardCharsets.UTF_8).asLong();
            }
        }
        return count + "-" + Long.toHexString(sum);
    }
}
