/*
 * Keeps the agent's dynamic Camel routes in step with the JSON route-properties files in one
 * directory. At startup a one-shot timer reads every *.json file under the directory. For each one
 * it stores the data-map rules in StoredDataMapRules, adds a PleiadesDefaultRoute and applies the
 * file's status through the control bus. After that, a file watcher handles create, modify and
 * delete events: it adds, replaces or stops the route, applies the status through the control bus,
 * and publishes a successful FollowResult to the Kafka follow topic. Both paths end in the shared
 * control-bus route, which expects a RouteProperties body.
 */
package com.evrenia.pleiades.agent.control.routes;

import com.evrenia.pleiades.agent.logging.inspection.StoredDataMapRules;
import com.evrenia.pleiades.agent.properties.AgentBasicConfiguration;
import com.evrenia.pleiades.agent.route.PleiadesDefaultRoute;
import com.evrenia.pleiades.common.control.FollowResult;
import com.evrenia.pleiades.common.control.RouteAction;
import com.evrenia.pleiades.common.control.RouteProperties;
import com.evrenia.pleiades.common.control.configuration.AgentControlConfiguration;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.camel.Exchange;
import org.apache.camel.builder.endpoint.EndpointRouteBuilder;
import org.apache.camel.component.file.watch.constants.FileEventEnum;
import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Component;

@Component
public class RoutePropertiesFileWatchRoute extends EndpointRouteBuilder {

    public static final String FILE_WATCH_ROUTE_ID = "file-watch-route-properties";
    public static final String INIT_READ_ROUTE_ID = "init-read-route-properties";
    public static final String CONTROL_BUS_ROUTE_ID = "control-bus-route-properties";
    private final AgentBasicConfiguration agentConf;
    private final AgentControlConfiguration controlConf;
    /**
     * Filled here under each route id with that file's data-map rules, both at startup and on
     * every non-delete file event.
     */
    private final StoredDataMapRules rules;

    public RoutePropertiesFileWatchRoute(AgentBasicConfiguration agentConf, AgentControlConfiguration controlConf, StoredDataMapRules rules) {
        this.agentConf = agentConf;
        this.controlConf = controlConf;
        this.rules = rules;
    }

    @Override
    public void configure() throws Exception {

        // A deleted file can no longer be unmarshalled, so the DELETE branch builds the body from
        // the file name. Every other event parses the file and records its rules. Both branches
        // then continue with configureRouteWhenFileWatched.
        from(fileWatch(agentConf.getRoutePropertiesDirectory()).antInclude("*.json"))
                .routeId(FILE_WATCH_ROUTE_ID)
                .log("File event: ${header.CamelFileEventType} occurred on file " +
                        "${header.CamelFileName} at ${header.CamelFileLastModified}")
                .choice()
                .when(header("CamelFileEventType").isEqualTo(FileEventEnum.DELETE))
                .process(this::deletedFileToBody)
                .otherwise()
                .unmarshal().json(RouteProperties.class)
                // Storing DataMap Rules in MEM
                .process(exchange -> {
                    RouteProperties routeProperties = exchange.getMessage().getBody(RouteProperties.class);
                    rules.addRule(routeProperties.getRouteId(), routeProperties.getDataMapRules());
                })
                .end()
                .process(this::configureRouteWhenFileWatched)
                .to(direct(CONTROL_BUS_ROUTE_ID))
                .process(this::followResultToBody)
                .marshal().json(true)
                .to(kafka(controlConf.getFollowTopic()))
                .log("Produced a Follow Result to Kafka topic " + controlConf.getFollowTopic());

        // repeatCount(1) fires the timer only once, so existing files are loaded one time at
        // startup. split sends each File on as its own exchange, and each one is unmarshalled,
        // registered and sent to the control bus separately.
        from(timer(INIT_READ_ROUTE_ID).repeatCount(1))
                .routeId(INIT_READ_ROUTE_ID)
                .process(this::routePropertiesFileToBody)
                .split(body())
                .unmarshal().json(RouteProperties.class)
                .process(exchange -> {
                    RouteProperties routeProperties = exchange.getMessage().getBody(RouteProperties.class);
                    rules.addRule(routeProperties.getRouteId(), routeProperties.getDataMapRules());
                })
                .process(this::addRoute)
                .to(direct(CONTROL_BUS_ROUTE_ID))
                .end();

        // toD builds the control-bus URI for each message from its body. For example, routeId
        // orders with status start targets route orders with action start.
        from(direct(CONTROL_BUS_ROUTE_ID)).routeId(CONTROL_BUS_ROUTE_ID)
                .toD(controlbus("route").routeId("${body.routeId}").action("${body.status}"))
                .log("Changed route [${body.routeId}] status to [${body.status}]");
    }

