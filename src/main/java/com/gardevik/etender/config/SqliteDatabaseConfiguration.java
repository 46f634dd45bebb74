/*
 * Spring configuration that registers the SQLite data source and switches on JPA repositories for
 * the dao.sqlite package, JPA auditing through the springSecurityAuditorAware bean, and
 * annotation-driven transactions.
 */
package com.gardevik.etender.config;

import com.gardevik.etender.common.sqlite.SQLiteDataSource;

import javax.sql.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;
import org.springframework.data.jpa.repository.config.EnableJpaAuditing;
import org.springframework.data.jpa.repository.config.EnableJpaRepositories;
import org.springframework.transaction.annotation.EnableTransactionManagement;

/**
 * 配置数据库存
 */
@Configuration
@EnableJpaRepositories("com.gardevik.etender.dao.sqlite")
@EnableJpaAuditing(auditorAwareRef = "springSecurityAuditorAware")
@EnableTransactionManagement
@Import(AppTypeProperties.class)
public class SqliteDatabaseConfiguration {

    private final Logger log = LoggerFactory.getLogger(SqliteDatabaseConfiguration.class);

    /**
     * sqlit的datasource配置
     */
    @Bean(name = "sqliteDataSource")
    public DataSource sqliteDataSource() {
        this.log.info("init SQLiteDataSource");
        // Registered under the name sqliteDataSource so other beans can select it by that
        // qualifier.
        return new SQLiteDataSource();
    }
}
