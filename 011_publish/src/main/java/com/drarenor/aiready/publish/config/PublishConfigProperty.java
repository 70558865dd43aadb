/*
 * Binds settings under the aiready.publish prefix; the field initializers supply /tmp directories
 * and cleanup enabled when a setting is absent.
 */
package com.drarenor.aiready.publish.config;

import lombok.Data;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.context.annotation.Configuration;

@Configuration
@ConfigurationProperties(prefix = "aiready.publish")
@Data
public class PublishConfigProperty {
	private String zipDir = "/tmp/zip";
	private String unzipDir = "/tmp/unzip";
	private Boolean cleanFile = true;
}
