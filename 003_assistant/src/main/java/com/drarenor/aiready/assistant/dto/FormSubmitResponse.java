/*
 * Form submit response; all its data lives in the inherited map.
 */
package com.drarenor.aiready.assistant.dto;

public class FormSubmitResponse extends FormResponseBase {
}
