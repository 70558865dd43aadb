/*
 * Keeps at most one message per source key, each with a type string, in a concurrent map.
 * addMessage keeps the first message for a source, while setMessages replaces or removes it.
 * hasError is true when any entry's type is ERROR, ignoring case. Messages read back as "source:
 * message" strings or as per-source maps.
 */
package com.drarenor.aiready.smartcompute.torridity.core;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class BusinessRuleExceptionCollection implements Serializable {
	private static final long serialVersionUID = 1L;

	private static class ExceptionEntry implements Serializable {
		private static final long serialVersionUID = 1L;

		String type;
		String message;

		ExceptionEntry(String type, String message) {
			this.type = type;
			this.message = message;
		}
	}

	/**
	 * ConcurrentHashMap rejects null keys, so a null source throws NullPointerException in add,
	 * set or clear.
	 */
	private final Map<String, ExceptionEntry> sourceEntries = new ConcurrentHashMap<>();
	private static final String DEFAULT_SOURCE = "default";
	private static final String TYPE_ERROR = "ERROR";

	public void addMessage(String message) {
		// Null and empty messages are dropped before the default source is used.
		if (message == null || message.isEmpty()) {
			return;
		}
		addMessage(DEFAULT_SOURCE, message, TYPE_ERROR);
	}

	public void addMessage(String source, String message) {
		addMessage(source, message, TYPE_ERROR);
	}

	public void addMessage(String source, String message, String type) {
		if (message == null || message.isEmpty()) {
			return;
		}
		// First message wins: addMessage("qty", "must be > 0") then addMessage("qty", "too large")
		// keeps "must be > 0" and its type.
		sourceEntries.computeIfAbsent(source, k -> new ExceptionEntry(type, message));
	}

	public void setMessages(String source, String message) {
		setMessages(source, message, TYPE_ERROR);
	}

	public void setMessages(String source, String message, String type) {
		// A null or empty message clears the source, so setMessages("qty", "") acts like
		// clearMessages("qty").
		if (message == null || message.isEmpty()) {
			sourceEntries.remove(source);
		} else {
			sourceEntries.put(source, new ExceptionEntry(type, message));
		}
	}

	public void clearMessages(String source) {
		sourceEntries.remove(source);
	}

	public void clear() {
		sourceEntries.clear();
	}

	/**
	 * A separate collection with the same entries; entries are never changed in place.
	 */
	BusinessRuleExceptionCollection copy() {
		BusinessRuleExceptionCollection copy = new BusinessRuleExceptionCollection();
		copy.sourceEntries.putAll(sourceEntries);
		return copy;
	}

	public boolean hasError() {
		// A null type or any other type string, such as "WARN", does not count as an error.
		return sourceEntries.values().stream()
				.anyMatch(e -> TYPE_ERROR.equalsIgnoreCase(e.type));
	}

	public boolean isEmpty() {
		return sourceEntries.isEmpty();
	}

	public List<String> getMessages() {
		List<String> allMessages = new ArrayList<>();
		// Order follows the map's iteration, not the order messages were added.
		sourceEntries.forEach((key, entry) -> allMessages.add(key + ": " + entry.message));
		return Collections.unmodifiableList(allMessages);
	}

	public Map<String, Map<String, String>> getDetails() {
		Map<String, Map<String, String>> details = new HashMap<>();
		sourceEntries.forEach((k, v) -> {
			Map<String, String> info = new HashMap<>();
			info.put("message", v.message);
			info.put("type", v.type);
			// The code field repeats the source key.
			info.put("code", k);
			details.put(k, info);
		});
		// A fresh mutable map; changing it leaves this collection untouched.
		return details;
	}
}
