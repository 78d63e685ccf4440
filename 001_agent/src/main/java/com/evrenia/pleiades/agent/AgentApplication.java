package com.evrenia.pleiades.agent;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;

/**
 * Scans all of com.evrenia.pleiades, not only the agent package, so beans from shared modules are
 * picked up too.
 */
@SpringBootApplication(scanBasePackages = "com.evrenia.pleiades")
public class AgentApplication {

    public static void main(String[] args) {
        SpringApplication.run(AgentApplication.class, args);
    }
}
