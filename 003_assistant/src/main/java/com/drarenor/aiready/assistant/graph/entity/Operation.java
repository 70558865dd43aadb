package com.drarenor.aiready.assistant.graph.entity;

import lombok.Data;

/**
 * One change of a form edit: an operation on a path with its value.
 */
@Data
public class Operation {
    private String op;
    private String path;
    private Object value;
}
