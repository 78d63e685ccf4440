/*
 * Assembles one pipeline from a RouteProperties description. An event consumer is chosen by the
 * event id, then one direct call is made per configured process, then a producer is chosen by the
 * producer id. Each process step is a separate route, created on demand from a route template and
 * named by template id plus unique id. The RouteProperties object is stored on each exchange as
 * the "properties" property. The completion step reads it back to fill the RouteLog before handing
 * it to the logging route.
 */
package com.evrenia.pleiades.agent.route;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.evrenia.pleiades.agent.logging.RouteLog;
import com.evrenia.pleiades.agent.logging.RouteLogProduceRoute;
import com.evrenia.pleiades.agent.logging.RoutingResult;
import com.evrenia.pleiades.agent.properties.AgentBasicConfiguration;
import com.evrenia.pleiades.common.control.RouteAttribute;
import com.evrenia.pleiades.common.control.RouteProperties;

import java.util.List;

import org.apache.camel.Exchange;
import org.apache.camel.builder.EndpointConsumerBuilder;
import org.apache.camel.builder.EndpointProducerBuilder;
import org.apache.camel.builder.TemplatedRouteBuilder;
import org.apache.camel.builder.endpoint.EndpointRouteBuilder;
import org.apache.camel.model.ProcessorDefinition;
import org.apache.camel.model.RouteDefinition;
import org.apache.commons.lang3.exception.ExceptionUtils;

public class PleiadesDefaultRoute extends EndpointRouteBuilder {
    /**
     * Supplies the route id, event, process list and producer. It is read while building the route
     * and, through the exchange property, again when logging.
     */
    private final RouteProperties properties;
    /**
     * Source of the agent id written into each RouteLog.
     */
    private final AgentBasicConfiguration config;

    public PleiadesDefaultRoute(RouteProperties properties, AgentBasicConfiguration config) {
        this.properties = properties;
        this.config = config;
    }

    @Override
    public void configure() throws Exception {
        // Runs once per exchange whether it succeeded or failed; the log is built from the
        // exchange state, then sent to the direct endpoint of RouteLogProduceRoute.
        onCompletion()
            .process(this::createRouteLog)
            .to(direct(RouteLogProduceRoute.ROUTE_ID));

        // Steps run in this order: the process endpoints in list order, then the producer after
        // all of them.
        fromT(getEvent())
            .log("start")
            .to(getProcesses())
            .to(getProducer());
    }

    /**
     * Instantiates and starts a route from each process's template on first use, then returns
     * direct endpoints that are called in list order.
     */
    private EndpointProducerBuilder[] getProcesses() throws Exception {
        List<RouteAttribute> processes = properties.getProcesses();

        for (var process: processes) {
            // hasEndpoint returns null when no endpoint with that URI is registered. The templated
            // route's direct consumer registers it, so an existing process route is reused rather
            // than added again with the same id.
            if (getContext().hasEndpoint("direct:" + getProcessRouteId(process)) == null) {
                // The process id selects the template. The composed id is passed both as the route
                // id and as the template's routeId parameter, which the templates use for their
                // direct endpoint, so that URI matches the check above.
                String routeId = TemplatedRouteBuilder.builder(this.getContext(), process.getId())
                        .routeId(getProcessRouteId(process))
                        .parameter("routeId", getProcessRouteId(process))
                        .parameters(process.getParameters())
                        .add();
                // Templates built through ProcessRouteTemplateBuilder are marked noAutoStartup, so
                // each new route is started here explicitly.
                getContext().getRouteController().startRoute(routeId);
            }
        }

        return properties.getProcesses()
                .stream()
                .map(this::getProcessRouteId)
                .map(id -> direct(id))
                .toArray(EndpointProducerBuilder[]::new);
    }

    private String getProcessRouteId(RouteAttribute process) {
        // For example, process id http-client with unique id 7 yields http-client-7, so one
        // template can back several steps.
        return process.getId() + "-" + process.getUniqueId();
    }

    private EndpointProducerBuilder getProducer() {
        var producerId = properties.getProducer().getId();
        // Any other producer id falls through to a log endpoint, so messages are only logged, not
        // sent on.
        if (producerId.equals("KAFKA-PRODUCER")) {
            return kafka((String) properties.getProducer().getParameters().get("topic"));
        } else if (producerId.equals("RUN-SQL")) {
            return direct("sql-query");
        }
        return log("no producer");
    }

    private EndpointConsumerBuilder getEvent() {
        var eventId = properties.getEvent().getId();
        if (eventId.equals("CDC")) {
            // CDC is polled by a timer named after the route id every 100 ms; an unmatched event
            // id falls back to a 5000 ms timer below.
            return timer(properties.getRouteId())
                .period(100L);
        } else if (eventId.equals("KAFKA-CONSUMER")) {
            return kafka((String) properties.getEvent().getParameters().get("topic"));
        } else if (eventId.equals("http")) {
            return jetty((String) properties.getEvent().getParameters().get("url"));
        }

        return timer(properties.getRouteId())
                .period(5000L);
    }

    private void createRouteLog(Exchange exchange) throws JsonProcessingException {
        String failedMessage = null;
        String errorProcessId = null;
        // The outcome depends only on the caught-exception property; on failure the full stack
        // trace and the failing route id are recorded.
        var exception = exchange.getProperty(Exchange.EXCEPTION_CAUGHT, Exception.class);

        RoutingResult result;
        if (exception == null) {
            result = RoutingResult.Success;
        }
        else {
            result = RoutingResult.Failed;
            failedMessage = ExceptionUtils.getStackTrace(exception);
            errorProcessId = exchange.getProperty(Exchange.FAILURE_ROUTE_ID, String.class);
        }

        // count is fixed at 1 because each RouteLog describes one exchange. The route id comes
        // from the "properties" exchange property set in fromT, not from the field.
        var routeLog = RouteLog.builder()
                .routeId(getProperties(exchange).getRouteId())
                .agentId(config.getAgentId())
                .messageId(exchange.getExchangeId())
                .count(1L)
                .result(result)
                .failedMessage(failedMessage)
                .errorProcessId(errorProcessId)
                .build();

        // The RouteLog replaces the body, and it is what the RouteLogProduceRoute direct endpoint
        // receives.
        exchange.getMessage().setBody(routeLog);
    }

    private RouteProperties getProperties(Exchange exchange) {
        return exchange.getProperty("properties", RouteProperties.class);
    }

    protected ProcessorDefinition<RouteDefinition> fromT(EndpointConsumerBuilder endpoint) {
        // The property is set as a constant, so every exchange of this route carries the same
        // RouteProperties instance.
        return from(endpoint)
                .routeId(properties.getRouteId())
                .setProperty("properties").constant(properties);
    }
}
