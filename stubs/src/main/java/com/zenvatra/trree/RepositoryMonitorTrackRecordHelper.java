// Stand-in for the host server's query monitor helper of one connection.
package com.zenvatra.trree;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.util.ArrayList;
import java.util.List;

public class RepositoryMonitorTrackRecordHelper {
    private static final Logger logger = LoggerFactory.getLogger(RepositoryMonitorTrackRecordHelper.class);

    private final RepositoryMonitorTrackRecordImpl trackRecord = new RepositoryMonitorTrackRecordImpl();
    private final List<Runnable> onClose = new ArrayList<>();

    public RepositoryMonitorTrackRecordImpl getTrackRecord() {
        return trackRecord;
    }

    /** The runnable runs when the connection closes. */
    public synchronized void registerTrackRecordQuery(Runnable onQueryEnd) {
        onClose.add(onQueryEnd);
    }

    public void closeTrackRecord(RepositoryMonitorTrackRecordImpl record) {
        record.close();
    }

    /** Called by the connection on close: runs the registered runnables once. */
    public void connectionClosed() {
        List<Runnable> toRun;
        synchronized (this) {
            toRun = new ArrayList<>(onClose);
            onClose.clear();
        }
        for (Runnable r : toRun) {
            try {
                r.run();
            } catch (RuntimeException e) {
                logger.warn("Track record close handler failed", e);
            }
        }
        trackRecord.close();
    }
}
