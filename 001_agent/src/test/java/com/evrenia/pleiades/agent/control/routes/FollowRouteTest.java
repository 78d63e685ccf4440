/*
 * Checks which command messages the agent follows. Four commands go to the command topic, and only
 * one must become a <routeId>.json file in the route properties directory. That one is addressed
 * to this agent's id, has type RouteProperties and has a route id that stays inside the directory.
 * The other three each differ in one way: another agent, another command type, or a route id that
 * climbs out with "../".
 */
package com.evrenia.pleiades.agent.control.routes;

import static com.evrenia.pleiades.agent.HostsSupport.awaitAssigned;
import static com.evrenia.pleiades.agent.HostsSupport.send;
import static com.evrenia.pleiades.agent.HostsSupport.uniqueId;
import static org.awaitility.Awaitility.await;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.evrenia.pleiades.agent.properties.AgentBasicConfiguration;
import com.evrenia.pleiades.common.control.configuration.AgentControlConfiguration;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;

@SpringBootTest
class FollowRouteTest {
    @Autowired
    private AgentControlConfiguration controlConf;
    @Autowired
    private AgentBasicConfiguration agentConf;

    @Test
    void writesOnlyItsOwnRoutePropertiesCommandsInsideTheDirectory() throws Exception {
        // The agent's consumers start at the topic end, so commands sent before one holds the
        // topic would be missed.
        awaitAssigned(controlConf.getCommandTopic());
        Path directory = Paths.get(agentConf.getRoutePropertiesDirectory());
        String otherAgents = uniqueId("other-agent");
        String otherType = uniqueId("other-type");
        // Resolved against the directory, this points into its parent, so a file there would mean
        // a write outside the directory.
        String outside = "../" + uniqueId("outside");
        String mine = uniqueId("followed");

        sendCommand("another-agent", "RouteProperties", otherAgents);
        sendCommand(agentConf.getAgentId(), "RouteStatus", otherType);
        sendCommand(agentConf.getAgentId(), "RouteProperties", outside);
        sendCommand(agentConf.getAgentId(), "RouteProperties", mine);

        // One partition keeps the order, so the other commands were handled once this file is there.
        await().until(() -> Files.exists(directory.resolve(mine + ".json")));
        assertFalse(Files.exists(directory.resolve(otherAgents + ".json")));
        assertFalse(Files.exists(directory.resolve(otherType + ".json")));
        assertFalse(Files.exists(directory.resolve(outside + ".json")));
        // Deletes the followed file so no route file from this test stays in the watched
        // directory.
        Files.delete(directory.resolve(mine + ".json"));
    }

    private void sendCommand(String agentId, String commandType, String routeId) throws Exception {
        // The headers carry the target agent and the command type; the body is a minimal stopped
        // route on a timer event with producer "none".
        send(controlConf.getCommandTopic(), Map.of("PleiadesAgentId", agentId, "PleiadesCommandType", commandType),
                "{\"routeId\":\"" + routeId + "\",\"status\":\"stop\",\"event\":{\"id\":\"timer\"},\"producer\":{\"id\":\"none\"}}");
    }
}