    /**
     * Builds a PleiadesDefaultRoute from the RouteProperties body and adds it to the running
     * CamelContext. Used by the startup path and by CREATE and MODIFY events.
     */
    private void addRoute(Exchange exchange) throws Exception {
        RouteProperties routeProperties = exchange.getMessage().getBody(RouteProperties.class);
        // add routes programmatically
        getContext().addRoutes(new PleiadesDefaultRoute(routeProperties, agentConf));
    }

    /**
     * MODIFY stops the running route before the new definition is added again, and DELETE only
     * stops it. The control bus step that follows still applies the body's status on top of this.
     */
    private void configureRouteWhenFileWatched(Exchange exchange) throws Exception {
        FileEventEnum eventType = exchange.getMessage().getHeader("CamelFileEventType", FileEventEnum.class);
        RouteProperties routeProperties = exchange.getMessage().getBody(RouteProperties.class);

        if (eventType == FileEventEnum.CREATE) {
            addRoute(exchange);
            log.info("Added a Route. (RouteId = {})", routeProperties.getRouteId());
        } else if (eventType == FileEventEnum.MODIFY) {
            getContext().getRouteController().stopRoute(routeProperties.getRouteId());
            addRoute(exchange);
            log.info("Modified a Route. (RouteId = {})", routeProperties.getRouteId());
        } else if (eventType == FileEventEnum.DELETE) {
            getContext().getRouteController().stopRoute(routeProperties.getRouteId());
            log.info("Removed a Route. (RouteId = {})", routeProperties.getRouteId());
        }
    }

    /**
     * A deleted file can no longer be read, so the route it named (FollowRoute writes
     * "<routeId>.json") is told to stay stopped.
     */
    private void deletedFileToBody(Exchange exchange) {
        RouteProperties routeProperties = new RouteProperties();
        // Example: CamelFileNameOnly orders.json gives routeId orders. removeEnd leaves a name
        // without the .json suffix unchanged.
        routeProperties.setRouteId(StringUtils.removeEnd(exchange.getMessage().getHeader("CamelFileNameOnly", String.class), ".json"));
        routeProperties.setStatus(RouteAction.stop);
        exchange.getMessage().setBody(routeProperties);
    }

    /**
     * Walks the whole directory tree, keeps regular files whose name ends in .json, and puts the
     * List<File> in the body for the splitter. An empty directory gives an empty list and no split
     * exchanges.
     */
    private void routePropertiesFileToBody(Exchange exchange) throws Exception {
        List<File> files = Files.walk(Paths.get(agentConf.getRoutePropertiesDirectory()))
                .filter(Files::isRegularFile)
                .filter(file -> file.getFileName().toString().endsWith(".json"))
                .map(Path::toFile)
                .collect(Collectors.toList());
        exchange.getMessage().setBody(files);
        log.info("Searched {} Route Properties files... {}", files.size(), files);
    }

    /**
     * Replaces the RouteProperties body with a FollowResult that echoes its commandId and names
     * this agent. success is always true, and this step runs only if the earlier route changes did
     * not throw. A body built for a deleted file has no commandId set by this code.
     */
    private void followResultToBody(Exchange exchange) throws Exception {
        RouteProperties routeProperties = exchange.getMessage().getBody(RouteProperties.class);
        FollowResult result = FollowResult.builder().commandId(routeProperties.getCommandId()).agentId(agentConf.getAgentId()).success(true).build();
        exchange.getMessage().setBody(result);
    }
}
