/*
 * A second route-log consumer. It reads the inspection topic in Kafka consumer group inspection,
 * turns each JSON message into a RouteLog, and passes it to DataMapInspector. It then turns the
 * RouteLog back into JSON and indexes it into the same Elasticsearch index the plain consumer
 * uses, through a cluster named elastic-data-mapping-inspection.
 */
package com.evrenia.pleiades.agent.logging;

import com.evrenia.pleiades.agent.logging.inspection.DataMapInspector;
import com.evrenia.pleiades.agent.logging.inspection.StoredDataMapRules;
import com.evrenia.pleiades.agent.properties.AgentBasicConfiguration;

import org.apache.camel.Exchange;
import org.apache.camel.builder.endpoint.EndpointRouteBuilder;
import org.apache.camel.builder.endpoint.dsl.ElasticsearchEndpointBuilderFactory;
import org.springframework.stereotype.Component;

@Component
public class RouteLogConsumeWithInspectionRoute extends EndpointRouteBuilder {

    public static final String ROUTE_ID = RouteLogConsumeWithInspectionRoute.class.getCanonicalName();

    private final AgentBasicConfiguration agentConf;

    private final StoredDataMapRules rules;
    private final DataMapInspector inspector;

    public RouteLogConsumeWithInspectionRoute(AgentBasicConfiguration agentConf, StoredDataMapRules rules, DataMapInspector inspector) {
        this.agentConf = agentConf;
        this.rules = rules;
        this.inspector = inspector;
    }

    @Override
    public void configure() throws Exception {
        from(kafka(agentConf.getRouteLogWithInspectionTopic()).groupId("inspection")).routeId(ROUTE_ID)
                .log("Consumed metric for dataMapping inspection from Kafka topic=${header.kafka.TOPIC}, partition=${header.kafka.PARTITION}, offset=${header.kafka.OFFSET}")
                .unmarshal().json(RouteLog.class)
                .process(this::inspect)
                .marshal().json()
                .to(elasticsearchRest("elastic-data-mapping-inspection")
                        .operation(ElasticsearchEndpointBuilderFactory.ElasticsearchOperation.Index)
                        .indexName(agentConf.getElasticsearchRouteLogIndex()))
                .log("Indexed Elasticsearch to Index named " + agentConf.getElasticsearchRouteLogIndex());
    }

    /**
     * The inspector's return value is ignored and the body stays the same RouteLog object, so the
     * following marshal step writes out whatever the inspector set on it.
     */
    private void inspect(Exchange exchange) {
        RouteLog routeLog = exchange.getMessage().getBody(RouteLog.class);
        inspector.inspect(routeLog);
    }
}
