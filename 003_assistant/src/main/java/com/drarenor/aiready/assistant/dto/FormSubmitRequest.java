/*
 * Form submit request; adds nothing to the shared base fields.
 */
package com.drarenor.aiready.assistant.dto;

public class FormSubmitRequest extends FormRequestBase {
}
