/*
 * Looks up base service information for an API from the MDC service, posting the API name and
 * tenant with the user token in a token header. Results are cached, so a repeat lookup with the
 * same key skips the HTTP call.
 */
package com.drarenor.aiready.access.spi;

import com.drarenor.aiready.access.dto.MdcResponse;
import com.drarenor.aiready.component.config.AiReadyAccessProperty;

import java.util.HashMap;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.cache.annotation.Cacheable;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.stereotype.Component;
import org.springframework.web.client.RestTemplate;

@Component
public class MdcService {

    @Autowired
    AiReadyAccessProperty aiReadyAccessProperty;
    
    
    @Autowired
    @Qualifier("accessRestTemplate")
    RestTemplate restTemplate;
    /**
     * The cache key joins token, appCode and apiName; tenantId comes with the token's user.
     */
    @Cacheable(value="aiready:ServiceBaseInfo", key="#token+#appCode+#apiName")
    public MdcResponse ServiceBaseInfo(String token,String apiName,String tenantId,String appCode) {

        // The MDC base URL is read from the esp section of the configuration.
        String url = aiReadyAccessProperty.getEsp().getMdcUrl()+"/restful/standard/mdc/ServiceBaseInfo/get";
        HttpHeaders headers = new HttpHeaders();
        headers.add("Content-Type", "application/json");
        headers.add("token", token);
        
        Map<String,Object> requestMap = new HashMap<>();
        requestMap.put("apiName", apiName);
        requestMap.put("tenantId", tenantId);
        // Both flags are sent as true on every lookup.
        requestMap.put("needIdempotency", true);
        requestMap.put("needDispatch", true);
        
        HttpEntity<Map> requestEntity = new HttpEntity<Map>(requestMap, headers);
        
       
        // Exceptions from the post propagate. Because the cache is filled only from a returned
        // value, a failed lookup is tried again on the next call.
        return restTemplate.postForObject(url, requestEntity, MdcResponse.class);
        
    }
    
}
