/*
 * A mutable holder of an id, a unique id and a parameter map.
 */
package com.evrenia.pleiades.common.control;

import java.util.LinkedHashMap;
import java.util.Map;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
public class RouteAttribute {
    private String id;
    private String uniqueId;
    /**
     * The LinkedHashMap starts empty and keeps parameters in insertion order.
     */
    private Map<String, Object> parameters = new LinkedHashMap<>();
}
