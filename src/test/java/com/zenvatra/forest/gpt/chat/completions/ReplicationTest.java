/*
 * Builds replication nodes straight from the services, without Spring. Each node has its own
 * temporary folder, AccountsService, location, repository data and GptCompletionsChat. Nodes are
 * joined by setting a GraphDBReplicationCluster on the current location: a leader forwards updates
 * to the listed follower locations, and the tests check that agent and chat changes made on the
 * leader can be read on the follower. A leader with no followers, or a node that is not a leader,
 * makes writes throw IllegalStateException and leaves earlier values in place. The last test feeds
 * serialized agent and conversation updates straight into a follower's update processor. The LLM
 * url and key are set as system properties once for the whole class.
 */
package com.zenvatra.forest.gpt.chat.completions;

import com.zenvatra.forest.core.Account;
import com.zenvatra.forest.core.AccountsService;
import com.zenvatra.forest.core.semantic.SemanticDataManagement;
import com.zenvatra.forest.core.semantic.SemanticLocationManagement;
import com.zenvatra.forest.gpt.AgentSystemUpdate;
import com.zenvatra.forest.gpt.ConversationSystemUpdate;
import com.zenvatra.forest.gpt.chat.completions.persistence.ConversationPersisted;
import com.zenvatra.forest.gpt.model.AssistantsInstructions;
import com.zenvatra.forest.gpt.model.AssistantsRequest;
import com.zenvatra.forest.gpt.ttyg.AgentConfig;
import com.zenvatra.forest.gpt.ttyg.AgentConfigMapper;
import com.zenvatra.forest.gpt.ttyg.tools.SPARQLQueryTool;
import com.zenvatra.forest.gpt.ttyg.transitional.ToolList;
import com.zenvatra.forest.mcp.server.management.service.McpManagementService;
import com.zenvatra.forest.persistence.ConversationsPersistedConfig;
import com.zenvatra.forest.persistence.PersistedConfig;
import com.zenvatra.llm.LlmStandIn;
import com.zenvatra.raft.GraphDBReplicationCluster;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Replication of agents and chats between two nodes in this JVM, each with its own data folder,
 * through the real services and the in-process cluster.
 */
class ReplicationTest {
    static LlmStandIn llm;

    /**
     * One node: its stores, its location and the completions backend over them.
     */
    record Node(GptCompletionsChat chat, SemanticDataManagement data, SemanticLocationManagement location,
                AccountsService accounts) {

        /**
         * Each node gets a new temporary folder, so nodes share no persisted agents, chats or
         * accounts. Each node also loads its own copy of the starwars repository.
         */
        static Node start() throws Exception {
            Path dir = Files.createTempDirectory("node");
            AccountsService accounts = new AccountsService(dir);
            SemanticLocationManagement location = new SemanticLocationManagement(accounts);
            SemanticDataManagement data = new SemanticDataManagement(
                    SemanticDataManagement.loadRepositories("starwars=stubs/data/starwars.ttl"));
            // Agents and conversations are both persisted under the node's folder.
            return new Node(new GptCompletionsChat(new PersistedConfig(dir), new ConversationsPersistedConfig(dir), data,
                    location, new McpManagementService()), data, location, accounts);
        }

        void cluster(boolean leader, List<SemanticLocationManagement> followers) {
            // The cluster is attached to the location currently selected in this node's data. The
            // leader flag and the follower list decide whether writes are allowed and which
            // locations receive updates.
            data.getCurrentLocationOrThrow().setReplicationCluster(new GraphDBReplicationCluster(leader, followers));
        }
    }

    @BeforeAll
    static void startLlm() {
        llm = LlmStandIn.start(0);
        // Set before any Node is built in the tests and cleared in stopLlm, so other test classes
        // do not inherit them.
        System.setProperty("graphdb.llm.url", llm.getUrl());
        System.setProperty("graphdb.llm.key", "k");
    }

    @AfterAll
    static void stopLlm() {
        System.clearProperty("graphdb.llm.url");
        System.clearProperty("graphdb.llm.key");
        llm.stop();
    }

    /**
     * A null id builds a create request, and a set id builds an edit of that agent. The user
     * instruction "User" is what the follower check expects to read back.
     */
    static AssistantsRequest agentRequest(String id, String name) {
        AssistantsRequest request = new AssistantsRequest();
        request.setId(id);
        request.setName(name);
        request.setModel("test-model");
        request.setRepositoryId("starwars");
        request.setInstructions(new AssistantsInstructions("Base", "User"));
        ToolList tools = new ToolList();
        tools.add(new SPARQLQueryTool());
        request.setAssistantExtractionMethods(tools);
        return request;
    }

    static Node[] leaderAndFollower() throws Exception {
        Node leader = Node.start();
        Node follower = Node.start();
        // Only the leader lists the follower. The follower is a non-leader with no followers of
        // its own.
        leader.cluster(true, List.of(follower.location()));
        follower.cluster(false, List.of());
        return new Node[]{leader, follower};
    }

    @Test
    void agentChangesReachTheFollower() throws Exception {
        Node[] nodes = leaderAndFollower();
        String id = nodes[0].chat().createAgent(agentRequest(null, "Replicated")).getId();
        assertEquals("Replicated", nodes[1].chat().getAgentConfig(id).getName());
        assertEquals("User", nodes[1].chat().getAgentConfig(id).getUserInstruction());
        // The follower's in-memory assistants map must also hold the agent, not only its stored
        // config.
        assertTrue(nodes[1].chat().agentService.assistants.containsKey(id));

        nodes[0].chat().editAgent(agentRequest(id, "Edited"));
        assertEquals("Edited", nodes[1].chat().getAgentConfig(id).getName());

        nodes[0].chat().deleteAgent(id);
        // After deletion, reading the agent on the follower throws IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> nodes[1].chat().getAgentConfig(id));
    }

