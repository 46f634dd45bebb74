/*
 * Registers the MyBatis mapper interfaces found in the dao package as Spring beans.
 */
package com.gardevik.etender.config;

import org.mybatis.spring.annotation.MapperScan;
import org.springframework.context.annotation.Configuration;

@Configuration
@MapperScan("com.gardevik.etender.dao")
public class MybatisConfig {
}
