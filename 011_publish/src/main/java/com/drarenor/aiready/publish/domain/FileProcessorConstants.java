/*
 * Holds the names of the JSON files handled during processing, each built from a business_ or job_
 * prefix plus a base name.
 */
package com.drarenor.aiready.publish.domain;

/**
 * <p>
 * 文件处理程序常量
 * </p>
 */

public interface FileProcessorConstants {
	/**
	 * Interface fields are implicitly public static final, so these concatenations are
	 * compile-time constants.
	 */
	String businessPrefix = "business_";
	String jobPrefix = "job_";
	String business_dataEntityType = businessPrefix + "dataEntityType.json";
	String business_relatedData = businessPrefix + "related-data.json";
	String business_table = businessPrefix + "table.json";
	String business_variable = businessPrefix + "variable.json";
	String job_actionMetadata = jobPrefix + "actionMetadata.json";
	String job_apiMetadata = jobPrefix + "apiMetadata.json";
	String job_formula = jobPrefix + "formula.json";
	String job_job = jobPrefix + "job.json";
	String job_param_convert_dsl = jobPrefix + "param_convert_dsl.json";
	String job_query_case = jobPrefix + "query_case.json";
	String job_ui_dataentitytype = jobPrefix + "ui_dataentitytype.json";
	String job_validator = jobPrefix + "validator.json";
	/**
	 * The constant name differs from its file name: job_dsl resolves to job_page_config.json.
	 */
	String job_dsl = jobPrefix + "page_config.json";
	String job_openWindowConfig = jobPrefix + "openWindowConfig.json";
}
