/*
 * A mutable rule that pairs a RuleDetail with sets of source and target DataMapColumn entries.
 */
package com.evrenia.pleiades.common.datamap;

import java.util.Set;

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
public class DataMapRule {

    private RuleDetail ruleDetail;
    /**
     * Neither set has a default, so both stay null unless a builder, constructor or setter assigns
     * them.
     */
    private Set<DataMapColumn> sourceColumns;
    private Set<DataMapColumn> targetColumns;

    protected DataMapRule() {
    }
}
