package com.drarenor.aiready.assistant.dto;

import java.util.HashMap;
import java.util.Map;

import lombok.Data;
import lombok.EqualsAndHashCode;

@EqualsAndHashCode(callSuper = false)
@Data
public class FormResponseBase extends HashMap<String, Object>{
	/**
	 * Fields are stored as map entries under fixed keys. Getters cast the stored entry, so a
	 * missing key gives null and a wrongly typed value fails with ClassCastException.
	 */
	public Map<java.lang.String,java.lang.Long> getVectorClock() {
		return (Map<java.lang.String,java.lang.Long>)get("vectorClock");
	}
	public void setVectorClock(Map<java.lang.String,java.lang.Long> vectorClock) {
		put("vectorClock", vectorClock);
	}
	public Long getServerSeq() {
		return (java.lang.Long)get("serverSeq");
	}
	public void setServerSeq(Long serverSeq) {
		put("serverSeq", serverSeq);
	}
	public Map<java.lang.String,java.lang.Object> getErrors() {
		return (Map<java.lang.String,java.lang.Object>)get("errors");
	}
	public void setErrors(Map<java.lang.String,java.lang.Object> errors) {
		put("errors", errors);
	}
}
