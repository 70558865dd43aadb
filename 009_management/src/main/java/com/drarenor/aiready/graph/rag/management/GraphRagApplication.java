package com.drarenor.aiready.graph.rag.management;

import lombok.extern.slf4j.Slf4j;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.annotation.EnableAspectJAutoProxy;
import org.springframework.scheduling.annotation.EnableScheduling;

/**
 * GraphRag管理后台服务启动类
 *
 */
@Slf4j
@SpringBootApplication(scanBasePackages = "com.drarenor.aiready.graph.rag")
@EnableScheduling
@EnableAspectJAutoProxy(proxyTargetClass = true, exposeProxy = true)
public class GraphRagApplication {

    /**
     * Scans all of com.drarenor.aiready.graph.rag, not just this package, so beans in sibling
     * packages load too. exposeProxy lets code call its own advised methods through AopContext.
     */
    public static void main(String[] args) {
        SpringApplication.run(GraphRagApplication.class, args);
    }

}
