/*
 * Binds aiready.httpclient.smartcomputeUrl, or its kebab-case form, into a bean holding the remote
 * service address.
 */
package com.drarenor.aiready.assistant.config;

import lombok.Data;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.context.annotation.Configuration;

@Configuration
@ConfigurationProperties(prefix="aiready.httpclient")
@Data
public class HttpRemoteProp {
	
	private String smartcomputeUrl;

}
