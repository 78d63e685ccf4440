/*
 * Routing outcome stored in a RouteLog: Success or Failed.
 */
package com.evrenia.pleiades.agent.logging;

public enum RoutingResult {
    Success,
    Failed
}
