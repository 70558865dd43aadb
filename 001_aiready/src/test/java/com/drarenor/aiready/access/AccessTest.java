/*
 * Integration tests that start the whole application on a random port, with one stub server
 * answering the IAM, ESP and MDC URLs. Each test starts from the same app_info row and an empty
 * login and service-info cache, and ends with no login user on the thread. The token filter is
 * exercised two ways: over HTTP through /access/test01, and by calling doFilter directly. Remote
 * calls go through the RemoteCallService bean, using a user set by alice(). The last test builds
 * small contexts with ApplicationContextRunner to see which user validator exists for each
 * sso-mode.
 */
package com.drarenor.aiready.access;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.Mockito.mock;

import com.alibaba.fastjson.JSON;
import com.drarenor.aiready.AppTest;
import com.drarenor.aiready.access.delegate.IamUserValidateService;
import com.drarenor.aiready.access.filter.AccessTokenFilter;
import com.drarenor.aiready.access.mapper.AppInfoMapper;
import com.drarenor.aiready.access.service.impl.AppInfoService;
import com.drarenor.aiready.component.config.AiReadyAccessProperty;
import com.drarenor.aiready.component.config.AireadyComponentConfiguration;
import com.drarenor.aiready.component.dto.CallRequest;
import com.drarenor.aiready.component.dto.CallResponse;
import com.drarenor.aiready.component.model.LoginUserInfo;
import com.drarenor.aiready.component.service.RemoteCallService;
import com.drarenor.aiready.component.service.UserValidateService;
import com.drarenor.aiready.component.spi.IamService;
import com.drarenor.aiready.component.util.AccessUtil;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.context.runner.ApplicationContextRunner;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.data.redis.core.StringRedisTemplate;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;

import stubs.StubServer;

/**
 * The access program's jobs through AppTest's context, against PostgreSQL, Redis and the IAM, MDC
 * and ESP stand-ins (stubs/access holds their users and services).
 */
