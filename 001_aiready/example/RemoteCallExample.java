/*
 * Example run of the remote call path that needs no web server. The user must be on the thread
 * before any call, because RemoteCallService reads its caller through AccessUtil and throws
 * IllegalStateException when there is none. Each response is printed as it comes back.
 */
import com.drarenor.aiready.AppTest;
import com.drarenor.aiready.component.dto.CallRequest;
import com.drarenor.aiready.component.model.LoginUserInfo;
import com.drarenor.aiready.component.service.RemoteCallService;
import com.drarenor.aiready.component.util.AccessUtil;

import java.util.Map;

import org.springframework.boot.WebApplicationType;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.context.ConfigurableApplicationContext;

/**
 * Starts AppTest's context (no web server), sets a logged-in user and calls a known and an unknown
 * service through RemoteCallService (MDC look-up, then ESP), printing each response.
 */
public class RemoteCallExample {
    public static void main(String[] args) {
        ConfigurableApplicationContext context = new SpringApplicationBuilder(AppTest.class)
                .web(WebApplicationType.NONE).run(args);
        LoginUserInfo user = new LoginUserInfo();
        user.setId("u-alice");
        user.setTenantId("T100");
        user.setToken("tok-alice");
        user.setVerifyUserId("alice.e10");
        user.setAppCode("APP01");
        user.setProductName("AiReady Assistant");
        AccessUtil.setLoginUserInfo(user);
        RemoteCallService remoteCallService = context.getBean(RemoteCallService.class);
        // item.unknown is a name the look-up cannot resolve. AccessTest shows such a call
        // returning a failed response rather than throwing, so the loop still reaches the close
        // below.
        for (String service : new String[] {"item.detail.get", "item.unknown"}) {
            System.out.println(service + " -> " + remoteCallService.call(new CallRequest(service, Map.of("itemNo", "A-100"))));
        }
        context.close();
    }
}
