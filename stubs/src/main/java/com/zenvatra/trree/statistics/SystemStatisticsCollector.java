// Stand-in for the host server's usage statistics: TTYG call and conversation counts.
package com.zenvatra.trree.statistics;

import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;

public final class SystemStatisticsCollector {
    private static final SystemStatisticsCollector INSTANCE = new SystemStatisticsCollector();

    private final AtomicLong ttygCalls = new AtomicLong();
    private volatile Consumer<AtomicLong> ttygConversationsUpdater;

    private SystemStatisticsCollector() {
    }

    public static SystemStatisticsCollector getInstance() {
        return INSTANCE;
    }

    public void incrementTtygCalls() {
        ttygCalls.incrementAndGet();
    }

    public long getTtygCalls() {
        return ttygCalls.get();
    }

    public void setTtygConversationsUpdater(Consumer<AtomicLong> updater) {
        this.ttygConversationsUpdater = updater;
    }

    /** Runs the updater on a fresh counter; 0 when there is no updater. */
    public long getTtygConversations() {
        Consumer<AtomicLong> updater = ttygConversationsUpdater;
        AtomicLong count = new AtomicLong();
        if (updater != null) {
            updater.accept(count);
        }
        return count.get();
    }
}
