/*
 * Calls a remote form service to create, read, edit, submit, back-fill and list form data. Each
 * public method puts the current user's tenant id on the caller's request object, posts it as JSON
 * with appCode and token headers through the assistantRestTemplate bean, and reads the reply as a
 * map. When that map's code is 200, its data part becomes the method's response type by a fastjson
 * write-and-parse round trip. Otherwise a new empty response holding codeMsg under message is
 * returned. Exceptions from the call or the conversion reach the caller unchanged, and search also
 * copies listed records under a rows key.
 */
package com.drarenor.aiready.assistant.http;

import com.alibaba.fastjson.JSONObject;
import com.drarenor.aiready.assistant.config.HttpRemoteProp;
import com.drarenor.aiready.assistant.dto.FormCreateRequest;
import com.drarenor.aiready.assistant.dto.FormCreateResponse;
import com.drarenor.aiready.assistant.dto.FormCuiDataCreateResponse;
import com.drarenor.aiready.assistant.dto.FormCuiDataEditResponse;
import com.drarenor.aiready.assistant.dto.FormDataListRequest;
import com.drarenor.aiready.assistant.dto.FormDataListResponse;
import com.drarenor.aiready.assistant.dto.FormEditRequest;
import com.drarenor.aiready.assistant.dto.FormEditResponse;
import com.drarenor.aiready.assistant.dto.FormOpenWinBackFillRequest;
import com.drarenor.aiready.assistant.dto.FormSubmitRequest;
import com.drarenor.aiready.assistant.dto.FormSubmitResponse;
import com.drarenor.aiready.component.model.LoginUserInfo;
import com.drarenor.aiready.component.util.AccessUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Service;
import org.springframework.web.client.RestTemplate;

@Slf4j
@Service
public class SmartcomputeService {

    /**
     * Shared HTTP client; the qualifier selects the bean named assistantRestTemplate, so whatever
     * configuration that bean carries applies to every call here.
     */
    @Autowired
    @Qualifier("assistantRestTemplate")
    private RestTemplate restTemplate;

    /**
     * Supplies the remote base URL; each method appends its own path to getSmartcomputeUrl().
     */
    @Autowired
    HttpRemoteProp prop;

    /**
     * 清单初始化
     * @param formCreateRequest
     * @return
     */
    public FormCuiDataCreateResponse dataInit(FormCreateRequest formCreateRequest) {
        String url = prop.getSmartcomputeUrl() + "/form/cui/create";
        FormCuiDataCreateResponse formCreateResponse = new FormCuiDataCreateResponse();

        // 创建请求头
        HttpHeaders headers = getHeaders();
        // The user is looked up here and again inside getHeaders, so the tenant id and the headers
        // come from two separate AccessUtil lookups.
        LoginUserInfo loginUserInfo = getLoginUserInfo();
        // Overwrites any tenant id the caller set, changing the passed request object itself.
        formCreateRequest.setTenantId(loginUserInfo.getTenantId());
        HttpEntity<FormCreateRequest> httpEntity = new HttpEntity<>(formCreateRequest, headers);

        try {
            // 使用POST请求并在请求体中传递FormCreateRequest对象
            ResponseEntity<HashMap> response = restTemplate.postForEntity(url, httpEntity, HashMap.class);
            Map resp = response.getBody();
            // The code is compared as text, so both a numeric 200 and the string "200" count as
            // success; a body that is null or lacks code raises NullPointerException here.
            if ("200".equals(resp.get("code").toString())) {
                // fastjson writes the untyped data value back to JSON and parses it into
                // FormCuiDataCreateResponse, replacing the empty object created above.
                formCreateResponse = JSONObject.parseObject(JSONObject.toJSONString(resp.get("data")), FormCuiDataCreateResponse.class);
            } else {
                // On any other code the returned object is the empty response with only a message
                // entry; codeMsg must be present, or toString raises NullPointerException.
                formCreateResponse.put("message", resp.get("codeMsg").toString());
            }
            return formCreateResponse;
        } catch (Exception e) {
            // Rethrown as is, so RestTemplate and parsing exceptions propagate without wrapping or
            // logging.
            throw e;
        }

    }

