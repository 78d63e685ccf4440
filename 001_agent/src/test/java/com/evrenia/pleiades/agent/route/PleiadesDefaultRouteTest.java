/*
 * Builds agent routes the way the agent builds them, by writing route properties JSON files to the
 * watched directory, then checks what those routes do. Processes run in order, and their output
 * reaches a Kafka producer. A process template adds one route per uniqueId. A RUN-SQL producer
 * triggers the sql-query route. Every routed message is logged as Success or Failed. Each test
 * records the files it writes, and the AfterEach step deletes them.
 */
package com.evrenia.pleiades.agent.route;

import static com.evrenia.pleiades.agent.HostsSupport.consumerAtEnd;
import static com.evrenia.pleiades.agent.HostsSupport.poll;
import static com.evrenia.pleiades.agent.HostsSupport.uniqueId;
import static org.awaitility.Awaitility.await;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.evrenia.pleiades.agent.properties.AgentBasicConfiguration;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.apache.camel.CamelContext;
import org.apache.camel.ServiceStatus;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.boot.test.system.OutputCaptureExtension;

/**
 * Agent routes made the way the agent makes them: from properties files in the watched directory.
 */
@SpringBootTest
@ExtendWith(OutputCaptureExtension.class)
class PleiadesDefaultRouteTest {
    /**
     * MERGE takes a uniqueId; HTTP_CLIENT takes a uniqueId and a URL and names its output
     * out-http.
     */
    private static final String MERGE = "{\"id\":\"employ24-merge\",\"uniqueId\":\"%s\",\"parameters\":{\"outputPrefix\":\"out-\"}}";
    private static final String HTTP_CLIENT = "{\"id\":\"http-client\",\"uniqueId\":\"%s\",\"parameters\":{\"url\":\"%s\",\"outputName\":\"out-http\"}}";

    @Autowired
    private AgentBasicConfiguration agentConf;
    @Autowired
    private CamelContext camelContext;
    /**
     * JUnit creates a new instance for each test, so this list holds only the current test's
     * files.
     */
    private final List<Path> files = new ArrayList<>();

    @AfterEach
    void deleteRouteFiles() throws Exception {
        for (Path file : files) {
            // Files.delete throws if the file is already gone, which fails the test.
            Files.delete(file);
        }
    }

    @Test
    void runsItsProcessesInOrderThenHandsTheResultToItsProducer() throws Exception {
        String routeId = uniqueId("merged");
        // The consumer sits at the end of this route's own output topic before the route exists,
        // so any record on it is this route's.
        try (var produced = consumerAtEnd(routeId + "-out")) {
            // http-client runs first and calls the test HTTP endpoint; merge then gathers the
            // values whose names start with out- into one map, which the Kafka producer writes to
            // "<routeId>-out".
            writeRoute(routeId, "[" + HTTP_CLIENT.formatted(routeId, "localhost:8100/employ24/svc1") + "," + MERGE.formatted(routeId) + "]",
                    "{\"id\":\"KAFKA-PRODUCER\",\"parameters\":{\"topic\":\"" + routeId + "-out\"}}");

            // The expected value is a Java Map's toString: key out-http, value the same JSON body
            // the HTTP test endpoint returns.
            assertEquals("{out-http={\"name\":\"홍 길동\"}}", poll(produced, value -> true));
        }
    }

    @Test
    void makesOneRoutePerUniqueIdOfATemplate() throws Exception {
        String first = uniqueId("merge-first");
        String second = uniqueId("merge-second");
        writeRoute(first, "[" + MERGE.formatted(first) + "]", "{\"id\":\"none\"}");
        writeRoute(second, "[" + MERGE.formatted(second) + "]", "{\"id\":\"none\"}");

        // Each file starts its own route plus one for its merge process, named
        // employ24-merge-<uniqueId>, so two files give four routes.
        for (String routeId : List.of(first, second, "employ24-merge-" + first, "employ24-merge-" + second)) {
            await().until(() -> camelContext.getRouteController().getRouteStatus(routeId) == ServiceStatus.Started);
        }
    }

    @Test
    void runSqlProducerCallsTheSqlQueryRoute(CapturedOutput output) throws Exception {
        // No processes and a RUN-SQL producer; the route fires on its timer and the sql-query
        // route prints its "executed" line.
        writeRoute(uniqueId("sql"), "[]", "{\"id\":\"RUN-SQL\"}");

        await().until(() -> output.getOut().contains("sql-query executed"));
    }

    @Test
    void logsEachRoutedMessageAsSuccessOrFailedWithTheFailingProcess() throws Exception {
        String succeeding = uniqueId("logged-success");
        String failing = uniqueId("logged-failure");
        // Two consumers at the same offset, because poll throws away non-matching records and one
        // consumer would lose the other route's log.
        try (var successLogs = consumerAtEnd(agentConf.getRouteLogTopic());
             var failureLogs = consumerAtEnd(agentConf.getRouteLogTopic())) {
            writeRoute(succeeding, "[" + MERGE.formatted(succeeding) + "]", "{\"id\":\"none\"}");
            // Nothing is expected to listen on port 1 of localhost, so the http-client call fails
            // with a refused connection.
            writeRoute(failing, "[" + HTTP_CLIENT.formatted(failing, "localhost:1/refused") + "]", "{\"id\":\"none\"}");

            JsonNode success = new ObjectMapper().readTree(poll(successLogs, value -> value.contains(succeeding)));
            assertEquals("Success", success.path("result").asText());
            assertEquals(agentConf.getAgentId(), success.path("agentId").asText());

            JsonNode failure = new ObjectMapper().readTree(poll(failureLogs, value -> value.contains(failing)));
            assertEquals("Failed", failure.path("result").asText());
            // The failing process is named by its template id, a dash, then its uniqueId.
            assertEquals("http-client-" + failing, failure.path("errorProcessId").asText());
            assertTrue(failure.path("failedMessage").asText().contains("Connection refused"));
        }
    }

    private void writeRoute(String routeId, String processes, String producer) throws Exception {
        Path file = Paths.get(agentConf.getRoutePropertiesDirectory(), routeId + ".json");
        // Every route written here starts at once on a timer event; the file name and routeId are
        // the same id.
        Files.writeString(file, "{\"routeId\":\"" + routeId + "\",\"status\":\"start\",\"event\":{\"id\":\"timer\"},"
                + "\"processes\":" + processes + ",\"producer\":" + producer + "}");
        files.add(file);
    }
}
