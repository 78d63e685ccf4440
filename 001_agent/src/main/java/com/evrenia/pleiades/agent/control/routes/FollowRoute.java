/*
 * Takes control commands from the Kafka command topic and, for RouteProperties commands addressed
 * to this agent, saves the JSON body in the route-properties directory as <routeId>.json. The
 * first route drops any message whose PleiadesAgentId header differs from the configured agent id,
 * then passes only RouteProperties commands to a direct endpoint. The second route reads routeId
 * from the body with JsonPath, checks that the file name stays inside the directory, and writes
 * the file. RoutePropertiesFileWatchRoute watches the same directory for *.json files and reacts
 * to the write.
 */
package com.evrenia.pleiades.agent.control.routes;

import com.evrenia.pleiades.agent.properties.AgentBasicConfiguration;
import com.evrenia.pleiades.common.control.CommandType;
import com.evrenia.pleiades.common.control.configuration.AgentControlConfiguration;

import java.nio.file.Path;
import java.nio.file.Paths;

import org.apache.camel.Exchange;
import org.apache.camel.builder.endpoint.EndpointRouteBuilder;
import org.springframework.stereotype.Component;

@Component
public class FollowRoute extends EndpointRouteBuilder {

    public static final String ROUTE_ID = "command-route";
    private final AgentControlConfiguration controlConf;
    private final AgentBasicConfiguration agentConf;

    public FollowRoute(AgentControlConfiguration controlConf, AgentBasicConfiguration agentConf) {
        this.controlConf = controlConf;
        this.agentConf = agentConf;
    }

    /**
     * stop() inside the first filter ends the exchange for another agent's command, so the
     * RouteProperties filter only sees commands for this agent.
     */
    @Override
    public void configure() throws Exception {

        // 1. Consume Follow via Kafka
        from(kafka(controlConf.getCommandTopic())).routeId("follow-kafka-consumer")
                .log("Consumed Route Command from Kafka topic " + controlConf.getCommandTopic()
                        + "\nHeaders:\nPleiadesAgentId=${headers.PleiadesAgentId}"
                        + "\nPleiadesCommandType=${headers.PleiadesCommandType}\n"
                        + "Body:\n${body}")
                // 2. Drop commands addressed to other agents
                .filter(header("PleiadesAgentId").isNotEqualTo(agentConf.getAgentId()))
                .log("The command is not my command.")
                .stop()
                .end()
                // 3. Filter a RouteProperties Command Type
                .filter(header("PleiadesCommandType").isEqualTo(CommandType.RouteProperties.name()))
                // 4. Forward MSG to processor "follow-route-properties"
                .to(direct("follow-route-properties"))
                .end();

        // 1. Consume Follow via direct
        from(direct("follow-route-properties")).routeId("follow-route-properties")
                // 2. Set Header from JsonPath
                .setHeader("routeId")
                .jsonpath("$.routeId")
                .process(this::checkRoutePropertiesFileName)
                // 3. Dynamically write a Route Property to specific directory
                .toD(file(agentConf.getRoutePropertiesDirectory()).fileName("${header.routeId}.json"));
    }

    /**
     * Rejects a routeId that would put the file outside the route-properties directory. Example:
     * with base /data/props and routeId ../etc/x, normalizing gives /data/etc/x.json, which does
     * not start with base, so IllegalArgumentException fails the exchange before the file write. A
     * missing header returns without any check.
     */
    private void checkRoutePropertiesFileName(Exchange exchange) {
        String routeId = exchange.getMessage().getHeader("routeId", String.class);
        if (routeId == null) {
            return;
        }
        // Both paths are absolute and normalized, so startsWith compares whole path elements after
        // any .. has been resolved.
        Path base = Paths.get(agentConf.getRoutePropertiesDirectory()).toAbsolutePath().normalize();
        Path target = base.resolve(routeId + ".json").normalize();
        // A target equal to base is refused as well, since it would name the directory itself
        // rather than a file in it.
        if (!target.startsWith(base) || target.equals(base)) {
            throw new IllegalArgumentException("Invalid routeId for Route Properties file: " + routeId);
        }
    }

}