    /**
     * 读取表单零散数据
     * @param formEditRequest
     * @return
     */
    public FormCreateResponse readFormData(FormEditRequest formEditRequest) {
        LoginUserInfo loginUserInfo = getLoginUserInfo();
        formEditRequest.setTenantId(loginUserInfo.getTenantId());
        String url = prop.getSmartcomputeUrl() + "/form/job/read/data";
        FormCreateResponse formCreateResponse = new FormCreateResponse();

        // 创建请求头
        HttpHeaders headers = getHeaders();
        HttpEntity<FormEditRequest> httpEntity = new HttpEntity<>(formEditRequest, headers);

        try {
            // Posts to the job read path; the reply follows the same code, data and codeMsg
            // envelope as the other calls.
            ResponseEntity<HashMap> response = restTemplate.postForEntity(url, httpEntity, HashMap.class);
            Map resp = response.getBody();
            if ("200".equals(resp.get("code").toString())) {
                formCreateResponse = JSONObject.parseObject(JSONObject.toJSONString(resp.get("data")), FormCreateResponse.class);
            } else {
                formCreateResponse.put("message", resp.get("codeMsg").toString());
            }
            return formCreateResponse;
        } catch (Exception e) {
            throw e;
        }
    }

    /**
     * 清单编辑和回填
     * @param formEditRequest
     * @return
     */
    public FormCuiDataEditResponse editData(FormEditRequest formEditRequest) {
        LoginUserInfo loginUserInfo = getLoginUserInfo();
        formEditRequest.setTenantId(loginUserInfo.getTenantId());
        String url = prop.getSmartcomputeUrl() + "/form/cui/edit";
        FormCuiDataEditResponse formEditResponse = new FormCuiDataEditResponse();

        // 创建请求头
        HttpHeaders headers = getHeaders();
        HttpEntity<FormEditRequest> httpEntity = new HttpEntity<>(formEditRequest, headers);

        try {
            ResponseEntity<HashMap> response = restTemplate.postForEntity(url, httpEntity, HashMap.class);
            Map resp = response.getBody();
            // Same success rule as dataInit: a textual code of 200 selects parsing of data, and
            // anything else yields a message-only response.
            if ("200".equals(resp.get("code").toString())) {
                formEditResponse = JSONObject.parseObject(JSONObject.toJSONString(resp.get("data")), FormCuiDataEditResponse.class);
            } else {
                formEditResponse.put("message", resp.get("codeMsg").toString());
            }
            return formEditResponse;
        } catch (Exception e) {
            throw e;
        }
    }

    /**
     * 清单保存和提交
     * @param formSubmitRequest
     * @return
     */
    public FormSubmitResponse submitData(FormSubmitRequest formSubmitRequest) {
        String url = prop.getSmartcomputeUrl() + "/form/job/submit";
        LoginUserInfo loginUserInfo = getLoginUserInfo();
        formSubmitRequest.setTenantId(loginUserInfo.getTenantId());
        FormSubmitResponse formSubmitResponse = new FormSubmitResponse();


        // 创建请求头
        HttpHeaders headers = getHeaders();
        HttpEntity<FormSubmitRequest> httpEntity = new HttpEntity<>(formSubmitRequest, headers);

        try {
            ResponseEntity<HashMap> response = restTemplate.postForEntity(url, httpEntity, HashMap.class);
            Map resp = response.getBody();
            if ("200".equals(resp.get("code").toString())) {
                formSubmitResponse = JSONObject.parseObject(JSONObject.toJSONString(resp.get("data")), FormSubmitResponse.class);
            } else {
                formSubmitResponse.put("message", resp.get("codeMsg").toString());
            }
            return formSubmitResponse;
        } catch (Exception e) {
            throw e;
        }
    }

