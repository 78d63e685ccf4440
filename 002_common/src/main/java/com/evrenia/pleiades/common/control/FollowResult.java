/*
 * A mutable result record that pairs a command id and an agent id with a success flag and failure
 * text. It is built through the Lombok builder or the all-args constructor.
 */
package com.evrenia.pleiades.common.control;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
@Builder
@AllArgsConstructor
public class FollowResult {
    private String commandId;
    private String agentId;
    private boolean success;
    private String failedMessage;

    /**
     * The protected no-arg constructor leaves both ids and the failure text null, and success
     * false.
     */
    protected FollowResult() {
    }
}
