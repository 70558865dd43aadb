/*
 * Registers a default RestTemplate under the name accessRestTemplate, so injection points can
 * select it by that name.
 */
package com.drarenor.aiready.component.config;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.web.client.RestTemplate;

/**
 * 提供 accessRestTemplate 設定
 */
@Configuration
public class AireadyComponentConfiguration {


    @Bean(value = "accessRestTemplate")
    public RestTemplate accessRestTemplate() {
        return new RestTemplate();
    }

}
