package com.evrenia.pleiades.common.datamap;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * One column of a data map rule; index orders the source columns that a rule joins.
 */
@Getter
@Setter
@ToString
@Builder
@AllArgsConstructor
public class DataMapColumn {

    private String name;
    private int index;

    /**
     * No-argument constructor for deserializers that create the object and then set its fields.
     */
    protected DataMapColumn() {
    }
}
