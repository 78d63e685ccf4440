/*
 * A fixed set of five command kinds, declared as a plain enum with no fields or behaviour.
 */
package com.evrenia.pleiades.common.control;

public enum CommandType {
	RouteProperties,
	RouteStatus,
	AgentProperties,
	AgentStatus,
	HealthCheck,
}
