/*
 * Fixed direct routes named after processing steps, each of which only waits and logs, plus one
 * that throws on every exchange. These are plain routes, not templates. sql-query is the endpoint
 * PleiadesDefaultRoute uses for the RUN-SQL producer.
 */
package com.evrenia.pleiades.agent.route.processes;

import org.apache.camel.builder.endpoint.EndpointRouteBuilder;
import org.springframework.stereotype.Component;

@Component
public class TestProcessRoutes extends EndpointRouteBuilder {

    @Override
    public void configure() throws Exception {
        from(direct("change-rrn"))
                .routeId("change-rrn")
                .delay(5)
                .syncDelayed()
                .log("change-rrn executed");

        from(direct("create-interface-table-headers"))
                .routeId("create-interface-table-headers")
                .delay(simple("${random(300)}"))
                .syncDelayed()
                .log("create-interface-table-headers executed");

        from(direct("data-mapping"))
                .routeId("data-mapping")
                .delay(simple("${random(100)}"))
                .syncDelayed()
                .log("data-mapping executed");

        from(direct("decrypt"))
                .routeId("decrypt")
                .delay(simple("${random(100)}"))
                .syncDelayed()
                .log("decrypt executed");

        from(direct("encrypt"))
                .routeId("encrypt")
                .delay(simple("${random(100)}"))
                .syncDelayed()
                .log("encrypt executed");

        from(direct("marshal-cdc-shareplex-json"))
                .routeId("marshal-cdc-shareplex-json")
                .delay(simple("${random(100)}"))
                .syncDelayed()
                .log("marshal-cdc-shareplex-json executed");

        from(direct("marshal-cdc-silcroad-json"))
                .routeId("marshal-cdc-silcroad-json")
                .delay(simple("${random(100)}"))
                .syncDelayed()
                .log("marshal-cdc-silcroad-json executed");

        from(direct("marshal-json"))
                .routeId("marshal-json")
                .delay(simple("${random(100)}"))
                .syncDelayed()
                .log("marshal-json executed");

        from(direct("unmarshal-cdc-shareplex-json"))
                .routeId("unmarshal-cdc-shareplex-json")
                .delay(simple("${random(100)}"))
                .syncDelayed()
                .log("unmarshal-cdc-shareplex-json executed");

        from(direct("unmarshal-cdc-silcroad-json"))
                .routeId("unmarshal-cdc-silcroad-json")
                .delay(simple("${random(100)}"))
                .syncDelayed()
                .log("unmarshal-cdc-silcroad-json executed");

        from(direct("unmarshal-json"))
                .routeId("unmarshal-json")
                .delay(simple("${random(100)}"))
                .syncDelayed()
                .log("unmarshal-json executed");

        // Target of the RUN-SQL producer in PleiadesDefaultRoute; it only delays and logs, running
        // no query.
        from(direct("sql-query"))
                .routeId("sql-query")
                .delay(simple("${random(100)}"))
                .syncDelayed()
                .log("sql-query executed");

        from(direct("update-or-insert"))
                .routeId("update-or-insert")
                .delay(10)
                .syncDelayed()
                .log("update-or-insert executed");

        // Fails each exchange with "error message", which drives the Failed branch of
        // createRouteLog when used as a step.
        from(direct("occur-error"))
                .routeId("occur-error")
                .throwException(new Exception("error message"));
    }
}
