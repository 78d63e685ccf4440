/*
 * One key and value from the inspected data; target items also carry the expected value and its
 * result, while source items leave both null.
 */
package com.evrenia.pleiades.agent.logging.inspection;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
@NoArgsConstructor(access = AccessLevel.PROTECTED)
@AllArgsConstructor
@Builder
public class InspectionItem {
	private String key;
	private Object value;
	private Object expectedValue;
	private InspectionResult result;
}
