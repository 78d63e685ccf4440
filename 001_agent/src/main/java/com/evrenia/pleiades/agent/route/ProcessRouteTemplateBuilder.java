/*
 * Base for process steps built as Camel route templates: subclasses name their parameters and call
 * fromT to begin the template. fromT declares a routeId parameter plus those names and leaves
 * instances unstarted. On each exchange it copies the instance's template parameter values into
 * exchange properties so later steps can read them. createRouteLog builds the same RouteLog shape
 * as PleiadesDefaultRoute, with a shorter failure message.
 */
package com.evrenia.pleiades.agent.route;

import com.evrenia.pleiades.agent.logging.RouteLog;
import com.evrenia.pleiades.agent.logging.RoutingResult;
import com.evrenia.pleiades.agent.properties.AgentBasicConfiguration;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.camel.Exchange;
import org.apache.camel.builder.EndpointConsumerBuilder;
import org.apache.camel.builder.endpoint.EndpointRouteBuilder;
import org.apache.camel.model.ModelCamelContext;
import org.apache.camel.model.RouteDefinition;
import org.apache.camel.model.RouteTemplateDefinition;

public abstract class ProcessRouteTemplateBuilder extends EndpointRouteBuilder {
    protected final String templateId;
    protected final AgentBasicConfiguration agentConf;

    public ProcessRouteTemplateBuilder(String templateId, AgentBasicConfiguration agentConf) {
        this.templateId = templateId;
        this.agentConf = agentConf;
    }

    protected RouteTemplateDefinition createRouteTemplate() {
        // Each attribute name is declared with a null value, leaving it without a default.
        Map<String, String> params = new HashMap<>();
        for (String attr: getAttributeNames()) {
            params.put(attr, null);
        }

        return routeTemplate(templateId)
                .templateParameter("routeId")
                .templateParameters(params);
    }

    protected abstract List<String> getAttributeNames();

    protected RouteDefinition fromT(EndpointConsumerBuilder endpoint) {
        return createRouteTemplate()
                .from(endpoint.getUri())
                .noAutoStartup()
                .routeId("{{routeId}}")
                .setProperty("routeId").simple("{{routeId}}")
                .process(this::templateParametersToExchangeProperties);
    }

    protected void createRouteLog(Exchange exchange) {
        String failedMessage = null;
        var exception = exchange.getProperty(Exchange.EXCEPTION_CAUGHT, Exception.class);

        RoutingResult result;
        if (exception == null) {
            result = RoutingResult.Success;
        }
        else {
            result = RoutingResult.Failed;
            // Unlike PleiadesDefaultRoute, this records only the exception's toString and no
            // failing route id.
            failedMessage = exception.toString();
        }

        var routeLog = RouteLog.builder()
                .routeId(exchange.getProperty("routeId", String.class))
                .agentId(agentConf.getAgentId())
                .messageId(exchange.getExchangeId())
                .count(1L)
                .result(result)
                .failedMessage(failedMessage)
                .build();

        exchange.getMessage().setBody(routeLog);
    }

    private void templateParametersToExchangeProperties(Exchange exchange) {
        ModelCamelContext mcc = getContext().adapt(ModelCamelContext.class);
        // Looks up this instance's own route definition by id. For example, an HttpClientProcess
        // instance created with url and outputName gives the exchange properties url and
        // outputName besides routeId.
        var routeDefinition = mcc.getRouteDefinition(exchange.getProperty("routeId", String.class));
        routeDefinition.getTemplateParameters().forEach((key, value) ->
                exchange.setProperty(key, value));
    }
}
