/*
 * Starts the Spring Boot application, with component scanning rooted at this package.
 */
package com.drarenor.aiready.publish;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;

@SpringBootApplication
public class AppTest {
	public static void main(String[] args) {
		SpringApplication.run(AppTest.class, args);
	}

}
