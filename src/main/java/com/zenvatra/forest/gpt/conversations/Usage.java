/*
 * Three token counts for one answer, held as longs and set either together through the constructor
 * or one by one through setters. The total is stored as given; nothing here computes it from the
 * other two.
 */
package com.zenvatra.forest.gpt.conversations;

/**
 * Token usage of an answer.
 */
public class Usage {
    private long completionTokens;
    private long promptTokens;
    private long totalTokens;

    /**
     * The empty constructor leaves every count at 0.
     */
    public Usage() {
    }

    /**
     * Argument order is completion, prompt, total; swapping the first two would silently mix the
     * counts up.
     */
    public Usage(long completionTokens, long promptTokens, long totalTokens) {
        this.completionTokens = completionTokens;
        this.promptTokens = promptTokens;
        this.totalTokens = totalTokens;
    }

    public long getCompletionTokens() {
        return completionTokens;
    }

    public void setCompletionTokens(long completionTokens) {
        this.completionTokens = completionTokens;
    }

    public long getPromptTokens() {
        return promptTokens;
    }

    public void setPromptTokens(long promptTokens) {
        this.promptTokens = promptTokens;
    }

    public long getTotalTokens() {
        return totalTokens;
    }

    public void setTotalTokens(long totalTokens) {
        this.totalTokens = totalTokens;
    }
}
