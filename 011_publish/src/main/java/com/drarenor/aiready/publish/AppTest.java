package com.drarenor.aiready.publish;

import org.springframework.boot.SpringApplication;

/**
 * Boots a Spring application with this class as its primary source.
 */
public class AppTest {
	public static void main(String[] args) {
		SpringApplication.run(AppTest.class, args);
	}

}
