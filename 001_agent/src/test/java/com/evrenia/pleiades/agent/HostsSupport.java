/*
 * Helpers for integration tests that talk to Kafka and Elasticsearch on localhost. uniqueId keeps
 * runs apart, and awaitAssigned waits until an agent consumer holds given topics. send is a
 * one-shot producer with string headers, and consumerAtEnd gives consumers that read only new
 * records. Two polling waits fail after 60 seconds. A typical test waits for assignment, opens a
 * consumer at the end, sends, then polls for the record or indexed document carrying its unique
 * id.
 */
package com.evrenia.pleiades.agent;

import static org.awaitility.Awaitility.await;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.apache.kafka.clients.admin.Admin;
import org.apache.kafka.clients.admin.ConsumerGroupListing;
import org.apache.kafka.clients.consumer.ConsumerConfig;
import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.kafka.common.TopicPartition;
import org.apache.kafka.common.serialization.Deserializer;
import org.apache.kafka.common.serialization.StringDeserializer;
import org.apache.kafka.common.serialization.StringSerializer;

/**
 * Reaches the hosts that stubs/hosts.sh starts: Kafka on localhost:9092 and Elasticsearch on
 * localhost:9200.
 */
public final class HostsSupport {
    public static final String KAFKA = "localhost:9092";
    private static final ObjectMapper MAPPER = new ObjectMapper();

    private HostsSupport() {
    }

    /**
     * For example uniqueId("watched") gives "watched-" followed by the first 8 characters of a
     * random UUID.
     */
    public static String uniqueId(String prefix) {
        return prefix + "-" + UUID.randomUUID().toString().substring(0, 8);
    }

    /**
     * The agent's consumers start at the end of their topics, so a test sends only once each of
     * these topics is assigned to one of them.
     */
    public static void awaitAssigned(String... topics) {
        try (Admin admin = Admin.create(Map.of("bootstrap.servers", KAFKA))) {
            await().atMost(Duration.ofSeconds(60)).until(() -> {
                // Every consumer group on the broker is listed, not only the agent's, so any group
                // member holding a topic counts.
                List<String> groups = admin.listConsumerGroups().all().get().stream()
                        .map(ConsumerGroupListing::groupId).collect(Collectors.toList());
                // A topic counts as assigned once any member of any group holds at least one of
                // its partitions.
                Set<String> assigned = admin.describeConsumerGroups(groups).all().get().values().stream()
                        .flatMap(group -> group.members().stream())
                        .flatMap(member -> member.assignment().topicPartitions().stream())
                        .map(TopicPartition::topic)
                        .collect(Collectors.toSet());
                // With no topics given, the list is empty, containsAll is true and the wait ends
                // at once.
                return assigned.containsAll(List.of(topics));
            });
        }
    }

    /**
     * Each call opens and closes its own producer, and get() blocks until the broker acknowledges,
     * so the record is stored when this returns.
     */
    public static void send(String topic, Map<String, String> headers, String body) throws Exception {
        try (var producer = new KafkaProducer<>(Map.of("bootstrap.servers", KAFKA), new StringSerializer(), new StringSerializer())) {
            var record = new ProducerRecord<String, String>(topic, body);
            // getBytes without an argument encodes header values with the platform default
            // charset.
            headers.forEach((key, value) -> record.headers().add(key, value.getBytes()));
            producer.send(record).get();
        }
    }

    public static KafkaConsumer<String, String> consumerAtEnd(String topic) {
        return consumerAtEnd(topic, new StringDeserializer());
    }

    /**
     * A consumer of the topic's one partition, placed at its end, so it reads only what comes next.
     */
    public static <T> KafkaConsumer<String, T> consumerAtEnd(String topic, Deserializer<T> valueDeserializer) {
        // No group id is set, so the consumer must use assign rather than subscribe, and it never
        // commits offsets.
        var consumer = new KafkaConsumer<>(Map.of(ConsumerConfig.BOOTSTRAP_SERVERS_CONFIG, KAFKA),
                new StringDeserializer(), valueDeserializer);
        // Waits, with Awaitility's default timeout, until the broker reports partitions for the
        // topic, since assigning earlier would fail.
        await().until(() -> !consumer.partitionsFor(topic).isEmpty());
        var partition = List.of(new TopicPartition(topic, 0));
        consumer.assign(partition);
        consumer.seekToEnd(partition);
        // seekToEnd is lazy; calling position makes the end offset resolve now, so records sent
        // after this method returns are not skipped.
        consumer.position(partition.get(0));
        return consumer;
    }

    /**
     * Polls until a record value passes the test and returns it, failing after 60 seconds.
     */
    public static <T> T poll(KafkaConsumer<String, T> consumer, Predicate<T> test) {
        // A list because the lambda cannot assign a local; records failing the test are consumed
        // and are gone for later polls.
        List<T> found = new ArrayList<>();
        await().atMost(Duration.ofSeconds(60)).until(() -> {
            // Each poll waits up to 500 ms; several matches in one poll are all kept, but only the
            // first is returned.
            consumer.poll(Duration.ofMillis(500)).forEach(record -> {
                if (test.test(record.value())) {
                    found.add(record.value());
                }
            });
            return !found.isEmpty();
        });
        return found.get(0);
    }

    /**
     * Waits until the index holds a document whose messageId is given, and returns its source.
     */
    public static JsonNode awaitIndexed(String index, String messageId) {
        // Searches with a query string for the exact quoted messageId, URL-encoded so the quotes,
        // colon and spaces survive.
        var request = HttpRequest.newBuilder(URI.create("http://localhost:9200/" + index + "/_search?q="
                + URLEncoder.encode("messageId:\"" + messageId + "\"", StandardCharsets.UTF_8))).build();
        List<JsonNode> hits = new ArrayList<>();
        // Retried every 500 ms because a new document only becomes searchable after the index
        // refreshes.
        await().atMost(Duration.ofSeconds(60)).pollInterval(Duration.ofMillis(500)).until(() -> {
            var response = HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString());
            // path never returns null, so a reply without hits, such as an error while the index
            // does not exist yet, adds nothing and the wait goes on.
            MAPPER.readTree(response.body()).path("hits").path("hits").forEach(hits::add);
            return !hits.isEmpty();
        });
        return hits.get(0).path("_source");
    }
}
