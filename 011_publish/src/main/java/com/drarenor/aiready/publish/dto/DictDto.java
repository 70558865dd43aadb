package com.drarenor.aiready.publish.dto;

import java.util.List;

import lombok.Data;

/**
 * A dictionary of dict.json.
 */
@Data
public class DictDto {
    private String code;
    private List<DictItemDto> items;
}
