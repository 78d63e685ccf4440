/*
 * Holds one message's routing outcome as a route log, a value that
 * RouteLogConsumeWithInspectionRoute reads from JSON and writes back to JSON. The builder
 * constructor fills the routing fields. inspectionResult and inspection can only be set through
 * their setters. timestamp defaults to the current UTC time when the object is created, and the
 * protected no-argument constructor lets Jackson create an instance before it applies the setters.
 */
package com.evrenia.pleiades.agent.logging;

import com.fasterxml.jackson.annotation.JsonFormat;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.fasterxml.jackson.datatype.jsr310.deser.LocalDateTimeDeserializer;
import com.fasterxml.jackson.datatype.jsr310.ser.LocalDateTimeSerializer;
import com.evrenia.pleiades.agent.logging.inspection.DataMapInspection;
import com.evrenia.pleiades.agent.logging.inspection.InspectionResult;

import java.time.Clock;
import java.time.LocalDateTime;
import java.util.Map;

import lombok.Builder;
import lombok.Getter;
import lombok.ToString;

@Getter
@ToString
public class RouteLog {

    /**
     * The value is a zone-less LocalDateTime, and the pattern writes a literal Z. That suffix
     * matches the value only because the default comes from the UTC clock.
     */
    @JsonFormat(shape = JsonFormat.Shape.STRING, pattern = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'")
    @JsonDeserialize(using = LocalDateTimeDeserializer.class)
    @JsonSerialize(using = LocalDateTimeSerializer.class)
    private LocalDateTime timestamp = LocalDateTime.now(Clock.systemUTC());

    private String messageId;

    private String routeId;

    private String agentId;

    private long count;

    private RoutingResult result;

    private String failedMessage;

    private Map<String, Object> datas;

    /**
     * The constructor does not take this field, so it stays null until setInspectionResult is
     * called.
     */
    private InspectionResult inspectionResult;

    /**
     * Like inspectionResult, this is left null by the constructor and filled only by its setter.
     */
    private DataMapInspection inspection;

    private String errorProcessId;

    /**
     * timestamp is not a parameter, so every builder-made log keeps its creation-time default.
     */
    @Builder
    public RouteLog(String messageId, String routeId, String agentId, long count, RoutingResult result,
                    String failedMessage, Map<String, Object> datas, String errorProcessId) {
        this.messageId = messageId;
        this.routeId = routeId;
        this.agentId = agentId;
        this.count = count;
        this.result = result;
        this.failedMessage = failedMessage;
        this.datas = datas;
        this.errorProcessId = errorProcessId;
    }

    /**
     * JSON input goes through this setter with the same pattern, so a timestamp read from a
     * message replaces the creation-time default.
     */
    @JsonFormat(shape = JsonFormat.Shape.STRING, pattern = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'")
    @JsonDeserialize(using = LocalDateTimeDeserializer.class)
    public void setTimestamp(final LocalDateTime timestamp) {
        this.timestamp = timestamp;
    }

    public void setMessageId(final String messageId) {
        this.messageId = messageId;
    }

    public void setRouteId(final String routeId) {
        this.routeId = routeId;
    }

    public void setAgentId(final String agentId) {
        this.agentId = agentId;
    }

    public void setCount(final long count) {
        this.count = count;
    }

    public void setResult(final RoutingResult result) {
        this.result = result;
    }

    public void setFailedMessage(final String failedMessage) {
        this.failedMessage = failedMessage;
    }

    public void setDatas(final Map<String, Object> datas) {
        this.datas = datas;
    }

    public void setInspectionResult(final InspectionResult inspectionResult) {
        this.inspectionResult = inspectionResult;
    }

    public void setInspection(final DataMapInspection inspection) {
        this.inspection = inspection;
    }

    public void setErrorProcessId(final String errorProcessId) {
        this.errorProcessId = errorProcessId;
    }

    /**
     * Jackson's entry point: every field except timestamp starts as null or zero until the setters
     * fill it.
     */
    protected RouteLog() {
    }
}
