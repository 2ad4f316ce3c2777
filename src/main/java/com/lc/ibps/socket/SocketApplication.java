/*
 * Starts the Spring Boot socket service, scanning every com.lc.ibps package for components and
 * turning on @Async method execution.
 */
package com.lc.ibps.socket;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.annotation.Bean;
import org.springframework.scheduling.annotation.EnableAsync;
import org.springframework.scheduling.concurrent.ThreadPoolTaskExecutor;

@EnableAsync
@SpringBootApplication(scanBasePackages = "com.lc.ibps")
public class SocketApplication {

    public static void main(String[] args) {
        SpringApplication.run(SocketApplication.class, args);
    }

    @Bean
    public ThreadPoolTaskExecutor pushMsgExecutor() {
        // Only the thread name prefix is set, so the pool keeps ThreadPoolTaskExecutor's defaults:
        // one core thread and an unbounded queue.
        ThreadPoolTaskExecutor executor = new ThreadPoolTaskExecutor();
        executor.setThreadNamePrefix("push-msg-");
        return executor;
    }
}
