/*
 * Unit test of DataMapInspector with hand-built rules for route "mapped" and no Spring context.
 * Each target value of a route log is compared with the value its rule derives from the source
 * map, and the log gets an overall result. A target key that no rule maps comes out Unknown and
 * still lets the log match, while one wrong value makes it Unmatch.
 */
package com.evrenia.pleiades.agent.logging.inspection;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.evrenia.pleiades.agent.logging.RouteLog;
import com.evrenia.pleiades.common.datamap.DataMapColumn;
import com.evrenia.pleiades.common.datamap.DataMapRule;
import com.evrenia.pleiades.common.datamap.RuleDetail;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

class DataMapInspectorTest {

    @Test
    void checksEachTargetValueAgainstTheRuleThatMapsIt() {
        StoredDataMapRules rules = new StoredDataMapRules();
        // Three rules: a plain copy of first, a concat of last and first with "/" as delimiter,
        // and a plain copy of last.
        rules.addRule("mapped", List.of(
                DataMapRule.builder()
                        .sourceColumns(Set.of(new DataMapColumn("first", 1)))
                        .targetColumns(Set.of(new DataMapColumn("copied", 1)))
                        .build(),
                DataMapRule.builder()
                        .ruleDetail(RuleDetail.builder().method("concat").parameters(Map.of("delimiter", "/")).build())
                        .sourceColumns(Set.of(new DataMapColumn("last", 2), new DataMapColumn("first", 1)))
                        .targetColumns(Set.of(new DataMapColumn("joined", 1)))
                        .build(),
                DataMapRule.builder()
                        .sourceColumns(Set.of(new DataMapColumn("last", 1)))
                        .targetColumns(Set.of(new DataMapColumn("changed", 1)))
                        .build()));
        DataMapInspector inspector = new DataMapInspector(rules);

        // "unmapped" matches no rule and must come out Unknown without turning the overall result
        // into Unmatch.
        RouteLog matching = routeLog(Map.of("copied", "Gil", "joined", "Gil/Hong", "unmapped", "?"));
        inspector.inspect(matching);
        assertEquals(InspectionResult.Match, matching.getInspectionResult());
        assertEquals(Map.of("copied", InspectionResult.Match, "joined", InspectionResult.Match, "unmapped", InspectionResult.Unknown),
                results(matching));

        // "changed" is copied from last but holds a different value, so it is Unmatch and so is
        // the whole log.
        RouteLog unmatching = routeLog(Map.of("copied", "Gil", "changed", "Kim"));
        inspector.inspect(unmatching);
        assertEquals(InspectionResult.Unmatch, unmatching.getInspectionResult());
        assertEquals(Map.of("copied", InspectionResult.Match, "changed", InspectionResult.Unmatch), results(unmatching));
        // Both source columns, first and last, are reported as source items.
        assertEquals(2, unmatching.getInspection().getSourceItems().size());
    }

    private static RouteLog routeLog(Map<String, Object> target) {
        Map<String, Object> datas = new LinkedHashMap<>();
        datas.put("source", Map.of("first", "Gil", "last", "Hong"));
        // Only the target map changes between cases; the source map under "source" is the same for
        // both logs.
        datas.put("target", target);
        return RouteLog.builder().routeId("mapped").datas(datas).build();
    }

    private static Map<String, InspectionResult> results(RouteLog routeLog) {
        // toMap throws on duplicate keys, so each target key must appear as exactly one item.
        return routeLog.getInspection().getTargetItems().stream()
                .collect(Collectors.toMap(InspectionItem::getKey, InspectionItem::getResult));
    }
}
