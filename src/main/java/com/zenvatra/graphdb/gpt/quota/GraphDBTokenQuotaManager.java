package com.zenvatra.graphdb.gpt.quota;

import com.zenvatra.graphdb.Config;

import java.util.concurrent.atomic.AtomicLong;

import org.springframework.http.HttpStatus;
import org.springframework.web.server.ResponseStatusException;

/**
 * Keeps the LLM tokens this server has used against the quota set by graphdb.llm.tokenQuota. With
 * no quota set there is no limit.
 */
public class GraphDBTokenQuotaManager {
    public static final String TOKEN_QUOTA_PROPERTY = "graphdb.llm.tokenQuota";
    private static final GraphDBTokenQuotaManager INSTANCE = new GraphDBTokenQuotaManager();

    private final AtomicLong usedTokens = new AtomicLong();

    public static GraphDBTokenQuotaManager getInstance() {
        return INSTANCE;
    }

    /**
     * @throws ResponseStatusException with 429 when the quota is used up
     */
    public void validateQuotaOrThrow() {
        String quota = Config.getProperty(TOKEN_QUOTA_PROPERTY);
        if (quota != null && usedTokens.get() >= Long.parseLong(quota)) {
            throw new ResponseStatusException(HttpStatus.TOO_MANY_REQUESTS,
                    "The LLM token quota of " + quota + " tokens is used up.");
        }
    }

    void consume(long tokens) {
        usedTokens.addAndGet(tokens);
    }

    public long getUsedTokens() {
        return usedTokens.get();
    }
}
