// Stand-in for the host server's configuration access: Java system properties.
package com.zenvatra.graphdb;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;

public final class Config {
    private Config() {
    }

    public static String getProperty(String name) {
        return System.getProperty(name);
    }

    public static String getProperty(String name, String defaultValue) {
        return System.getProperty(name, defaultValue);
    }

    /** The data folder (setting graphdb.data.dir, default "data"), created if missing. */
    public static Path getDataDir() {
        Path dir = Path.of(getProperty("graphdb.data.dir", "data")).toAbsolutePath().normalize();
        try {
            return Files.createDirectories(dir);
        } catch (IOException e) {
            throw new UncheckedIOException("Cannot create data folder " + dir, e);
        }
    }
}
