/*
 * Turns a form's current data into prompt text for the user-confirmation step. Both methods read
 * the form through the compute service with the given edit request and serialize the returned form
 * data to JSON with fastjson. They then pass that JSON, the ui-entity content and the form id to
 * PromptHelper. validateData builds a prompt only when there are validation messages, while toUser
 * always builds one.
 */
package com.drarenor.aiready.assistant.graph;

import com.alibaba.fastjson.JSONObject;
import com.drarenor.aiready.assistant.dto.FormCreateResponse;
import com.drarenor.aiready.assistant.dto.FormEditRequest;
import com.drarenor.aiready.assistant.graph.prompt.PromptHelper;
import com.drarenor.aiready.assistant.http.SmartcomputeService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;
import org.springframework.util.StringUtils;

@Service
public class UserConfirmService {

    private static final Logger logger = LoggerFactory.getLogger(UserConfirmService.class);


    @Autowired
    private SmartcomputeService smartcomputeService;


    /**
     * 验证数据，提取错误信息
     *
     * @param formEditRequest 编辑请求参数
     * @param uiEntityContent ui-entity数据
     * @param messages        验证错误信息，格式为{key:value,key:value}
     * @return 校验提示词，无校验信息时为空字符串
     */
    public String validateData(FormEditRequest formEditRequest, String uiEntityContent, String messages) {
        FormCreateResponse dataResult = smartcomputeService.readFormData(formEditRequest);
        // Caller-supplied messages take precedence, and the server's errors map is used only when
        // none were passed: for example, null messages and errors {name: required} give messages
        // {"name":"required"}.
        if (StringUtils.isEmpty(messages) && !CollectionUtils.isEmpty(dataResult.getErrors())) {
            // 从返回中提取检验信息
            messages = JSONObject.toJSONString(dataResult.getErrors());
        }
        // 无校验信息时无需生成提示词
        if (StringUtils.isEmpty(messages)) {
            // An empty string signals no validation prompt, and the form data is then never
            // serialized.
            return "";
        }

        Object data = dataResult.getFormData();
        String validateData = JSONObject.toJSONString(data);
        String formId = dataResult.getFormId();
        return PromptHelper.buildValidatePrompt(validateData, messages, uiEntityContent, formId);
    }

    public String toUser(FormEditRequest formEditRequest, String uiEntityContent) {
        // Unlike validateData, there is no error check here: the prompt is built from whatever
        // data is read.
        FormCreateResponse dataResult = smartcomputeService.readFormData(formEditRequest);
        Object data = dataResult.getFormData();
        String toUserData = JSONObject.toJSONString(data);
        String formId = dataResult.getFormId();
        return PromptHelper.buildToUserPrompt(toUserData, uiEntityContent, formId);
    }

}
