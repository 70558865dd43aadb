/*
 * Builds one bounded thread pool, exposes it wrapped for TransmittableThreadLocal propagation as
 * graphdbOperationExecutor and again as a Spring ConcurrentTaskExecutor, and registers a JVM
 * shutdown hook that drains it. The raw pool is kept in a field so the hook can reach it; the hook
 * therefore acts only once a bean method has created the pool.
 */
package com.drarenor.aiready.graph.rag.management.config;

import com.alibaba.ttl.threadpool.TtlExecutors;

import jakarta.annotation.PostConstruct;

import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import lombok.extern.slf4j.Slf4j;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.scheduling.concurrent.ConcurrentTaskExecutor;

@Configuration
@Slf4j
public class ThreadPoolConfig {

    // 存储原始线程池引用，用于JVM关闭时操作
    private ThreadPoolExecutor rawThreadPoolExecutor;

    /**
     * 创建原始线程池
     * @return 原始线程池实例
     */
    private Executor createRawExecutor() {
        // Sizing: 8 core threads; threads 9 to 16 start only once the 1000-slot queue is full,
        // because ThreadPoolExecutor queues before growing. With 16 busy and 1000 queued,
        // CallerRunsPolicy runs the next task on the submitting thread, slowing the caller instead
        // of dropping work.
        rawThreadPoolExecutor = new ThreadPoolExecutor(
                8,  // 核心线程数
                16, // 最大线程数
                60, // 非核心线程存活时间
                TimeUnit.SECONDS,
                new LinkedBlockingQueue<>(1000), // 任务队列容量
                new ThreadPoolExecutor.CallerRunsPolicy() // 拒绝策略
        );
        return rawThreadPoolExecutor;
    }

    /**
     * GraphDB异步执行线程池
     * @return 异步执行器
     */
    @Bean("graphdbOperationExecutor")
    public Executor graphAsyncExecutor() {
        // 1. 创建TTL包装的线程池
        Executor rawExecutor = createRawExecutor();
        // The TTL wrapper copies TransmittableThreadLocal values from the submitting thread into
        // each task it runs.
        return TtlExecutors.getTtlExecutor(rawExecutor);
    }

    /**
     * graph图数据库并发执行器
     * @return ConcurrentTaskExecutor
     */
    @Bean("graphConcurrentTaskExecutor")
    public ConcurrentTaskExecutor graphConcurrentTaskExecutor() {
        // Inside a @Configuration class this call to graphAsyncExecutor() is routed to the
        // existing singleton bean, so both beans share one pool instead of creating a second.
        return new ConcurrentTaskExecutor(graphAsyncExecutor());
    }

    /**
     * 注册JVM关闭钩子
     * 当JVM关闭时，优先关闭自定义线程池，处理未完成任务
     */
    @PostConstruct
    public void registerThreadPoolShutdownHook() {
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            log.info("===== 触发JVM关闭钩子，开始处理dbOperationExecutor线程池 =====");
            // Null means no bean method ever built the pool; isShutdown covers a pool already
            // closed elsewhere.
            if (rawThreadPoolExecutor == null || rawThreadPoolExecutor.isShutdown()) {
                log.info("dbOperationExecutor线程池已关闭，无需处理");
                return;
            }

            try {
                // 3. 先执行shutdown()，拒绝新任务并等待运行中的任务完成
                rawThreadPoolExecutor.shutdown();
                // 4. 等待最多30秒，确保所有任务执行完成（JVM关闭时需快速响应）
                long timeout = 30L;
                // shutdown lets queued and running tasks finish; if that takes over 30 seconds,
                // shutdownNow interrupts the workers and returns the tasks that never started.
                if (!rawThreadPoolExecutor.awaitTermination(timeout, TimeUnit.SECONDS)) {
                    log.info("线程池等待{}秒仍未关闭，强制中断未完成任务", timeout);
                    // 5. 强制中断运行中的任务，返回未执行的任务列表
                    List<Runnable> unfinishedTasks = rawThreadPoolExecutor.shutdownNow();
                    log.info("强制关闭后，未执行的任务数量：{}", unfinishedTasks.size());
                    // 打印未执行的任务（排查用）
                    if (!unfinishedTasks.isEmpty()) {
                        log.info("未执行的任务示例：{}", unfinishedTasks.get(0).toString());
                    }
                } else {
                    log.info("dbOperationExecutor线程池已优雅关闭，所有任务执行完成");
                }
            } catch (InterruptedException e) {
                // 捕获InterruptedException，确保中断状态
                log.info("等待线程池关闭时被中断，强制关闭线程池");
                // The wait was interrupted, so the pool is stopped at once and the hook thread's
                // interrupt flag is restored.
                rawThreadPoolExecutor.shutdownNow(); // shutdownNow本身不抛异常
                Thread.currentThread().interrupt(); // 恢复中断状态
            }
            log.info("===== dbOperationExecutor线程池关闭钩子执行完成 =====");
        }, "db-operation-executor-shutdown-hook")); // 钩子线程命名，便于日志区分
        log.info("dbOperationExecutor线程池JVM关闭钩子注册成功");
    }
}
