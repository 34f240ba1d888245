// Stand-in for the host server's data management: one location of RDF4J memory-store repositories loaded from Turtle files.
package com.zenvatra.forest.core.semantic;

import com.zenvatra.graphdb.Config;
import com.zenvatra.trree.monitorRepository.MonitorRepository;
import jakarta.annotation.PreDestroy;
import org.eclipse.rdf4j.repository.Repository;
import org.eclipse.rdf4j.repository.RepositoryConnection;
import org.eclipse.rdf4j.repository.sail.SailRepository;
import org.eclipse.rdf4j.rio.RDFFormat;
import org.eclipse.rdf4j.sail.memory.MemoryStore;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;

@Component
public class SemanticDataManagement {
    /** Used when the setting graphdb.repositories is unset. */
    public static final String DEFAULT_REPOSITORIES = "starwars=stubs/data/starwars.ttl";
    private static final Logger logger = LoggerFactory.getLogger(SemanticDataManagement.class);

    private final Location location;

    /** Loads the repositories of the setting graphdb.repositories ("id=file.ttl,id2=file2.ttl"). */
    @Autowired
    public SemanticDataManagement() {
        this(loadRepositories(Config.getProperty("graphdb.repositories", DEFAULT_REPOSITORIES)));
    }

    /** Serves the given repositories, each wrapped in a MonitorRepository unless it is one already. */
    public SemanticDataManagement(Map<String, Repository> repositories) {
        Map<String, RepositoryHolder> holders = new LinkedHashMap<>();
        repositories.forEach((id, repo) -> holders.put(id, new RepositoryHolder(id,
                repo instanceof MonitorRepository ? repo : new MonitorRepository(repo))));
        this.location = new Location(holders);
    }

    public Location getCurrentLocationOrThrow() {
        return location;
    }

    /** Memory-store repositories, each loaded from its Turtle file, from "id=file.ttl,..." entries. */
    public static Map<String, Repository> loadRepositories(String setting) {
        Map<String, Repository> repositories = new LinkedHashMap<>();
        for (String entry : setting.split(",")) {
            if (entry.isBlank()) {
                continue;
            }
            int eq = entry.indexOf('=');
            if (eq <= 0) {
                throw new IllegalArgumentException("Bad graphdb.repositories entry (want id=file.ttl): " + entry);
            }
            String id = entry.substring(0, eq).trim();
            repositories.put(id, loadTurtle(Path.of(entry.substring(eq + 1).trim())));
            logger.info("Repository {} loaded from {}", id, entry.substring(eq + 1).trim());
        }
        return repositories;
    }

    /** A new memory-store repository holding the triples of the Turtle file. */
    public static Repository loadTurtle(Path file) {
        SailRepository repository = new SailRepository(new MemoryStore());
        repository.init();
        try (RepositoryConnection connection = repository.getConnection(); InputStream in = Files.newInputStream(file)) {
            connection.add(in, file.toUri().toString(), RDFFormat.TURTLE);
        } catch (IOException e) {
            repository.shutDown();
            throw new UncheckedIOException("Cannot read repository file " + file.toAbsolutePath(), e);
        }
        return repository;
    }

    @PreDestroy
    public void shutDown() {
        for (RepositoryHolder holder : location.getRepositories()) {
            holder.getRepository().shutDown();
        }
    }
}
