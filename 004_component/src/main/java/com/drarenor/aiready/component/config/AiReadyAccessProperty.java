/*
 * Binds settings under the aiready.access prefix into nested groups: iam for SSO, and esp and conn
 * for connection URLs. It also holds token, product and mode strings, with iam and esp as the mode
 * defaults.
 */
package com.drarenor.aiready.component.config;

import lombok.Data;
import lombok.ToString;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.context.annotation.Configuration;

/**
 * application.yml，iam相關設定檔
 *
 */
@Configuration
@ConfigurationProperties(prefix = "aiready.access")
@Data
@ToString
public class AiReadyAccessProperty {

	/**
	 * Nested groups are created up front so their url fields bind into existing objects.
	 */
	AiReadySso iam = new AiReadySso();	


    /**
     * esp and conn share the AiReadyConnect type, so each has all three URL properties.
     */
    AiReadyConnect esp = new AiReadyConnect();


    AiReadyConnect conn = new AiReadyConnect();

    /**
     * ready-access的api-token
     */
    private String appToken;

    /**
     * 产品代码
     */
    private String prod;

    /**
     * 版本号
     */
    private String prodVer;

    /**
     * sso登入的方式：iam、env
     */
    private String ssoMode = "iam";


    /**
     * 调用连接registry的方式：esp、connect
     */
    private String callMode = "esp";


    
    @Data
    @ToString
    public static class AiReadySso {
    	/**
    	 * iam的url
    	 */
    	private String url;
    }    

    @Data
    @ToString
    public static class AiReadyConnect {
    	/**
    	 * aireadyConn的url
    	 */
    	private String url;

        /**
         * aireadyEsp的url
         */
        private String espUrl;

        /**
         * mdc的url
         */
        private String MdcUrl;
    }

}
