/*
 * Outcome for one target item, and overall for a route.
 */
package com.evrenia.pleiades.agent.logging.inspection;

public enum InspectionResult {
	Match, Unmatch, Unknown;
}
