/*
 * Checks that route logs reach the Elasticsearch route log index by two paths. In the first, a log
 * is built in code and sent through the agent's route log produce route. In the second, raw JSON
 * goes straight onto the inspection topic and must come back indexed with its data map inspection.
 * Each log carries a unique messageId, the field awaitIndexed searches on.
 */
package com.evrenia.pleiades.agent.logging;

import static com.evrenia.pleiades.agent.HostsSupport.awaitAssigned;
import static com.evrenia.pleiades.agent.HostsSupport.awaitIndexed;
import static com.evrenia.pleiades.agent.HostsSupport.send;
import static com.evrenia.pleiades.agent.HostsSupport.uniqueId;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.evrenia.pleiades.agent.logging.inspection.StoredDataMapRules;
import com.evrenia.pleiades.agent.properties.AgentBasicConfiguration;
import com.evrenia.pleiades.common.datamap.DataMapColumn;
import com.evrenia.pleiades.common.datamap.DataMapRule;
import com.fasterxml.jackson.databind.JsonNode;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.camel.ProducerTemplate;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;

@SpringBootTest
class RouteLogIndexTest {
    @Autowired
    private AgentBasicConfiguration agentConf;
    @Autowired
    private ProducerTemplate producer;
    @Autowired
    private StoredDataMapRules rules;

    @Test
    void indexesARouteLogProducedThroughTheRouteLogRoute() {
        // The agent's consumer must hold the route log topic before the log is produced, since it
        // starts reading at the end.
        awaitAssigned(agentConf.getRouteLogTopic());
        String messageId = uniqueId("produced");

        // The result enum is expected in the index as its name, "Success".
        producer.sendBody("direct:" + RouteLogProduceRoute.ROUTE_ID, RouteLog.builder()
                .messageId(messageId).routeId("indexed").agentId(agentConf.getAgentId()).count(1L).result(RoutingResult.Success).build());

        JsonNode indexed = awaitIndexed(agentConf.getElasticsearchRouteLogIndex(), messageId);
        assertEquals("indexed", indexed.path("routeId").asText());
        assertEquals("Success", indexed.path("result").asText());
    }

    @Test
    void indexesAnInspectedRouteLogWithItsResult() throws Exception {
        awaitAssigned(agentConf.getRouteLogWithInspectionTopic());
        String routeId = uniqueId("inspected");
        String messageId = uniqueId("inspected-log");
        // The rule is stored before sending so the agent can inspect the log; it copies source
        // column a to target column b unchanged.
        rules.addRule(routeId, List.of(DataMapRule.builder()
                .sourceColumns(Set.of(new DataMapColumn("a", 1)))
                .targetColumns(Set.of(new DataMapColumn("b", 1)))
                .build()));

        // Source a is "x" but target b is "y", so the copy rule expects "x" and finds "y".
        send(agentConf.getRouteLogWithInspectionTopic(), Map.of(), "{\"messageId\":\"" + messageId + "\",\"routeId\":\"" + routeId
                + "\",\"result\":\"Success\",\"datas\":{\"source\":{\"a\":\"x\"},\"target\":{\"b\":\"y\"}}}");

        JsonNode indexed = awaitIndexed(agentConf.getElasticsearchRouteLogIndex(), messageId);
        // The only target item is unmatched, and the log's overall result follows it.
        assertEquals("Unmatch", indexed.path("inspectionResult").asText());
        // path(0) on a missing array gives a missing node, so a log without inspection fails on
        // the values below rather than throwing.
        JsonNode item = indexed.path("inspection").path("targetItems").path(0);
        assertEquals("x", item.path("expectedValue").asText());
        assertEquals("Unmatch", item.path("result").asText());
    }
}
