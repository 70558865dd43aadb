/*
 * Builds Spring AI PromptTemplate objects from prompt texts that PromptLoader returns for fixed
 * names, and PromptHelper fills them. Every getter calls PromptLoader again on each call and wraps
 * the text in a new PromptTemplate, so no template is kept between calls. The two text2kv getters
 * share one system text and join it, with a newline, in front of either the create text or the
 * update text.
 */
package com.drarenor.aiready.assistant.graph.prompt;

import org.springframework.ai.chat.prompt.PromptTemplate;

public class PromptConstant {

    public static PromptTemplate getIntentRecognitionPromptTemplate(){

        return new PromptTemplate(PromptLoader.loadPrompt("intent-analyzer"));
    }

    public static PromptTemplate getIntentVectorPromptTemplate(){

        return new PromptTemplate(PromptLoader.loadPrompt("intentvector-prompt"));
    }

    public static PromptTemplate getUiEntityPromptTemplate(){

        return new PromptTemplate(PromptLoader.loadPrompt("uientity-prompt"));
    }

    public static PromptTemplate getText2KvCreatePromptTemplate(){

        // The system text goes first, so when PromptHelper fills the joined string by position,
        // placeholders in the system text take the leading arguments and placeholders in the
        // create text take the rest.
        String promptSystemTemplateStr = PromptLoader.loadPrompt("text2kv-system-prompt");
        String promptCreateTemplateStr = PromptLoader.loadPrompt("text2kv-create-prompt");

        return new PromptTemplate(promptSystemTemplateStr+"\n"+promptCreateTemplateStr);
    }

    public static PromptTemplate getText2KvEditPromptTemplate(){

        // Same joining as the create variant with the update text second, so both variants share
        // the system text's placeholders at the front.
        String promptSystemTemplateStr = PromptLoader.loadPrompt("text2kv-system-prompt");
        String promptUpdateTemplateStr = PromptLoader.loadPrompt("text2kv-update-prompt");

        return new PromptTemplate(promptSystemTemplateStr+"\n"+promptUpdateTemplateStr);
    }

    public static PromptTemplate getOpenWinConfirmPromptTemplate(){

        return new PromptTemplate(PromptLoader.loadPrompt("openwin-confirm-pormpt"));
    }

    public static PromptTemplate getValidatePromptTemplate(){

        return new PromptTemplate(PromptLoader.loadPrompt("validate-prompt"));
    }

    public static PromptTemplate getToUserPromptTemplate(){

        return new PromptTemplate(PromptLoader.loadPrompt("touser-prompt"));
    }

    public static PromptTemplate getBuildRequestPromptTemplate(){

        return new PromptTemplate(PromptLoader.loadPrompt("buildrequest-prompt"));
    }

    public static PromptTemplate getOpenWinSelectPromptTemplate(){

        return new PromptTemplate(PromptLoader.loadPrompt("openwin-select-pormpt"));
    }

    public static PromptTemplate getSearch2UserPromptTemplate(){

        return new PromptTemplate(PromptLoader.loadPrompt("search2user-prompt"));
    }

}
