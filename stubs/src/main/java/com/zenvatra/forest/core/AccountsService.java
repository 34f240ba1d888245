// Stand-in for the host server's accounts store: accounts.json in the data folder, written on every change.
package com.zenvatra.forest.core;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.json.JsonMapper;
import com.zenvatra.graphdb.Config;
import com.zenvatra.graphdb.GraphDBUser;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

@Component
public class AccountsService {
    private static final Logger logger = LoggerFactory.getLogger(AccountsService.class);
    private static final ObjectMapper MAPPER = JsonMapper.builder()
            .disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES).build();

    private final Path file;
    private final Map<String, Account> accounts = new TreeMap<>();

    /** Uses the data folder of the setting graphdb.data.dir. */
    @Autowired
    public AccountsService() {
        this(Config.getDataDir());
    }

    /** Keeps the accounts in {@code dataDir}/accounts.json; the admin account always exists. */
    public AccountsService(Path dataDir) {
        this.file = dataDir.resolve("accounts.json");
        try {
            Files.createDirectories(dataDir);
            if (Files.exists(file)) {
                for (Account account : MAPPER.readValue(file.toFile(), new TypeReference<List<Account>>() { })) {
                    accounts.put(account.getUsername(), account);
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException("Cannot read " + file, e);
        }
        createAccountIfMissing(GraphDBUser.ADMIN);
    }

    /** A copy of the account, or null when there is none. */
    public synchronized Account getAccount(String username) {
        Account account = accounts.get(username);
        return account == null ? null : account.clonePasswordless();
    }

    public synchronized Account getAccountOrThrow(String username) {
        Account account = getAccount(username);
        if (account == null) {
            throw new IllegalArgumentException("No such account: " + username);
        }
        return account;
    }

    /** Stores a copy of the account (the flag is unused). */
    public synchronized void editUserAccount(Account account, boolean b) {
        if (account == null || account.getUsername() == null) {
            throw new IllegalArgumentException("An account needs a username");
        }
        accounts.put(account.getUsername(), account.clonePasswordless());
        save();
    }

    /** Copies of all accounts, ordered by username. */
    public synchronized Collection<Account> getAll() {
        List<Account> all = new ArrayList<>();
        accounts.values().forEach(a -> all.add(a.clonePasswordless()));
        return all;
    }

    public synchronized Account createAccountIfMissing(String username) {
        if (!accounts.containsKey(username)) {
            logger.info("Creating account {}", username);
            accounts.put(username, new Account(username));
            save();
        }
        return getAccount(username);
    }

    private void save() {
        try {
            Path tmp = file.resolveSibling(file.getFileName() + ".tmp");
            MAPPER.writerWithDefaultPrettyPrinter().writeValue(tmp.toFile(), new ArrayList<>(accounts.values()));
            Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (IOException e) {
            throw new UncheckedIOException("Cannot write " + file, e);
        }
    }
}
