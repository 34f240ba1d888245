// Stand-in for the host server's persisted conversations: maps in <data>/conversations-<key>.json.
package com.zenvatra.forest.persistence;

import com.zenvatra.graphdb.Config;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

import java.nio.file.Path;

@Component
public class ConversationsPersistedConfig extends JsonMapPersistence {
    @Autowired
    public ConversationsPersistedConfig() {
        this(Config.getDataDir());
    }

    public ConversationsPersistedConfig(Path dataDir) {
        super(dataDir, "conversations");
    }
}
