/*
 * Holds shared static constants, currently only the service name value.
 */
package com.drarenor.aiready.graph.rag.common.contant;

public class Constant {

    /**
     * 服务名称(RAG服务)
     */
    public static final String SERVICE_NAME = "graph";
}
