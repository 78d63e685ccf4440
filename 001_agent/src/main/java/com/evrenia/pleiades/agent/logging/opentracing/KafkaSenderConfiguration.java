/*
 * Jaeger sender configuration that gives the tracer a KafkaSender built from the stored bootstrap
 * servers and topic.
 */
package com.evrenia.pleiades.agent.logging.opentracing;

import io.jaegertracing.Configuration;
import io.jaegertracing.spi.Sender;

import org.apache.thrift.transport.TTransportException;

public class KafkaSenderConfiguration extends Configuration.SenderConfiguration {
	private final String bootstrapServers;
	private final String tracingTopic;
	
	public KafkaSenderConfiguration(String bootstrapServers, String tracingTopic) {
		this.bootstrapServers = bootstrapServers;
		this.tracingTopic = tracingTopic;
	}
	@Override
	public Sender getSender() {
		// A new KafkaSender is created on each call; if its constructor throws
		// TTransportException, the stack trace is printed and null is returned.
		try {
			return new KafkaSender(this.bootstrapServers, this.tracingTopic);
		} catch (TTransportException e) {
			e.printStackTrace();
		}
		return null;
	}
}
