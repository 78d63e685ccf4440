/*
 * Binds the pleiades.jaeger.* settings, which name the service, host and port, the Kafka bootstrap
 * servers and the tracing topic, as plain strings, including the port.
 */
package com.evrenia.pleiades.agent.logging.opentracing;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.stereotype.Component;

@Getter
@Setter
@ToString
@ConfigurationProperties(prefix = "pleiades.jaeger")
@Component
public class JaegerProperties {
	private String service;
	private String host;
	private String port;
	private String kafkaBootstrapServers;
	private String kafkaTracingTopic;
}
