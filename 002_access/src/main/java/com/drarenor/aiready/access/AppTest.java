/*
 * Starts a Spring Boot application that scans this package and its subpackages for components.
 */
package com.drarenor.aiready.access;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;

@SpringBootApplication
public class AppTest {
    public static void main(String[] args) {
        SpringApplication.run(AppTest.class, args);
    }
}