@SpringBootTest(classes = AppTest.class, webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class AccessTest {

    static StubServer stub;

    @Autowired
    TestRestTemplate rest;
    @Autowired
    StringRedisTemplate redis;
    @Autowired
    JdbcTemplate jdbc;
    @Autowired
    AccessTokenFilter filter;
    @Autowired
    RemoteCallService remoteCallService;
    @Autowired
    AiReadyAccessProperty property;

    @DynamicPropertySource
    static void hosts(DynamicPropertyRegistry registry) throws Exception {
        // The stub is started here, not in a @BeforeAll, so that it is already running when the
        // context resolves the three URL properties below. Those properties read stub::url lazily.
        stub = StubServer.start(0, Map.of("iam-users", "../stubs/access/iam-users.json",
                "esp-services", "../stubs/access/esp-services.json"));
        // IAM, ESP and MDC all point at the same stub, which tells them apart by the user and
        // service files given above.
        registry.add("aiready.access.iam.url", stub::url);
        registry.add("aiready.access.esp.esp-url", stub::url);
        registry.add("aiready.access.esp.mdc-url", stub::url);
    }

    @AfterAll
    static void stop() {
        stub.stop();
    }

    @BeforeEach
    void clean() {
        // Upsert keyed on app_code, so every run resets APP01 to product "AiReady Assistant"
        // version "2.1", whatever an earlier test or run left.
        // tokenFilterValidatesCachesAndTest01ReturnsTheUser asserts exactly these values.
        jdbc.update("INSERT INTO app_info (id, app_code, product_name, product_version) VALUES (1, ?, ?, ?)"
                + " ON CONFLICT (app_code) DO UPDATE SET product_name = EXCLUDED.product_name,"
                + " product_version = EXCLUDED.product_version", "APP01", "AiReady Assistant", "2.1");
        // Drops every cached login user and every cached service look-up. Without this, a test
        // could pass from a cache entry an earlier test wrote, and the hasKey checks below would
        // be meaningless.
        redis.delete(redis.keys("aiready::loginUser:tok-*"));
        redis.delete(redis.keys("aiready:ServiceBaseInfo::*"));
    }

    @AfterEach
    void logout() {
        // alice() puts a user into AccessUtil on this thread. Clearing it here keeps that user
        // from reaching remoteCallWithoutLoginUserThrowsTheServicesOwnException.
        AccessUtil.setLoginUserInfo(null);
    }

    /**
     * Sends GET /access/test01 and returns the body as LoginUserInfo, or null when the body is
     * empty, as for an unknown token. The token and appCode headers are added only when non-null;
     * locale is always en_US, which the filter copies into lang.
     */
    LoginUserInfo test01(String token, String appCode) {
        HttpHeaders headers = new HttpHeaders();
        if (token != null) {
            headers.add("token", token);
        }
        if (appCode != null) {
            headers.add("appCode", appCode);
        }
        headers.add("locale", "en_US");
        return rest.exchange("/access/test01", HttpMethod.GET, new HttpEntity<>(headers), LoginUserInfo.class).getBody();
    }

    @Test
    void tokenFilterValidatesCachesAndTest01ReturnsTheUser() {
        LoginUserInfo user = test01("tok-alice", "APP01");
        assertEquals("u-alice", user.getId());
        assertEquals("T100", user.getTenantId());
        assertEquals("alice.e10", user.getVerifyUserId());
        assertEquals("AiReady Assistant", user.getProductName());
        assertEquals("2.1", user.getProductVersion());
        assertEquals("aiready-access", user.getReplicationCode());
        assertEquals("en_US", user.getLang());
        // The cache key is the prefix plus token, a colon and app code. For example, tok-alice and
        // APP01 give aiready::loginUser:tok-alice:APP01. The value is the user serialized as
        // fastjson JSON.
        String cached = redis.opsForValue().get("aiready::loginUser:tok-alice:APP01");
        assertEquals("alice.e10", JSON.parseObject(cached, LoginUserInfo.class).getVerifyUserId());
        // getExpire returns seconds, so the entry written by this one request must still have more
        // than 3500 seconds to live.
        assertTrue(redis.getExpire("aiready::loginUser:tok-alice:APP01") > 3500);
    }

    @Test
    void unknownTokenGetsNoUserAndIsNotCached() {
        assertNull(test01("tok-nobody", "APP01"));
        // A token that fails validation leaves no cache entry, so the cache holds only validated
        // users.
        assertFalse(redis.hasKey("aiready::loginUser:tok-nobody:APP01"));
    }

    @Test
    void withoutAppCodeTheUserHasNoAccountNorProduct() {
        LoginUserInfo user = test01("tok-alice", null);
        assertEquals("u-alice", user.getId());
        assertNull(user.getVerifyUserId());
        assertNull(user.getProductName());
        // With no appCode header the key still gets written, with the literal text null where the
        // app code would be.
        assertTrue(redis.hasKey("aiready::loginUser:tok-alice:null"));
    }

    @Test
    void cachedUserIsUsedWithoutIam() {
        LoginUserInfo cached = new LoginUserInfo();
        cached.setId("u-cached");
        // Seeds the cache in the same key and JSON form the filter writes. The filter must then
        // answer from this entry, giving id u-cached.
        redis.opsForValue().set("aiready::loginUser:tok-cached:APP01", JSON.toJSONString(cached));
        assertEquals("u-cached", test01("tok-cached", "APP01").getId());
    }

    @Test
    void requestWithoutTokenDoesNotInheritTheUserOfTheThread() throws Exception {
        List<LoginUserInfo> seen = new ArrayList<>();
        MockHttpServletRequest withToken = new MockHttpServletRequest("GET", "/access/test01");
        withToken.addHeader("token", "tok-alice");
        // Both requests run through the filter on this one test thread. Each chain lambda records
        // the user AccessUtil holds while the request is inside the chain.
        filter.doFilter(withToken, new MockHttpServletResponse(), (q, r) -> seen.add(AccessUtil.getLoginUserInfo()));
        filter.doFilter(new MockHttpServletRequest("GET", "/access/test01"), new MockHttpServletResponse(),
                (q, r) -> seen.add(AccessUtil.getLoginUserInfo()));
        assertEquals("u-alice", seen.get(0).getId());
        // The second request has no token, and the filter leaves no user for it. The user from the
        // first request is not kept on the thread.
        assertNull(seen.get(1));
    }

    /**
     * Puts the same user RemoteCallExample uses on the current thread and returns it. logout()
     * clears it after each test.
     */
    LoginUserInfo alice() {
        LoginUserInfo user = new LoginUserInfo();
        user.setId("u-alice");
        user.setTenantId("T100");
        user.setToken("tok-alice");
        user.setVerifyUserId("alice.e10");
        user.setAppCode("APP01");
        user.setProductName("AiReady Assistant");
        AccessUtil.setLoginUserInfo(user);
        return user;
    }

    @Test
    void remoteCallLooksTheServiceUpInMdcAndCallsEsp() {
        alice();
        CallResponse response = remoteCallService.call(new CallRequest("item.detail.get", Map.of("itemNo", "A-100")));
        assertTrue(response.isSuccess(), response.getMessage());
        // The stub echoes what ESP received. prod, tenant_id and acct carry E10, the user's tenant
        // and verifyUserId, and parameter carries the request map unchanged.
        Map<?, ?> data = (Map<?, ?>) response.getData();
        assertEquals("E10", data.get("prod"));
        assertEquals("T100", data.get("tenant_id"));
        assertEquals("alice.e10", data.get("acct"));
        assertEquals(Map.of("itemNo", "A-100"), data.get("parameter"));
        // The service-info key joins token, app code and service name with no separator: tok-alice
        // + APP01 + item.detail.get.
        assertTrue(redis.hasKey("aiready:ServiceBaseInfo::tok-aliceAPP01item.detail.get"));
    }

    @Test
    void unknownServiceFails() {
        alice();
        CallResponse response = remoteCallService.call(new CallRequest("item.unknown", Map.of()));
        assertFalse(response.isSuccess());
        // An unknown service comes back as an unsuccessful response whose message names the
        // service; no exception is thrown.
        assertTrue(response.getMessage().contains("no service item.unknown"), response.getMessage());
    }

    @Test
    void remoteCallNeedsTheEspCallMode() {
        alice();
        // property is the context's singleton bean, shared with every other test in this class.
        // The finally block restores "esp" so a failure here cannot change the mode for them.
        property.setCallMode("connect");
        try {
            assertThrows(IllegalStateException.class, () -> remoteCallService.call(new CallRequest("item.detail.get", null)));
        } finally {
            property.setCallMode("esp");
        }
    }

    @Test
    void remoteCallWithoutLoginUserThrowsTheServicesOwnException() {
        IllegalStateException e = assertThrows(IllegalStateException.class,
                () -> remoteCallService.call(new CallRequest("item.detail.get", Map.of())));
        // The exact message is compared, so any change to the service's message text breaks this
        // test.
        assertEquals("无法获取当前用户信息", e.getMessage());
    }

    @Test
    void iamValidationOnlyInIamSsoMode() {
        // A small context holding only these classes, with a Mockito AppInfoMapper, so it needs no
        // database or server. Each run below adds only its own property values.
        ApplicationContextRunner runner = new ApplicationContextRunner()
                .withUserConfiguration(AiReadyAccessProperty.class, AireadyComponentConfiguration.class, IamService.class,
                        AppInfoService.class, IamUserValidateService.class)
                .withBean(AppInfoMapper.class, () -> mock(AppInfoMapper.class));
        // With no sso-mode set, a UserValidateService bean still exists.
        runner.run(context -> assertNotNull(context.getBean(UserValidateService.class)));
        runner.withPropertyValues("aiready.access.sso-mode=iam")
                .run(context -> assertNotNull(context.getBean(UserValidateService.class)));
        // With sso-mode=env, no bean named iamUserValidateService is created.
        runner.withPropertyValues("aiready.access.sso-mode=env")
                .run(context -> assertFalse(context.containsBean("iamUserValidateService")));
    }
}
