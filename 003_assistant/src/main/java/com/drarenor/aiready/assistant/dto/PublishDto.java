/*
 * Publish request carrying the table names and a clean flag.
 */
package com.drarenor.aiready.assistant.dto;

import java.util.List;

import lombok.Data;

@Data
public class PublishDto {
    private List<String> tables;
    private Boolean clean;
}
