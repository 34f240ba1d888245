// Stand-in for the host server's user account: only the name and the user's chat (GPT) thread ids.
package com.zenvatra.forest.core;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.HashSet;
import java.util.Set;

@JsonIgnoreProperties(ignoreUnknown = true)
public class Account {
    private String username;
    private Set<String> gptThreads;

    public Account() {
    }

    public Account(String username) {
        this.username = username;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public Set<String> getGptThreads() {
        return gptThreads;
    }

    public void setGptThreads(Set<String> gptThreads) {
        this.gptThreads = gptThreads;
    }

    /** A copy; its gptThreads is a new mutable set (null stays null). */
    public Account clonePasswordless() {
        Account copy = new Account(username);
        copy.gptThreads = gptThreads == null ? null : new HashSet<>(gptThreads);
        return copy;
    }
}
