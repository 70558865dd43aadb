/*
 * An empty Spring configuration class that declares no beans.
 */
package com.drarenor.aiready.assistant.publish.run;

import org.springframework.context.annotation.Configuration;

@Configuration
public class PublishRunConfiguration {

}
