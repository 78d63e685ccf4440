/*
 * Direct entry point that marshals whatever body it is sent to JSON and publishes it to the
 * route-log Kafka topic, which RouteLogConsumeRoute consumes. Its route id is also the direct
 * endpoint name that JaegerTracerConfiguration excludes from tracing.
 */
package com.evrenia.pleiades.agent.logging;

import com.evrenia.pleiades.agent.properties.AgentBasicConfiguration;

import org.apache.camel.builder.endpoint.EndpointRouteBuilder;
import org.springframework.stereotype.Component;

@Component
public class RouteLogProduceRoute extends EndpointRouteBuilder {
    public static final String ROUTE_ID = "_produce-route_log";

    private final AgentBasicConfiguration agentConf;

    public RouteLogProduceRoute(AgentBasicConfiguration agentConf) {
        this.agentConf = agentConf;
    }

    @Override
    public void configure() throws Exception {
        from(direct(ROUTE_ID)).routeId(ROUTE_ID)
                .marshal().json()
                .to(kafka(agentConf.getRouteLogTopic()))
                .log("Produced Route Log to Kafka topic named " + agentConf.getRouteLogTopic());
    }
}