    /**
     * 查询条件回填
     * @param backFillRequest
     * @return
     */
    public FormEditResponse openWindowBackFilled(FormOpenWinBackFillRequest backFillRequest) {
        LoginUserInfo loginUserInfo = getLoginUserInfo();
        backFillRequest.setTenantId(loginUserInfo.getTenantId());
        String url = prop.getSmartcomputeUrl() + "/form/openWindow/backFilled";
        FormEditResponse formEditResponse = new FormEditResponse();


        // 创建请求头
        HttpHeaders headers = getHeaders();
        HttpEntity<FormOpenWinBackFillRequest> httpEntity = new HttpEntity<>(backFillRequest, headers);

        try {
            ResponseEntity<HashMap> response = restTemplate.postForEntity(url, httpEntity, HashMap.class);
            Map resp = response.getBody();
            if ("200".equals(resp.get("code").toString())) {
                // Parses into FormCuiDataEditResponse while the declared type is FormEditResponse;
                // the assignment compiles only because that class is a subclass of
                // FormEditResponse, so on success callers receive the subtype.
                formEditResponse = JSONObject.parseObject(JSONObject.toJSONString(resp.get("data")), FormCuiDataEditResponse.class);
            } else {
                formEditResponse.put("message", resp.get("codeMsg").toString());
            }
            return formEditResponse;
        } catch (Exception e) {
            throw e;
        }
    }

    /**
     * 清单列表
     * @param formDataListRequest
     * @return
     */
    public FormDataListResponse search(FormDataListRequest formDataListRequest) {
        LoginUserInfo loginUserInfo = getLoginUserInfo();
        formDataListRequest.setTenantId(loginUserInfo.getTenantId());
        String url = prop.getSmartcomputeUrl() + "/form/job/list";
        FormDataListResponse formDataListResponse = new FormDataListResponse();

        // 创建请求头
        HttpHeaders headers = getHeaders();
        HttpEntity<FormDataListRequest> httpEntity = new HttpEntity<>(formDataListRequest, headers);

        try {
            ResponseEntity<HashMap> response = restTemplate.postForEntity(url, httpEntity, HashMap.class);
            Map resp = response.getBody();
            if ("200".equals(resp.get("code").toString())) {
                formDataListResponse = JSONObject.parseObject(JSONObject.toJSONString(resp.get("data")), FormDataListResponse.class);
                // Copies the list payload into a rows entry. If data is {rows:[r1,r2], total:2},
                // rows becomes [r1,r2]. A map without rows, such as {id:7}, goes whole under rows.
                // A list [r1] is copied as is. Absent data, or data of any other type, leaves rows
                // unset.
                if (formDataListResponse.containsKey("data")) {
                    if (formDataListResponse.get("data") instanceof Map) {
                        Map rows = (Map) formDataListResponse.get("data");
                        if (rows.containsKey("rows")) {
                            formDataListResponse.put("rows", rows.get("rows"));
                        } else {
                            formDataListResponse.put("rows", rows);
                        }
                    } else if (formDataListResponse.get("data") instanceof List) {
                        formDataListResponse.put("rows", formDataListResponse.get("data"));
                    }
                }
            } else {
                // Failure path matches the other methods; rows is never set here.
                formDataListResponse.put("message", resp.get("codeMsg").toString());
            }
            return formDataListResponse;
        } catch (Exception e) {
            throw e;
        }
    }

    /**
     * Builds per-request headers from the current user: appCode and token carry the user's app
     * code and token, and the JSON content type and accept values match the map body sent and
     * read.
     */
    private HttpHeaders getHeaders() {
        LoginUserInfo userInfo = getLoginUserInfo();
        // 创建请求头
        HttpHeaders headers = new HttpHeaders();
        headers.add("appCode", userInfo.getAppCode());
        headers.add("token", userInfo.getToken());
        headers.add("Content-Type", "application/json");
        headers.add("Accept", "application/json");
        return headers;
    }

    /**
     * Resolves the current user through AccessUtil. When it returns null, a new LoginUserInfo with
     * fixed tenant, app code and token literals is used, so requests still go out instead of
     * failing with NullPointerException.
     */
    private LoginUserInfo getLoginUserInfo() {
        LoginUserInfo loginUserInfo = AccessUtil.getLoginUserInfo();
        if (loginUserInfo == null) {
            // 本地运行无登录信息时，使用如下账号：
            loginUserInfo = new LoginUserInfo();
            loginUserInfo.setTenantId("YOUR_TENANT_ID");
            loginUserInfo.setAppCode("YOUR_APP_CODE");
            loginUserInfo.setToken("YOUR_TOKEN");
        }
        return loginUserInfo;
    }
}
