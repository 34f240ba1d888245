// Stand-in for the host server's start: a Spring Boot application loading the module with these stand-ins.
package com.zenvatra.graphdb.server;

import com.zenvatra.graphdb.Config;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;

import java.util.Map;

/**
 * Port: {@code -Dserver.port=7200} (the default). Data folder: {@code -Dgraphdb.data.dir} (default "data").
 * Repositories: {@code -Dgraphdb.repositories=id=file.ttl,...} (default starwars=stubs/data/starwars.ttl).
 */
@SpringBootApplication(scanBasePackages = "com.zenvatra")
public class GraphDBServer {
    public static void main(String[] args) {
        Config.getDataDir();
        SpringApplication application = new SpringApplication(GraphDBServer.class);
        application.setDefaultProperties(Map.of("server.port", "7200"));
        application.run(args);
    }
}
