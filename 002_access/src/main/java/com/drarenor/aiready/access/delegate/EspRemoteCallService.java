/*
 * Routes remote calls through EspService. call forwards the request's service name and body and
 * returns EspService's response unchanged. condition reports whether this implementation fits the
 * configured call mode.
 */
package com.drarenor.aiready.access.delegate;

import com.drarenor.aiready.access.spi.EspService;
import com.drarenor.aiready.component.config.AiReadyAccessProperty;
import com.drarenor.aiready.component.dto.CallRequest;
import com.drarenor.aiready.component.dto.CallResponse;
import com.drarenor.aiready.component.service.RemoteCallService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.annotation.Order;
import org.springframework.stereotype.Component;

@Component
@Order
public class EspRemoteCallService implements RemoteCallService {
    @Autowired
    AiReadyAccessProperty aiReadyAccessProperty;
    @Autowired
    EspService espService;

    @Override
    public boolean condition() {
        // Applies when no call mode is configured or the mode equals "esp" exactly; the comparison
        // is case-sensitive.
        return null==aiReadyAccessProperty.getCallMode()||"esp".equals(aiReadyAccessProperty.getCallMode());
    }

    @Override
    public CallResponse call(CallRequest request) {
        return espService.callApi(request.getServiceName(), request.getBody());
    }
}
