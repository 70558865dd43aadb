/*
 * Prints the JAVA_TOOL_OPTIONS environment variable when run on its own.
 */
package com.drarenor.aiready.component.util;

public class ComponentUtil {

    public static void main(String[] args) {
        // Prints "null" if the variable is unset.
        System.out.println(System.getenv("JAVA_TOOL_OPTIONS"));
    }
}
