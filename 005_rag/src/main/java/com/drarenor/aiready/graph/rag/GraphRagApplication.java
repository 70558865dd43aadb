/*
 * Starts the Spring Boot application, which picks up the configuration classes and services under
 * this package.
 */
package com.drarenor.aiready.graph.rag;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;

@SpringBootApplication
public class GraphRagApplication {

	public static void main(String[] args) {
		SpringApplication.run(GraphRagApplication.class, args);
	}

}
