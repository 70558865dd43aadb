/*
 * Form response stored as a string-keyed map, so arbitrary result entries sit beside the fixed
 * keys vectorClock, serverSeq and errors that the typed accessors read and write.
 */
package com.drarenor.aiready.assistant.dto;

import java.util.HashMap;
import java.util.Map;

import lombok.Data;
import lombok.EqualsAndHashCode;

@EqualsAndHashCode(callSuper = false)
@Data
public class FormResponseBase extends HashMap<String, Object>{
	public Map<String,Long> getVectorClock() {
		// Returns null when the key is absent; the cast is unchecked.
		return (Map<String,Long>)get("vectorClock");
	}
	public void setVectorClock(Map<String,Long> vectorClock) {
		put("vectorClock", vectorClock);
	}
	public Long getServerSeq() {
		return (Long)get("serverSeq");
	}
	public void setServerSeq(Long serverSeq) {
		put("serverSeq", serverSeq);
	}
	public Map<String,Object> getErrors() {
		return (Map<String,Object>)get("errors");
	}
	public void setErrors(Map<String,Object> errors) {
		put("errors", errors);
	}
}
