/*
 * Carries out remote calls by passing the request's service name and body to EspService and
 * returning its response unchanged. It serves as the RemoteCallService for the esp call mode. Its
 * lowest-precedence order places it after other ordered RemoteCallService beans.
 */
package com.drarenor.aiready.access.delegate;

import com.drarenor.aiready.component.config.AiReadyAccessProperty;
import com.drarenor.aiready.component.dto.CallRequest;
import com.drarenor.aiready.component.dto.CallResponse;
import com.drarenor.aiready.component.service.RemoteCallService;
import com.drarenor.aiready.component.spi.EspService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.Ordered;
import org.springframework.core.annotation.Order;
import org.springframework.stereotype.Component;

/**
 * ESP远程调用服务实现
 */
@Component
@Order(Ordered.LOWEST_PRECEDENCE)
public class EspRemoteCallService implements RemoteCallService {
    @Autowired
    AiReadyAccessProperty aiReadyAccessProperty;
    @Autowired
    EspService espService;
    @Override
    public boolean condition() {
        // Matches when callMode is unset or exactly esp, so a missing mode falls back to this
        // service; for example, a callMode of http returns false.
        if(aiReadyAccessProperty.getCallMode()!=null && !"esp".equals(aiReadyAccessProperty.getCallMode())){
            return false;
        }
        return true;
    }

    @Override
    public CallResponse call(CallRequest request) {
        return espService.callApi(request.getServiceName(),request.getBody());
    }
}
