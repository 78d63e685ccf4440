/*
 * Binds the pleiades.agent.* settings to strings: the agent id, two route-log topic names, a
 * route-properties directory and an Elasticsearch index name.
 */
package com.evrenia.pleiades.agent.properties;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.stereotype.Component;

@Setter
@Getter
@ToString
@Component
@ConfigurationProperties(prefix = "pleiades.agent")
public class AgentBasicConfiguration {
	private String agentId;
	private String routeLogTopic;
	private String routeLogWithInspectionTopic;
	private String routePropertiesDirectory;
	private String elasticsearchRouteLogIndex;
}
