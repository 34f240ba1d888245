// Stand-in for the host server's location management: holds the LLM update processor and the accounts.
package com.zenvatra.forest.core.semantic;

import com.zenvatra.forest.core.AccountsService;
import com.zenvatra.raft.update.SystemUpdateProcessor;
import org.springframework.stereotype.Component;

@Component
public class SemanticLocationManagement {
    private final AccountsService accountsService;
    private volatile SystemUpdateProcessor llmProcessor;

    public SemanticLocationManagement(AccountsService accountsService) {
        this.accountsService = accountsService;
    }

    public void setLLMProcessor(SystemUpdateProcessor processor) {
        this.llmProcessor = processor;
    }

    public SystemUpdateProcessor getLLMProcessor() {
        return llmProcessor;
    }

    public AccountsService getAccountsService() {
        return accountsService;
    }
}
