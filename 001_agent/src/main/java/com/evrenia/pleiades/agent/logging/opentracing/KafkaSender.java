/*
 * Sends a tracer's span batches to Kafka instead of over HTTP or UDP. Each batch is wrapped with
 * its process into a Thrift Batch and binary encoded by the inherited serialize. It is then
 * produced as one keyless record to the tracing topic. JaegerHttpSender decodes those bytes with a
 * binary deserializer, so the two protocols must stay the same.
 */
package com.evrenia.pleiades.agent.logging.opentracing;

import io.jaegertracing.internal.exceptions.SenderException;
import io.jaegertracing.thrift.internal.senders.ThriftSender;
import io.jaegertracing.thriftjava.Batch;
import io.jaegertracing.thriftjava.Process;
import io.jaegertracing.thriftjava.Span;

import java.util.List;
import java.util.Map;

import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.clients.producer.ProducerConfig;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.kafka.common.serialization.ByteArraySerializer;
import org.apache.thrift.transport.TTransportException;

/**
 * Jaeger sender that produces each span batch, Thrift binary encoded, to a Kafka topic.
 */
public class KafkaSender extends ThriftSender {
	private final KafkaProducer<byte[], byte[]> producer;
	private final String tracingTopic;

	public KafkaSender(String bootstrapServers, String tracingTopic) throws TTransportException {
		// Binary must match the decoder on the reading side; 0 is the maximum packet size handed
		// to ThriftSender.
		super(ProtocolType.Binary, 0);
		this.tracingTopic = tracingTopic;
		this.producer = new KafkaProducer<>(Map.of(ProducerConfig.BOOTSTRAP_SERVERS_CONFIG, bootstrapServers),
				new ByteArraySerializer(), new ByteArraySerializer());
	}

	@Override
	public void send(Process process, List<Span> spans) throws SenderException {
		try {
			// KafkaProducer.send is asynchronous, so only errors raised while serializing or
			// queueing the record reach the catch below.
			producer.send(new ProducerRecord<>(tracingTopic, serialize(new Batch(process, spans))));
		} catch (Exception e) {
			// The span count goes into the exception as the number of spans dropped.
			throw new SenderException("Could not send " + spans.size() + " spans to Kafka", e, spans.size());
		}
	}

	@Override
	public int close() throws SenderException {
		try {
			// The finally closes the producer even when the parent close throws; closing waits for
			// records still buffered.
			return super.close();
		} finally {
			producer.close();
		}
	}
}
