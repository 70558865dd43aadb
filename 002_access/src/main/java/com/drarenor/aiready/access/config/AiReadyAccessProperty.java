/*
 * Binds settings under aiready.access into nested SSO and connect groups, plus an application
 * token.
 */
package com.drarenor.aiready.access.config;

import lombok.Data;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.context.annotation.Configuration;

@Data
@Configuration
@ConfigurationProperties(prefix = "aiready.access")
public class AiReadyAccessProperty {

    /**
     * Created eagerly so the nested group is never null, even when no aiready.access.connect keys
     * are set.
     */
    AiReadyConnect connect = new AiReadyConnect();

    AiReadySso sso = new AiReadySso();

    private String appToken;

    @Data
    public static class AiReadySso {
        private String url;
        private String loginUri;

        private String validateTokenUri;

        private String userAccountUri;

        private String privilegeUri;
        /**
         * Defaults to iam unless configuration overrides it.
         */
        private String target = "iam";
    }

    @Data
    public static class AiReadyConnect {
        private String url;
        private String callUri;
        private String target = "E10";
    }
}
