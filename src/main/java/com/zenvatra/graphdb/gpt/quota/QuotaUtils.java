package com.zenvatra.graphdb.gpt.quota;

/**
 * Counts the tokens of each LLM answer against the quota.
 */
public final class QuotaUtils {

    private QuotaUtils() {
    }

    public static void consumeTokens(long inputTokens, long outputTokens) {
        GraphDBTokenQuotaManager.getInstance().consume(inputTokens + outputTokens);
    }
}
