/*
 * Mutable holder for an expression definition with plain getters and setters and no validation;
 * the condition, source code and error message are free text.
 */
package com.drarenor.aiready.publish.dto;

public class ExpressionDefinitionDto {
	/**
	 * 语言
	 */
	private String langue;

	/**
	 * Java类名
	 */
	private String javaClassName;
	
	/**
	 * 条件
	 */
	private String condition;
	
	/**
	 * 源代码
	 */
	private String sourceCode;
	
	/**
	 * 错误信息
	 */
	private String errorMessage;

	/**
	 * The accessors keep the field's spelling, so the bean property name is langue, and any JSON
	 * or bean mapping must use that name.
	 */
	public String getLangue() {
		return langue;
	}

	public void setLangue(String langue) {
		this.langue = langue;
	}

	public String getJavaClassName() {
		return javaClassName;
	}

	public void setJavaClassName(String javaClassName) {
		this.javaClassName = javaClassName;
	}

	public String getCondition() {
		return condition;
	}

	public void setCondition(String condition) {
		this.condition = condition;
	}

	public String getSourceCode() {
		return sourceCode;
	}

	public void setSourceCode(String sourceCode) {
		this.sourceCode = sourceCode;
	}

	public String getErrorMessage() {
		return errorMessage;
	}

	public void setErrorMessage(String errorMessage) {
		this.errorMessage = errorMessage;
	}
	
}
