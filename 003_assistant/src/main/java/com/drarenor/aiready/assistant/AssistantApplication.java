/*
 * Spring Boot entry point; @SpringBootApplication scans this package and those below it for
 * components and turns on auto-configuration.
 */
package com.drarenor.aiready.assistant;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;

/**
 * Starts the assistant program.
 */
@SpringBootApplication
public class AssistantApplication {

    public static void main(String[] args) {
        SpringApplication.run(AssistantApplication.class, args);
    }
}
