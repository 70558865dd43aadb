/*
 * Spring Boot entry point that scans the MyBatis mapper interfaces in the access.mapper package
 * and turns on Spring's cache annotations.
 */
package com.drarenor.aiready;

import org.mybatis.spring.annotation.MapperScan;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.cache.annotation.EnableCaching;

@SpringBootApplication
@MapperScan("com.drarenor.aiready.access.mapper")
@EnableCaching
public class AppTest {
    public static void main(String[] args) {
        SpringApplication.run(AppTest.class, args);
    }
}
