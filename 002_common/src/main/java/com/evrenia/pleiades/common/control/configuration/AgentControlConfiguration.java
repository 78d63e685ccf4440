/*
 * A Spring component whose three topic-name strings are bound from configuration properties.
 */
package com.evrenia.pleiades.common.control.configuration;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.stereotype.Component;

/**
 * Spring Boot relaxed binding maps keys such as pleiades.control.command-topic onto commandTopic,
 * and any key left unset leaves its field null.
 */
@ConfigurationProperties(prefix = "pleiades.control")
@Component
@Setter
@Getter
@ToString
public class AgentControlConfiguration {
    private String commandTopic;
    private String followTopic;
    private String logTopic;
}
