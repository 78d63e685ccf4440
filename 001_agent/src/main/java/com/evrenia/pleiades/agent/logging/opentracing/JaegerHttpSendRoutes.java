/*
 * Camel route that reads raw byte messages from the Kafka topic "trace-1" and passes each message
 * body to the send method of the "jaegerHttpSender" bean.
 */
package com.evrenia.pleiades.agent.logging.opentracing;

import org.apache.camel.builder.endpoint.EndpointRouteBuilder;
import org.apache.kafka.common.serialization.ByteArrayDeserializer;
import org.springframework.stereotype.Component;

@Component
public class JaegerHttpSendRoutes extends EndpointRouteBuilder {
	private static final String ROUTE_ID = "jaeger-tracing";
	
	@Override
	public void configure() throws Exception {
		from(kafka("trace-1")
				.valueDeserializer(ByteArrayDeserializer.class.getCanonicalName()))
		.routeId(ROUTE_ID)
		.bean("jaegerHttpSender", "send");
	}
}
