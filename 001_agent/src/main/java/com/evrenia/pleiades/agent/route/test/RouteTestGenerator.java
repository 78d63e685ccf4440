/*
 * Camel route that fires once, 5000 ms after start, and builds a RouteProperties description made
 * of an http event, a producer, and a single http-client process step.
 */
package com.evrenia.pleiades.agent.route.test;

import com.evrenia.pleiades.common.control.RouteAttribute;
import com.evrenia.pleiades.common.control.RouteProperties;

import java.util.List;
import java.util.Map;

import org.apache.camel.builder.endpoint.EndpointRouteBuilder;

public class RouteTestGenerator extends EndpointRouteBuilder {
    @Override
    public void configure() throws Exception {
        from(
                timer("aaaaaaa").delay(5000).repeatCount(1)
        ).process(ex -> {
            RouteProperties routeProperties = new RouteProperties();
            routeProperties.setRouteId("abcde");

            RouteAttribute eventAttr = new RouteAttribute();
            eventAttr.setId("http");
            eventAttr.setParameters(
                    Map.of("url", "http://0.0.0.0:8100/svc1")
            );
            routeProperties.setEvent(eventAttr);

            RouteAttribute producerAttr = new RouteAttribute();
            producerAttr.setId("producer-test");
            routeProperties.setProducer(producerAttr);

            RouteAttribute processAttr = new RouteAttribute();
            processAttr.setId("http-client");
            // Of the three attributes, only this process step is given a unique id.
            processAttr.setUniqueId("kkkekkek");
            processAttr.setParameters(
                    Map.of("url", "0.0.0.0:8100/employ24/svc1")
            );
            // List.of yields an immutable one-element list of process steps.
            routeProperties.setProcesses(List.of(
                    processAttr
            ));

        });
    }
}
