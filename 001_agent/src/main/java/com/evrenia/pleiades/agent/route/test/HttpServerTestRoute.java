/*
 * Spring-registered Camel route serving a Jetty HTTP endpoint on port 8100 that answers every
 * request with the same fixed map, marshalled to JSON.
 */
package com.evrenia.pleiades.agent.route.test;

import java.util.HashMap;
import java.util.Map;

import org.apache.camel.builder.endpoint.EndpointRouteBuilder;
import org.springframework.stereotype.Component;

@Component
public class HttpServerTestRoute extends EndpointRouteBuilder {

    @Override
    public void configure() throws Exception {
        Map<String, Object> response = new HashMap<>();
        response.put("name", "홍 길동");

        from(jetty("http://0.0.0.0:8100/employ24/svc1"))
        .log("received request: ${body}")
        .setBody().constant(response)
        .marshal().json()
        .log("response");
    }
}
