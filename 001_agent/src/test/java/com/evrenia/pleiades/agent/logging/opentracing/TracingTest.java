/*
 * Checks both ends of trace shipping. Spans of exchanges the agent handles arrive on the Kafka
 * tracing topic as Thrift batches named after the configured service, and the route log produce
 * route adds no span. A batch that KafkaSender puts on that topic must reach the collector, whose
 * printed lines the test reads from a log file.
 */
package com.evrenia.pleiades.agent.logging.opentracing;

import static com.evrenia.pleiades.agent.HostsSupport.KAFKA;
import static com.evrenia.pleiades.agent.HostsSupport.awaitAssigned;
import static com.evrenia.pleiades.agent.HostsSupport.consumerAtEnd;
import static com.evrenia.pleiades.agent.HostsSupport.poll;
import static com.evrenia.pleiades.agent.HostsSupport.uniqueId;
import static org.awaitility.Awaitility.await;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.evrenia.pleiades.agent.logging.RouteLog;
import com.evrenia.pleiades.agent.logging.RouteLogProduceRoute;

import io.jaegertracing.thriftjava.Batch;
import io.jaegertracing.thriftjava.Process;
import io.jaegertracing.thriftjava.Span;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.apache.camel.ProducerTemplate;
import org.apache.kafka.common.serialization.ByteArrayDeserializer;
import org.apache.thrift.TDeserializer;
import org.apache.thrift.TException;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;

@SpringBootTest
class TracingTest {
    @Autowired
    private JaegerProperties properties;
    @Autowired
    private ProducerTemplate producer;

    @Test
    void spansOfEveryExchangeButTheRouteLogsGoToTheTracingTopic() throws Exception {
        List<String> operations = new ArrayList<>();
        try (var traces = consumerAtEnd(properties.getKafkaTracingTopic(), new ByteArrayDeserializer())) {
            // The route log goes first, so any span of it would arrive before or together with the
            // change-rrn span.
            producer.sendBody("direct:" + RouteLogProduceRoute.ROUTE_ID, RouteLog.builder().routeId("traced").build());
            producer.sendBody("direct:change-rrn", "traced");

            // The predicate also collects every operation it sees, so once change-rrn shows up the
            // earlier spans are already in the list.
            poll(traces, bytes -> {
                Batch batch = decode(bytes);
                assertEquals(properties.getService(), batch.getProcess().getServiceName());
                batch.getSpans().forEach(span -> operations.add(span.getOperationName()));
                return operations.contains("change-rrn");
            });
        }
        // The supplier builds the message listing all collected operations only if the assertion
        // fails.
        assertFalse(operations.contains(RouteLogProduceRoute.ROUTE_ID), operations::toString);
    }

    private static Batch decode(byte[] bytes) {
        Batch batch = new Batch();
        try {
            // The no-argument TDeserializer reads the binary protocol that KafkaSender writes.
            new TDeserializer().deserialize(batch, bytes);
        } catch (TException e) {
            // Wrapped as unchecked because the poll predicate cannot throw a checked exception.
            throw new IllegalStateException(e);
        }
        return batch;
    }

    @Test
    void spanBatchesOnTheTracingTopicReachTheCollector() throws Exception {
        // The agent's consumer of the tracing topic starts at the end, so it must hold the topic
        // before the batch is sent.
        awaitAssigned(properties.getKafkaTracingTopic());
        // A unique service name tells this batch apart in a log shared by all runs.
        String service = uniqueId("forwarded");

        KafkaSender sender = new KafkaSender(KAFKA, properties.getKafkaTracingTopic());
        // Span arguments in Thrift field order: traceIdLow 7, traceIdHigh 0, spanId 1,
        // parentSpanId 0, operation name, flags 1, start time 0, duration 1.
        sender.send(new Process(service), List.of(new Span(7L, 0L, 1L, 0L, "forwarded-span", 1, 0L, 1L)));
        // close waits for the buffered record to be sent before the wait below starts.
        sender.close();

        // stubs/hosts.sh keeps the output of the Jaeger collector stand-in here.
        var collectorLog = Paths.get("../stubs/target/logs/jaeger.log");
        // With traceIdHigh 0 the collector prints only the low part as 16 zero-padded hex digits,
        // so trace id 7 appears as "0000000000000007".
        await().atMost(Duration.ofSeconds(60))
                .until(() -> Files.readString(collectorLog).contains("service=" + service + " operation=forwarded-span traceId=0000000000000007"));
    }
}
