/*
 * In-memory store of mapping rules keyed by route id, which the inspector reads when it grades a
 * route log's target data.
 */
package com.evrenia.pleiades.agent.logging.inspection;

import com.evrenia.pleiades.common.datamap.DataMapRule;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.ToString;

import org.springframework.stereotype.Component;

@ToString
@Component
public class StoredDataMapRules {
	private final Map<String, List<DataMapRule>> rules = new HashMap<>();
	
	/**
	 * Replaces any list already stored for the route instead of appending to it.
	 */
	public void addRule(String routeId, List<DataMapRule> rules) {
		this.rules.put(routeId, rules);
	}
	
	public List<DataMapRule> getRules(String routeId) {
		return this.rules.get(routeId);
	}
}