    @Test
    void chatChangesReachTheFollower() throws Exception {
        Node[] nodes = leaderAndFollower();
        String agent = nodes[0].chat().createAgent(agentRequest(null, "Chat agent")).getId();
        String id = nodes[0].chat().createConversation().getConversationId();
        // A new conversation is named New chat until renamed.
        assertEquals("New chat", nodes[1].chat().getConversation(id).getName());
        nodes[0].chat().renameConversation(id, "Renamed chat");
        assertEquals("Renamed chat", nodes[1].chat().getConversation(id).getName());
        nodes[0].chat().chat(id, "replicated question", agent, null);
        // On the follower, the question is expected as the second stored message.
        assertEquals("replicated question", nodes[1].chat().getConversation(id).getMessages().get(1).getMessage());

        // The follower's admin account is given the chat plus an unrelated id. Deleting the chat
        // on the leader must remove just that id from the follower's account.
        Account account = nodes[1].accounts().getAccountOrThrow("admin").clonePasswordless();
        account.setGptThreads(new HashSet<>(Set.of(id, "other")));
        nodes[1].accounts().editUserAccount(account, false);
        nodes[0].chat().deleteConversation(id);
        assertThrows(IllegalArgumentException.class, () -> nodes[1].chat().getConversation(id));
        assertEquals(Set.of("other"), nodes[1].accounts().getAccount("admin").getGptThreads());
    }

    @Test
    void failedReplicationRollsBack() throws Exception {
        Node leader = Node.start();
        // A leader with no followers fails to replicate; the create throws and the agent is not
        // kept locally.
        leader.cluster(true, List.of());
        assertThrows(IllegalStateException.class, () -> leader.chat().createAgent(agentRequest(null, "Lost")));
        assertTrue(leader.chat().getAllAgents().isEmpty());
        assertThrows(IllegalStateException.class, () -> leader.chat().createConversation());

        // A node that is not a leader refuses writes.
        leader.cluster(false, List.of());
        assertThrows(IllegalStateException.class, () -> leader.chat().createAgent(agentRequest(null, "Refused")));

        // With no cluster, writes are purely local, which creates an agent and a chat to test the
        // later failures against.
        leader.data().getCurrentLocationOrThrow().setReplicationCluster(null);
        String agent = leader.chat().createAgent(agentRequest(null, "Kept")).getId();
        String chat = leader.chat().createConversation().getConversationId();
        // From here every edit, delete and rename throws, and each following read shows the value
        // from before the failed call.
        leader.cluster(true, List.of());
        assertThrows(IllegalStateException.class, () -> leader.chat().editAgent(agentRequest(agent, "Changed")));
        assertEquals("Kept", leader.chat().getAgentConfig(agent).getName());
        assertThrows(IllegalStateException.class, () -> leader.chat().deleteAgent(agent));
        assertEquals("Kept", leader.chat().getAgentConfig(agent).getName());
        assertThrows(IllegalStateException.class, () -> leader.chat().renameConversation(chat, "Changed"));
        assertEquals("New chat", leader.chat().getConversation(chat).getName());
        assertThrows(IllegalStateException.class, () -> leader.chat().deleteConversation(chat));
        assertEquals("New chat", leader.chat().getConversation(chat).getName());
    }

    @Test
    void updateLayoutsAreReadBackInOrder() throws Exception {
        Node follower = Node.start();
        // The name and user instruction contain non-ASCII characters, so the checks below also
        // test that text survives the byte encoding unchanged.
        AgentConfig config = AgentConfigMapper.baseConfig("agent-1", "Ågent ☃", "model-x", null, null, 7);
        config.setRepositoryId("starwars");
        config.setFingerprint("fp-1");
        config.setUserInstruction("Sé brief");
        LLMUpdateProcessorImpl processor = (LLMUpdateProcessorImpl) follower.location().getLLMProcessor();
        AgentSystemUpdate update = new AgentSystemUpdate(config, "instructions");
        // Type and bytes are handed to the processor as a follower would receive them from the
        // leader, and the follower's chat then reads the agent back.
        processor.processUpdate(update.getType(), update.getBytes());
        AgentConfig read = follower.chat().getAgentConfig("agent-1");
        assertEquals(List.of("Ågent ☃", "model-x", "Sé brief"), List.of(read.getName(), read.getModel(), read.getUserInstruction()));
        // Unset temperature and topP come back as null rather than as zero.
        assertNull(read.getTemperature());
        assertNull(read.getTopP());
        assertEquals(7, read.getContextSize());

        // A second update for the same id overwrites the first, now with both optional values
        // present.
        config.setTemperature(0.2);
        config.setTopP(0.9);
        update = new AgentSystemUpdate(config, "instructions");
        processor.processUpdate(update.getType(), update.getBytes());
        read = follower.chat().getAgentConfig("agent-1");
        assertEquals(0.2, read.getTemperature());
        assertEquals(0.9, read.getTopP());

        ConversationSystemUpdate conversationUpdate =
                new ConversationSystemUpdate(new ConversationPersisted("thread_gdb_1", "Çhat ☃", 42, "admin"));
        processor.processUpdate(conversationUpdate.getType(), conversationUpdate.getBytes());
        assertEquals("Çhat ☃", follower.chat().getConversation("thread_gdb_1").getName());
        assertEquals(42, follower.chat().getConversation("thread_gdb_1").getTimestamp());
    }
}
