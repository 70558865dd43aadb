/*
 * Turns on MyBatis mapper scanning for the mapper package and, at startup, creates the configured
 * zip and unzip directories.
 */
package com.drarenor.aiready.publish.config;

import jakarta.annotation.PostConstruct;

import java.io.File;

import org.mybatis.spring.annotation.MapperScan;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Configuration;

@Configuration
@MapperScan("com.drarenor.aiready.publish.mapper")
public class PublishConfiguration {
	@Autowired
	PublishConfigProperty publishConfigProperty;
	
	/**
	 * Runs after injection, so publishConfigProperty already holds the bound or default paths;
	 * mkdirs also creates any missing parent directories.
	 */
	@PostConstruct
	public void init() {
		File zipDir = new File(publishConfigProperty.getZipDir());
		if (!zipDir.exists()) {
			zipDir.mkdirs();
		}
		File unzipDir = new File(publishConfigProperty.getUnzipDir());
		if (!unzipDir.exists()) {
			unzipDir.mkdirs();
		}
	}
}
