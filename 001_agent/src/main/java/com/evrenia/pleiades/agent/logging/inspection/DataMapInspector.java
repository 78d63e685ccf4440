/*
 * Checks a route log's target data against values derived from its source data by the route's
 * stored mapping rules. inspect reads the "source" and "target" maps from the log and records each
 * source entry as a plain item. It then grades each target entry against the first rule that maps
 * to its key. The items and the overall verdict are written onto the log, and the inspection is
 * also returned.
 */
package com.evrenia.pleiades.agent.logging.inspection;

import com.evrenia.pleiades.agent.logging.RouteLog;
import com.evrenia.pleiades.common.datamap.DataMapColumn;
import com.evrenia.pleiades.common.datamap.DataMapRule;
import com.evrenia.pleiades.common.datamap.RuleDetail;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.springframework.stereotype.Component;

@Component
public class DataMapInspector {
	private final StoredDataMapRules rules;
	public DataMapInspector(StoredDataMapRules rules) {
		this.rules = rules;
	}
	public DataMapInspection inspect(RouteLog routeLog) {
		Map<String, Object> datas = routeLog.getDatas();
		Map<String, Object> sourceData = (Map<String, Object>)datas.get("source");
		Map<String, Object> targetData = (Map<String, Object>)datas.get("target");
		
		String routeId = routeLog.getRouteId();
		List<DataMapRule> dataMapRules = this.rules.getRules(routeId);
		
		List<InspectionItem> sourceItems = new ArrayList<>();
		sourceData.forEach((key, value) -> {
			InspectionItem item = InspectionItem.builder()
					.key(key)
					.value(value)
					.build();
			sourceItems.add(item);
		});
		
		// The route starts as Match and is lowered only to Unmatch below, so Unknown items leave
		// it unchanged.
		routeLog.setInspectionResult(InspectionResult.Match);
		
		List<InspectionItem> targetItems = new ArrayList<>();
		targetData.forEach((key, value) -> {
			// When several rules list the same target column, the first rule in the stored list
			// wins.
			DataMapRule dataMapRule = dataMapRules.stream()
				.filter(rule -> rule.getTargetColumns().stream().anyMatch(col -> col.getName().equals(key)))
				.findFirst()
				.orElse(null);
			if(dataMapRule == null) {
				InspectionItem item = InspectionItem.builder()
						.key(key)
						.value(value)
						.expectedValue(null)
						.result(InspectionResult.Unknown)
						.build();
				targetItems.add(item);
				return;
			}
			// With no method, the expected value is copied from one source column, the first that
			// the column set yields.
			String sourceKey = dataMapRule.getSourceColumns().iterator().next().getName();
			RuleDetail ruleDetail = dataMapRule.getRuleDetail();
			
			Object expectedValue = null;
			if(ruleDetail == null || ruleDetail.getMethod() == null) {
				expectedValue = sourceData.get(sourceKey);
			} else if(ruleDetail.getMethod().equals("concat")) {
				Set<DataMapColumn> sourceColumnsSet = dataMapRule.getSourceColumns();
				// Columns are joined in index order, and a missing source value becomes the text
				// "null"; for example, first="A" and last="B" with delimiter "-" give "A-B".
				expectedValue = sourceColumnsSet.stream()
					.sorted(Comparator.comparing(DataMapColumn::getIndex))
					.map(col -> sourceData.get(col.getName()))
					.map(String::valueOf)
					.collect(Collectors.joining(String.valueOf(ruleDetail.getParameters().get("delimiter"))));
			}
			
			// The comparison uses equals, so types count: a concat result is a String, and an
			// Integer 5 is not equal to the String "5".
			InspectionResult result = value.equals(expectedValue) ? InspectionResult.Match : InspectionResult.Unmatch;
			if(result == InspectionResult.Unmatch) {
				routeLog.setInspectionResult(result);
			}
			
			InspectionItem item = InspectionItem.builder()
				.key(key)
				.value(value)
				.expectedValue(expectedValue)
				.result(result)
				.build();
			targetItems.add(item);
		});
		
		DataMapInspection inspection = DataMapInspection.builder()
				.sourceItems(sourceItems)
				.targetItems(targetItems)
				.build();
		routeLog.setInspection(inspection);
		return inspection;
	}
}
