/*
 * Sends business API calls to an ESP gateway and turns each reply into a CallResponse. callApi
 * wraps the parameter under std_data.parameter and builds digi-* headers from the current login
 * user and configuration. It then posts to the gateway's /CROSS/RESTful endpoint and reads
 * std_data.execution and std_data.parameter from the reply. Header building first asks MdcService
 * for the provider's uid and product name, which override the defaults when present. The host and
 * service maps are serialized to JSON before the digi-key is derived, so every value must be in
 * the maps before that point.
 */
package com.drarenor.aiready.component.spi;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONPath;
import com.drarenor.aiready.component.config.AiReadyAccessProperty;
import com.drarenor.aiready.component.dto.CallResponse;
import com.drarenor.aiready.component.dto.MdcResponse;
import com.drarenor.aiready.component.model.LoginUserInfo;
import com.drarenor.aiready.component.util.AccessUtil;

import java.util.HashMap;
import java.util.Map;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.cache.annotation.Cacheable;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Service;
import org.springframework.web.client.RestTemplate;

@Slf4j
@Service
public class EspService {
    @Autowired
    AiReadyAccessProperty prop;
    @Autowired
    @Qualifier("accessRestTemplate")
    RestTemplate restTemplate;
    @Autowired
    MdcService mdcService;


    /**
     * Whenever the post returns, raw holds the decoded reply map; success is set to false only on
     * a non-"0" execution code or a reply without a std_data map, so other fields keep
     * CallResponse's own defaults.
     */
    public CallResponse callApi(String api, Object parameter) {
        String url = prop.getEsp().getEspUrl() + "/CROSS/RESTful";
        CallResponse resp = new CallResponse();
        HttpHeaders headers = getHeaders(api);
        Object body = buildRequestBody(parameter);
        log.info("call api headers:{},body:{}", headers, body);
        HttpEntity httpEntity = new HttpEntity(body, headers);
        try {
            // Decoding into a HashMap leaves nested values untyped, hence the instanceof checks
            // before each cast below.
            ResponseEntity<HashMap> responseEntity = restTemplate.postForEntity(url, httpEntity, HashMap.class);
            Map result = responseEntity.getBody();
            log.info("call api resp:{}", result);
            resp.setRaw(result);
            if (result != null && result.containsKey("std_data") && result.get("std_data") instanceof Map) {
                //正常
                result = (Map<String, Object>) result.get("std_data");
                /*
                 * 如果有错
                 */
                if (result.containsKey("execution") && result.get("execution") instanceof Map) {
                    var execution = (Map<String, Object>) result.get("execution");
                    // Only the exact string "0" counts as success: a code such as "E001" marks the
                    // call failed, with the description appended to the message when present.
                    if (execution.containsKey("code") && !"0".equals(execution.get("code"))) {
                        String errorMsg = "";
                        if (execution.containsKey("description")) {
                            errorMsg = execution.get("description").toString();
                        }
                        //有错
                        resp.setSuccess(false);
                        resp.setMessage("调用接口失败2，API:" + api + "，错误信息：" + errorMsg);
                    }
                }
                // Parameter data is copied even when execution reported an error, so a failed
                // response can still carry returned data.
                if (result.containsKey("parameter") && result.get("parameter") instanceof Map) {
                    resp.setData(result.get("parameter"));
                }
            } else {
                resp.setSuccess(false);
                // Without a std_data map the gateway's errorMessage field becomes the message; a
                // null body leaves the message null.
                resp.setMessage(result == null ? null : (String) result.get("errorMessage"));
            }
            return resp;
        } catch (Exception e) {
            throw e;
        }

    }

    /**
     * Produces {"std_data":{"parameter":parameter}}, the same envelope the reply parsing in
     * callApi unwraps.
     */
    private Object buildRequestBody(Object parameter) {
        Map std = new HashMap();
        std.put("parameter", parameter);
        Map body = new HashMap();
        body.put("std_data", std);
        return body;
    }

    /**
     * The host map describes the calling product and user; the service map names the target API,
     * product, tenant and provider uid.
     */
    private HttpHeaders getHeaders(String apiName) {
        LoginUserInfo loginUserInfo = AccessUtil.getLoginUserInfoForce();
        Map<String,Object> host=new HashMap<>();
        host.put("prod" ,prop.getProd());
        host.put("ver" ,prop.getProdVer());
        host.put("timezone" ,"+8");
        host.put("timestamp" ,System.currentTimeMillis()+"");
        host.put("lang" ,"zh_CN");
        host.put("ip" ,"");
        host.put("acct" ,loginUserInfo.getVerifyUserId());
        // This put replaces the "zh_CN" value set above with the user's language.
        host.put("lang" ,loginUserInfo.getLang());
        Map<String,Object> service=new HashMap<>();
        service.put("name" ,apiName);
        service.put("prod" ,loginUserInfo.getProductName());
        service.put("tenant_id" ,loginUserInfo.getTenantId());
        // Default uid, kept when the MDC lookup returns nothing usable.
        service.put("uid" ,"E10_6473");
        //增加mdc查询，获取服务提供者信息，查询uid
        MdcResponse mdcResponse= mdcService.ServiceBaseInfo(loginUserInfo.getToken(),apiName,loginUserInfo.getTenantId(),loginUserInfo.getAppCode());
        if(null != mdcResponse) {
            // A path that does not resolve yields null, leaving the matching default in place.
            Object uid = JSONPath.eval(mdcResponse, "$.data.prod.uid");
            Object name = JSONPath.eval(mdcResponse, "$.data.prod.name");
            if(null != uid) {
                service.put("uid", AccessUtil.nonToEmpty(uid));
            }
            if(null != name) {
                service.put("prod", name);
            }
        }
        HttpHeaders headers = new HttpHeaders();
        String digiService = JSON.toJSONString(service);
        String digiHost = JSON.toJSONString(host);
        // The key is derived from the host JSON followed by the service JSON, the same strings
        // sent as digi-host and digi-service.
        var digiKey = AccessUtil.encodeMsg(digiHost+digiService);
        headers.add("digi-service",digiService);
        headers.add("digi-key",digiKey);
        headers.add("digi-host",digiHost);
        headers.add("digi-data-exchange-protocol" ,"1.0");
        headers.add("digi-type","sync");
        headers.add("Content-Type","application/json");

        return headers;
    }
    /**
     * Results are cached under aiready:products keyed by id, so the body runs and prints only on a
     * cache miss; test01("7") returns "ok7".
     */
    @Cacheable(value = "aiready:products",key = "#id")
    public Object test01(String id){
        System.out.println("test01...");
        return "ok"+id;
    }
}
