/*
 * Boots the whole agent and checks it against the live Camel context. Every route defined by every
 * RouteBuilder bean must be started. The HTTP endpoint on port 8100 must answer GET and POST with
 * the same UTF-8 JSON body. Each TestProcessRoutes route must log an "executed" line, while
 * occur-error must fail.
 */
package com.evrenia.pleiades.agent;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.evrenia.pleiades.agent.route.processes.TestProcessRoutes;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.camel.CamelContext;
import org.apache.camel.CamelExecutionException;
import org.apache.camel.ProducerTemplate;
import org.apache.camel.ServiceStatus;
import org.apache.camel.builder.RouteBuilder;
import org.apache.camel.model.RouteDefinition;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.boot.test.system.OutputCaptureExtension;
import org.springframework.context.ApplicationContext;

@SpringBootTest
@ExtendWith(OutputCaptureExtension.class)
class AgentApplicationTest {
    @Autowired
    private ApplicationContext applicationContext;
    @Autowired
    private CamelContext camelContext;
    @Autowired
    private ProducerTemplate producer;

    @Test
    void startsEveryRouteOfItsRouteBuilders() {
        // Ids come from the builders' definitions, not from the context, so a defined route
        // missing from the context fails the status check below.
        List<String> routeIds = applicationContext.getBeansOfType(RouteBuilder.class).values().stream()
                .flatMap(builder -> builder.getRouteCollection().getRoutes().stream())
                .map(RouteDefinition::getRouteId)
                .collect(Collectors.toList());

        // 24 is the total route count over all RouteBuilder beans; adding or removing a route
        // means changing this number.
        assertEquals(24, routeIds.size());
        // The id is passed as the failure message so a failure names the route that is not
        // started.
        routeIds.forEach(id -> assertEquals(ServiceStatus.Started, camelContext.getRouteController().getRouteStatus(id), id));
    }

    @Test
    void answersTheHttpTestCallInUtf8Json() throws Exception {
        var uri = URI.create("http://localhost:8100/employ24/svc1");
        // A GET without a body and a POST with one are expected to get the same answer.
        for (var request : List.of(HttpRequest.newBuilder(uri).GET().build(),
                HttpRequest.newBuilder(uri).POST(HttpRequest.BodyPublishers.ofString("hello")).build())) {
            // Decoding as UTF-8 explicitly keeps the non-ASCII characters of the expected body
            // intact whatever the platform charset is.
            var response = HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));

            assertEquals("{\"name\":\"홍 길동\"}", response.body());
        }
    }

    @Test
    void testProcessRoutesLogTheirRunAndOccurErrorThrows(CapturedOutput output) {
        applicationContext.getBean(TestProcessRoutes.class).getRouteCollection().getRoutes().stream()
                .map(RouteDefinition::getRouteId)
                .filter(id -> !id.equals("occur-error"))
                .forEach(id -> {
                    // A direct endpoint runs the route on the calling thread, so the log line is
                    // already written when sendBody returns.
                    producer.sendBody("direct:" + id, "body");
                    // The captured output grows over the whole test, so each check looks for that
                    // route's own id.
                    assertTrue(output.getOut().contains(id + " executed"), id);
                });

        // An exception thrown inside the route reaches the caller wrapped in
        // CamelExecutionException.
        assertThrows(CamelExecutionException.class, () -> producer.sendBody("direct:occur-error", "body"));
    }
}
