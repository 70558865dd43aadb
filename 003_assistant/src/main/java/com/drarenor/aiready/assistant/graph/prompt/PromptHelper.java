/*
 * Turns conversation and form data into finished prompt strings. Each builder fetches a template
 * from PromptConstant. All but the intent-vector builder take its raw text with getTemplate() and
 * fill it by position with String.formatted, so argument order must match the order of format
 * specifiers in the loaded text. With String.formatted, a missing argument raises
 * MissingFormatArgumentException, extra arguments are ignored, and a literal percent sign in the
 * text must be written as %%. The intent-vector builder instead renders named variables. Three
 * builders add today's date from the system clock as ISO yyyy-MM-dd.
 */
package com.drarenor.aiready.assistant.graph.prompt;

import java.time.LocalDate;
import java.util.HashMap;
import java.util.Map;

public class PromptHelper {

    public static String buildIntentRecognitionPrompt(String hisChats, String currentQuery){

        return PromptConstant.getIntentRecognitionPromptTemplate().getTemplate().formatted(hisChats, currentQuery);
    }

    /**
     * Rendered through PromptTemplate by name, so the loaded text must use the userMessage and
     * historyDialog keys rather than positional specifiers.
     */
    public static String buildIntentVectorPrompt(String input, String historyDialog){
        Map<String, Object> params = new HashMap<>();
        params.put("userMessage", input);
        params.put("historyDialog", historyDialog);

        return PromptConstant.getIntentVectorPromptTemplate().render(params);
    }

    public static String buildUiEntityPrompt(String input, String jobDesc, Map orderIntent){

        return PromptConstant.getUiEntityPromptTemplate().getTemplate().formatted(input, jobDesc);
    }

    public static String buildText2KvCreatePrompt(String uiEntityContent, String input){

        return PromptConstant.getText2KvCreatePromptTemplate().getTemplate().formatted(uiEntityContent, input, LocalDate.now().toString());
    }

    public static String buildText2KvEditPrompt(String uiEntityContent, String data, String input){

        return PromptConstant.getText2KvEditPromptTemplate().getTemplate().formatted(uiEntityContent, data, input, LocalDate.now().toString());
    }

    public static String buildOpenwinConfirmPrompt(String input, String openwinConfirmContent){

        return PromptConstant.getOpenWinConfirmPromptTemplate().getTemplate().formatted(input, openwinConfirmContent);
    }

    public static String buildValidatePrompt(String validateData, String messages, String uiEntityContent, String formId){

        return PromptConstant.getValidatePromptTemplate().getTemplate().formatted(validateData, messages,uiEntityContent, formId);
    }

    public static String buildToUserPrompt(String data, String uiEntityContent, String formId){

        return PromptConstant.getToUserPromptTemplate().getTemplate().formatted(data,  uiEntityContent, formId, LocalDate.now().toString());
    }

    public static String buildRequestPrompt(String uiEntityContent, String input, String apiMetaData){

        // Input is passed before uiEntityContent here, the reverse of the parameter order, so the
        // template's first specifier receives the user input.
        return PromptConstant.getBuildRequestPromptTemplate().getTemplate().formatted(input, uiEntityContent, apiMetaData);
    }

    public static String buildOpenWinSelectPrompt(String formId, String input, String openWinConfirmData){

        return PromptConstant.getOpenWinSelectPromptTemplate().getTemplate().formatted(formId, input, openWinConfirmData);
    }

    public static String buildSearch2UserPrompt(String data, String uiEntityContent){

        return PromptConstant.getSearch2UserPromptTemplate().getTemplate().formatted(data, uiEntityContent);
    }


}
