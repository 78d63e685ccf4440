/*
 * Process template that calls the url parameter over HTTP. It stores the response text in the
 * exchange property named by outputName, where a merge step can collect it.
 */
package com.evrenia.pleiades.agent.route.processes;

import com.evrenia.pleiades.agent.properties.AgentBasicConfiguration;
import com.evrenia.pleiades.agent.route.ProcessRouteTemplateBuilder;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class HttpClientProcess extends ProcessRouteTemplateBuilder {
    public static final String TEMPLATE_ID = "http-client";

    @Autowired
    public HttpClientProcess(AgentBasicConfiguration config) {
        super(TEMPLATE_ID, config);
    }

    @Override
    public void configure() {
        fromT(direct("{{routeId}}"))
            .to(http("{{url}}").bridgeEndpoint(true).getUri())
            .convertBodyTo(String.class)
            .log("request")
            .log("received response: ${body}")
            .setProperty("{{outputName}}").body();
    }

    @Override
    protected List<String> getAttributeNames() {
        return List.of(
                "url",
                "outputName"
        );
    }
}
