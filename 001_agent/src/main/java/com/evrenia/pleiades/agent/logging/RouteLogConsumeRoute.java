/*
 * Reads route-log messages from the route-log Kafka topic and logs each one's Kafka topic,
 * partition, offset and raw body. It then indexes the body into the configured Elasticsearch index
 * through the elasticsearch-rest component, using the cluster name test_cluster.
 */
package com.evrenia.pleiades.agent.logging;

import com.evrenia.pleiades.agent.properties.AgentBasicConfiguration;

import org.apache.camel.builder.endpoint.EndpointRouteBuilder;
import org.apache.camel.builder.endpoint.dsl.ElasticsearchEndpointBuilderFactory;
import org.springframework.stereotype.Component;

@Component
public class RouteLogConsumeRoute extends EndpointRouteBuilder {
    public static final String ROUTE_ID = RouteLogConsumeRoute.class.getCanonicalName();

    private final AgentBasicConfiguration agentConf;

    public RouteLogConsumeRoute(AgentBasicConfiguration agentConf) {
        this.agentConf = agentConf;
    }

    @Override
    public void configure() throws Exception {
        from(kafka(agentConf.getRouteLogTopic())).routeId(ROUTE_ID)
                .log("Consumed metric from Kafka topic=${header.kafka.TOPIC}, partition=${header.kafka.PARTITION}, offset=${header.kafka.OFFSET}")
                .log("${body}")
                .to(elasticsearchRest("test_cluster")
                        .operation(ElasticsearchEndpointBuilderFactory.ElasticsearchOperation.Index)
                        .indexName(agentConf.getElasticsearchRouteLogIndex()))
                .log("Indexed Elasticsearch to Index named " + agentConf.getElasticsearchRouteLogIndex());
    }

}
