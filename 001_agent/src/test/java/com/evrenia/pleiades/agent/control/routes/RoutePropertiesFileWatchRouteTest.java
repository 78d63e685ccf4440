/*
 * Drives routes through the watched route properties directory. Writing a file adds its route in
 * the file's status and stores its data map rules. Rewriting the file changes the route's status
 * and event. Deleting it stops the route while the rules stay stored. Each handled file is
 * reported on the follow topic with the agent id, a success flag and the file's commandId. The
 * second test expects a file already present under a subdirectory at startup to run its route.
 */
package com.evrenia.pleiades.agent.control.routes;

import static com.evrenia.pleiades.agent.HostsSupport.consumerAtEnd;
import static com.evrenia.pleiades.agent.HostsSupport.poll;
import static com.evrenia.pleiades.agent.HostsSupport.uniqueId;
import static org.awaitility.Awaitility.await;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.evrenia.pleiades.agent.logging.inspection.StoredDataMapRules;
import com.evrenia.pleiades.agent.properties.AgentBasicConfiguration;
import com.evrenia.pleiades.common.control.configuration.AgentControlConfiguration;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.apache.camel.CamelContext;
import org.apache.camel.ServiceStatus;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;

@SpringBootTest
class RoutePropertiesFileWatchRouteTest {
    @Autowired
    private AgentControlConfiguration controlConf;
    @Autowired
    private AgentBasicConfiguration agentConf;
    @Autowired
    private CamelContext camelContext;
    @Autowired
    private StoredDataMapRules rules;

    @Test
    void createModifyAndDeleteOfAFileApplyToItsRoute() throws Exception {
        String routeId = uniqueId("watched");
        Path file = Paths.get(agentConf.getRoutePropertiesDirectory(), routeId + ".json");

        // The consumer is placed at the topic end before the file is written, so only results from
        // this point on can match.
        try (var followResults = consumerAtEnd(controlConf.getFollowTopic())) {
            Files.writeString(file, routeProperties(routeId, "stop", "timer"));
            // The file's commandId is "<routeId>-command", and that string is what picks this
            // result out of others on the topic.
            JsonNode followResult = new ObjectMapper().readTree(poll(followResults, value -> value.contains(routeId + "-command")));

            assertEquals(agentConf.getAgentId(), followResult.path("agentId").asText());
            assertTrue(followResult.path("success").asBoolean());
        }
        // The file said stop, so the route exists but does not run.
        assertEquals(ServiceStatus.Stopped, status(routeId));
        assertNotNull(rules.getRules(routeId));

        // Changing the event from timer to CDC must rebuild the endpoint, and period=100 in the
        // URI shows the new one is in use.
        Files.writeString(file, routeProperties(routeId, "start", "CDC"));
        await().until(() -> status(routeId) == ServiceStatus.Started);
        assertTrue(camelContext.getRoute(routeId).getEndpoint().getEndpointUri().contains("period=100"));

        Files.delete(file);
        // After deletion the route still has a status, so it is stopped, not removed.
        await().until(() -> status(routeId) == ServiceStatus.Stopped);
        assertNotNull(rules.getRules(routeId));
    }

    @Test
    void loadsTheFilesPresentAtStartFromSubdirectoriesToo() {
        // This test writes no file; a file for loaded-at-start must already sit in a subdirectory
        // of the watched directory when the context starts.
        await().until(() -> status("loaded-at-start") == ServiceStatus.Started);
        assertNotNull(rules.getRules("loaded-at-start"));
    }

    private ServiceStatus status(String routeId) {
        return camelContext.getRouteController().getRouteStatus(routeId);
    }

    private static String routeProperties(String routeId, String status, String eventId) {
        // %1$s fills both routeId and the commandId "<routeId>-command"; the single rule maps
        // source column a to target column b.
        return """
                {"routeId":"%1$s","status":"%2$s","commandId":"%1$s-command","event":{"id":"%3$s"},"producer":{"id":"none"},
                 "dataMapRules":[{"sourceColumns":[{"name":"a","index":1}],"targetColumns":[{"name":"b","index":1}]}]}
                """.formatted(routeId, status, eventId);
    }
}
