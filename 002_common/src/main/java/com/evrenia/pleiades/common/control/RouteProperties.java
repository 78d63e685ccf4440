/*
 * A mutable description of one route: its id, a RouteAction status, an event and a producer
 * attribute, ordered process attributes, data-map rules and a command id.
 */
package com.evrenia.pleiades.common.control;

import com.evrenia.pleiades.common.datamap.DataMapRule;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
public class RouteProperties {

    private String routeId;
    private RouteAction status;
    private RouteAttribute event;
    private RouteAttribute producer;
    /**
     * This list starts empty so addProcess works at once, but a null passed to setProcesses makes
     * addProcess throw NullPointerException.
     */
    private List<RouteAttribute> processes = new ArrayList<>();
    private List<DataMapRule> dataMapRules = new ArrayList<>();
    private String commandId;

    /**
     * Appends to whatever list is current, keeping insertion order and any duplicates.
     */
    public void addProcess(RouteAttribute process) {
        processes.add(process);
    }
}
