/*
 * One entry of a dict.json dictionary's item list: a code and a name.
 */
package com.drarenor.aiready.publish.dto;

import lombok.Data;

@Data
public class DictItemDto {
    private String code;
    private String name;
}
