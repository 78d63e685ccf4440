/*
 * A two-value enum. Its lowercase constants are the type of the status field in RouteProperties.
 */
package com.evrenia.pleiades.common.control;

public enum RouteAction {
    start,
    stop
}
