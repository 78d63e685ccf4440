/*
 * Builds the Camel OpenTracing tracer on top of a Jaeger tracer that sends its spans to Kafka
 * instead of a Jaeger agent. The service name, Kafka bootstrap servers and tracing topic come from
 * the injected JaegerProperties. The sampler is constant with parameter 1, so every trace is kept.
 * The direct route that publishes route logs is excluded from tracing.
 */
package com.evrenia.pleiades.agent.configuration;

import com.evrenia.pleiades.agent.logging.RouteLogProduceRoute;
import com.evrenia.pleiades.agent.logging.opentracing.JaegerProperties;
import com.evrenia.pleiades.agent.logging.opentracing.KafkaSenderConfiguration;

import io.jaegertracing.internal.JaegerTracer;

import org.apache.camel.CamelContext;
import org.apache.camel.opentracing.OpenTracingTracer;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class JaegerTracerConfiguration {

    private final JaegerProperties properties;

    public JaegerTracerConfiguration(JaegerProperties properties) {
        this.properties = properties;
    }

    @Bean
    public OpenTracingTracer openTracingTracer(CamelContext context) {
        OpenTracingTracer ottracer = new OpenTracingTracer();
        // The pattern has to match the direct endpoint URI built from
        // RouteLogProduceRoute.ROUTE_ID, or that route's own sends would be traced as well.
        ottracer.addExcludePattern("direct://" + RouteLogProduceRoute.ROUTE_ID);
        JaegerTracer jaegerTracer = initTracer(properties.getService());
        ottracer.setTracer(jaegerTracer);
        // The Jaeger tracer is set before init, so init starts tracing the given CamelContext with
        // it.
        ottracer.init(context);
        return ottracer;
    }

    private JaegerTracer initTracer(String service) {
        // fromEnv reads the JAEGER_* environment settings first, and the explicit with* calls then
        // override them: flush every 1000 ms, queue at most 10,000 spans, and log every reported
        // span.
        return io.jaegertracing.Configuration.fromEnv(service)
                .withSampler(io.jaegertracing.Configuration.SamplerConfiguration.fromEnv()
                        .withType("const")
                        .withParam(1))
                .withReporter(io.jaegertracing.Configuration.ReporterConfiguration.fromEnv()
                        .withLogSpans(true)
                        .withFlushInterval(1000)
                        .withMaxQueueSize(10_000)
                        .withSender(new KafkaSenderConfiguration(
                                properties.getKafkaBootstrapServers(),
                                properties.getKafkaTracingTopic())))
                .getTracer();
    }
}
