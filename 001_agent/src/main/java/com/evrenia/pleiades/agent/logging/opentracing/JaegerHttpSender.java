/*
 * Turns the Thrift-encoded span batches that the Kafka tracing path carries back into Jaeger
 * batches and posts their process and spans over HTTP to the collector's /api/traces endpoint,
 * which is built from the configured host and port.
 */
package com.evrenia.pleiades.agent.logging.opentracing;

import io.jaegertracing.internal.exceptions.SenderException;
import io.jaegertracing.thrift.internal.senders.HttpSender;
import io.jaegertracing.thriftjava.Batch;

import org.apache.thrift.TDeserializer;
import org.apache.thrift.TException;
import org.springframework.stereotype.Component;

/**
 * Posts the span batches that KafkaSender put on the tracing topic to the Jaeger collector.
 */
@Component
public class JaegerHttpSender {
	private final HttpSender sender;

	public JaegerHttpSender(JaegerProperties properties) throws TException {
		this.sender = new HttpSender.Builder(
				"http://" + properties.getHost() + ":" + properties.getPort() + "/api/traces").build();
	}

	public void send(byte[] thriftBatch) throws TException, SenderException {
		Batch batch = new Batch();
		// TDeserializer with no argument reads the Thrift binary protocol, the same protocol
		// KafkaSender encodes with.
		new TDeserializer().deserialize(batch, thriftBatch);
		sender.send(batch.getProcess(), batch.getSpans());
	}
}
