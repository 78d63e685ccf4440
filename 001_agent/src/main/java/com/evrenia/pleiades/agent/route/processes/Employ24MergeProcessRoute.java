/*
 * Route template that gathers every exchange property whose name starts with the outputPrefix
 * parameter into a map, makes it the message body and logs it. Unlike ProcessRouteTemplateBuilder
 * subclasses, it copies only outputPrefix into an exchange property.
 */
package com.evrenia.pleiades.agent.route.processes;

import java.util.Map;
import java.util.stream.Collectors;

import org.apache.camel.builder.endpoint.EndpointRouteBuilder;
import org.springframework.stereotype.Component;

@Component
public class Employ24MergeProcessRoute extends EndpointRouteBuilder {
    public static final String ROUTE_ID = "employ24-merge";

    @Override
    public void configure() throws Exception {
        routeTemplate(ROUTE_ID)
                .templateParameter("routeId")
                .templateParameter("outputPrefix")
                .from(direct("{{routeId}}").getUri())
                .routeId("{{routeId}}")
                .setProperty("outputPrefix").constant("{{outputPrefix}}")
                .process(exchange -> {
                    Map<String, Object> result = exchange.getAllProperties().entrySet()
                            .stream()
                            .filter(entry -> entry.getKey().startsWith(
                                    exchange.getProperty("outputPrefix", String.class)))
                            .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
                    exchange.getMessage().setBody(result);
                })
                .log("${body}");
    }
}
