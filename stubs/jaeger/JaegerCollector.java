// Stand-in for the Jaeger collector, which no registry here serves: an HTTP server on localhost:14268
// that takes POST /api/traces with a Thrift Batch (application/x-thrift), decodes it with the
// jaeger-thrift classes and prints one line per span. It stores and serves nothing.
// Run by hosts.sh: java -cp <jaeger-thrift classpath> jaeger/JaegerCollector.java [port]

import com.sun.net.httpserver.HttpServer;

import io.jaegertracing.thriftjava.Batch;
import io.jaegertracing.thriftjava.Span;

import java.net.InetSocketAddress;

import org.apache.thrift.TDeserializer;
import org.apache.thrift.protocol.TBinaryProtocol;

public class JaegerCollector {

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 14268;
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/api/traces", exchange -> {
            int status = 202;
            try {
                if (!"POST".equals(exchange.getRequestMethod())) {
                    status = 405;
                } else {
                    Batch batch = new Batch();
                    new TDeserializer(new TBinaryProtocol.Factory()).deserialize(batch, exchange.getRequestBody().readAllBytes());
                    for (Span span : batch.getSpans()) {
                        System.out.printf("span service=%s operation=%s traceId=%s%016x%n", batch.getProcess().getServiceName(), span.getOperationName(),
                                span.getTraceIdHigh() == 0 ? "" : Long.toHexString(span.getTraceIdHigh()), span.getTraceIdLow());
                    }
                    System.out.flush();
                }
            } catch (Exception e) {
                System.out.println("rejected a batch: " + e);
                status = 400;
            }
            exchange.sendResponseHeaders(status, -1);
            exchange.close();
        });
        server.start();
        System.out.println("Jaeger collector stand-in listening on localhost:" + port);
    }
}
