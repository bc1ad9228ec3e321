/*
 * Spring configuration that switches on asynchronous method execution for the application through
 * @EnableAsync.
 */
package com.drateno.common.core.config;

import org.springframework.context.annotation.Configuration;
import org.springframework.scheduling.annotation.EnableAsync;

@Configuration
@EnableAsync
public class AsyncConfig {
}
