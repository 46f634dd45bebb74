/*
 * Produces a DruidDataSource that configures itself once Spring manages it as a bean. Spring first
 * hands it the Environment, then calls afterPropertiesSet. That call copies the standard
 * datasource URL, credentials and optional driver, then binds every spring.datasource.druid.*
 * property onto the same pool.
 */
package com.gardevik.etender.common.database;

import com.alibaba.druid.pool.DruidDataSource;

import org.springframework.beans.factory.InitializingBean;
import org.springframework.boot.context.properties.bind.Bindable;
import org.springframework.boot.context.properties.bind.Binder;
import org.springframework.context.EnvironmentAware;
import org.springframework.core.env.Environment;

/**
 * 按 spring.datasource.* 与 spring.datasource.druid.* 配置创建 Druid 连接池
 */
public class DruidDataSourceBuilder {

    public static DruidDataSourceBuilder create() {
        return new DruidDataSourceBuilder();
    }

    public DruidDataSource build() {
        return new DruidDataSourceWrapper();
    }

    /**
     * Relies on Spring's order: Aware callbacks such as setEnvironment run before
     * afterPropertiesSet. Used outside a Spring container, environment is never set.
     */
    static class DruidDataSourceWrapper extends DruidDataSource implements EnvironmentAware, InitializingBean {

        private transient Environment environment;

        @Override
        public void setEnvironment(Environment environment) {
            this.environment = environment;
        }

        @Override
        public void afterPropertiesSet() {
            setUrl(environment.getProperty("spring.datasource.url"));
            setUsername(environment.getProperty("spring.datasource.username"));
            setPassword(environment.getProperty("spring.datasource.password"));
            String driver = environment.getProperty("spring.datasource.driver-class-name");
            // The driver class is set only when it is configured; otherwise it is left unset.
            if (driver != null) {
                setDriverClassName(driver);
            }
            // Binds after the base settings, so a druid-level key such as
            // spring.datasource.druid.url replaces the value set above. Relaxed names map to
            // setters, for example max-active calls setMaxActive.
            Binder.get(environment).bind("spring.datasource.druid", Bindable.ofInstance((DruidDataSource) this));
        }
    }
}
