/*
 * Groups a PublishMetaInfo with a set of table names and two string-keyed maps; the collections
 * start empty and non-null, while metaInfo starts null.
 */
package com.drarenor.aiready.publish.dto;

import com.drarenor.aiready.publish.domain.PublishMetaInfo;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import lombok.Data;

@Data
public class PublishContext {
    private PublishMetaInfo metaInfo;
    /**
     * A HashSet, so adding a table name twice keeps one copy.
     */
    private Set<String> tables = new HashSet<>();
    private Map<String, DictDto> dictMap = new HashMap<>();
    private Map<String, EntityTypeElementDto> entityMap = new HashMap<>();

}
