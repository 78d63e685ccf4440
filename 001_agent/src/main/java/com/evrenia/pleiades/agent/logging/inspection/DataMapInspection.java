/*
 * Result of one route-log inspection, holding one item list built from the route's source data and
 * one from its target data.
 */
package com.evrenia.pleiades.agent.logging.inspection;

import java.util.List;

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
public class DataMapInspection {
	private List<InspectionItem> sourceItems;
	private List<InspectionItem> targetItems;
}
