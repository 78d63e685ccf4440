/*
 * A serializable rule detail holding a method name and a parameter map.
 */
package com.evrenia.pleiades.common.datamap;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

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
public class RuleDetail implements Serializable {

    private String method;
    private Map<String, Object> parameters = new HashMap<>();

    /**
     * Only this constructor keeps the initializer, giving an empty HashMap.
     */
    protected RuleDetail() {
    }
}
