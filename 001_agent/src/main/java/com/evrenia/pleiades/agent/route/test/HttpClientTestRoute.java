/*
 * Camel route that, every 5000 ms on a timer, sends the constant body "request" to a local HTTP
 * endpoint and logs the reply body.
 */
package com.evrenia.pleiades.agent.route.test;

import org.apache.camel.builder.endpoint.EndpointRouteBuilder;

public class HttpClientTestRoute extends EndpointRouteBuilder {

    @Override
    public void configure()  throws Exception {
        from(
                timer("ttttttttt").period(5000)
        )
        .setBody().constant("request")
        .to(http("localhost:8080/myapp/myservice"))    // http://localhost:8080/myapp/myservice
        .log("request")
        .log("received response: ${body}");
    }
}
