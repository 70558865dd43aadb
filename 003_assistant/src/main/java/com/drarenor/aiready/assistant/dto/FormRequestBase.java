/*
 * Form request payload naming the job, form, user, tenant and product, plus a vector clock,
 * free-form parameters and an optional action.
 */
package com.drarenor.aiready.assistant.dto;

import java.util.HashMap;
import java.util.Map;

import lombok.Data;

@Data
public class FormRequestBase {
	@Data
	public static class Action {
		private String apiId;
		private String dataConnectorName;
	}
	private String jobCode;
	private String typekey;
	private String formId;
	private String userId;
	private String tenantId;
	/**
	 * Product fields hold "default" and "1.0" unless explicitly set.
	 */
	private String productId = "default";
	private String productVersion = "1.0";
	private Map<String, Long> vectorClock = new HashMap<String, Long>();
	private Map<String, Object> parameter;
	private Action action;
}
