package com.drarenor.aiready.component.service;

import com.drarenor.aiready.component.conditional.ConditionInterface;
import com.drarenor.aiready.component.dto.CallRequest;
import com.drarenor.aiready.component.dto.CallResponse;

/**
 * 远程api调用，实现可根据后端调用方不同,在配置时选择对应实现
 * 
 */
public interface RemoteCallService extends ConditionInterface {
    /**
     * 调用后端api
     * 
     * @param request 调用请求
     * @return 调用结果
     */
    public CallResponse call(CallRequest request);
}
