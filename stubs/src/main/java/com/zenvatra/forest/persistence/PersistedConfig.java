// Stand-in for the host server's persisted configuration: maps in <data>/config-<key>.json.
package com.zenvatra.forest.persistence;

import com.zenvatra.graphdb.Config;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

import java.nio.file.Path;

@Component
public class PersistedConfig extends JsonMapPersistence {
    @Autowired
    public PersistedConfig() {
        this(Config.getDataDir());
    }

    public PersistedConfig(Path dataDir) {
        super(dataDir, "config");
    }
}
