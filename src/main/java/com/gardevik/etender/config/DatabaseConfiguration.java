/*
 * Chooses the application's data sources and Liquibase setup by mode. When the app type is "ps" or
 * evaluation is on, the primary source is SQLite and no Liquibase bean is produced. Otherwise the
 * primary source comes from DruidDataSourceBuilder and Liquibase migrates it asynchronously. A
 * second SQLite source is registered in every mode under its own name.
 */
package com.gardevik.etender.config;

import com.gardevik.etender.common.database.DruidDataSourceBuilder;
import com.gardevik.etender.common.sqlite.SQLiteDataSource;
import com.google.common.base.Objects;

import io.github.jhipster.config.liquibase.AsyncSpringLiquibase;

import javax.sql.DataSource;

import liquibase.integration.spring.SpringLiquibase;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.boot.autoconfigure.liquibase.LiquibaseProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;
import org.springframework.context.annotation.Primary;
import org.springframework.core.env.Environment;
import org.springframework.core.task.TaskExecutor;
import org.springframework.transaction.annotation.EnableTransactionManagement;

@Configuration
@EnableTransactionManagement
@Import(AppTypeProperties.class)
public class DatabaseConfiguration {

    private final Logger log = LoggerFactory.getLogger(DatabaseConfiguration.class);

    private final Environment env;

    private AppTypeProperties appTypeProperties;

    public DatabaseConfiguration(Environment env, AppTypeProperties appTypeProperties) {
        this.env = env;
        this.appTypeProperties = appTypeProperties;
    }

    
    /**
     * Marked primary so that injection points without a qualifier get this source rather than
     * sqlitdataSource.
     */
    @Primary
    @Bean(name="mainDataSource")
    public DataSource dataSource() throws Exception {
        if (Objects.equal(appTypeProperties.getType(), "ps") || appTypeProperties.isEvaluate()) {
        	return new SQLiteDataSource();
        } else {
            return DruidDataSourceBuilder.create().build();
        }
    }
    
    /**
     * Always SQLite regardless of mode, for code that asks for it by this name.
     */
    @Bean(name="sqlitdataSource")
    public DataSource sqlitdataSource() throws Exception {
    	return new SQLiteDataSource();
    }

    @Bean
    public SpringLiquibase liquibase(@Qualifier("taskExecutor") TaskExecutor taskExecutor,
                                     LiquibaseProperties liquibaseProperties) throws Exception {

        // Use liquibase.integration.spring.SpringLiquibase if you don't want Liquibase to start asynchronously
        SpringLiquibase liquibase = null;
        if (Objects.equal(appTypeProperties.getType(), "ps")
            || appTypeProperties.isEvaluate()) {
            // Returns null in the SQLite modes, so no changelog is run against the SQLite source.
            liquibase = null;
        } else {
            liquibase = new AsyncSpringLiquibase(taskExecutor, env);

            // Inside a @Configuration class this call goes through the Spring proxy and yields the
            // mainDataSource bean, not a second instance.
            liquibase.setDataSource(dataSource());
            log.info("apptype : " + appTypeProperties.getType());
            liquibase.setChangeLog("classpath:config/liquibase/master.xml");
            liquibase.setContexts(liquibaseProperties.getContexts());
            liquibase.setDefaultSchema(liquibaseProperties.getDefaultSchema());
            liquibase.setDropFirst(liquibaseProperties.isDropFirst());
            // The no-liquibase profile wins over the enabled property; without that profile,
            // liquibaseProperties.isEnabled decides whether migrations run.
            if (env.acceptsProfiles(new String[]{"no-liquibase"})) {
                liquibase.setShouldRun(false);
            } else {
                liquibase.setShouldRun(liquibaseProperties.isEnabled());
                log.debug("Configuring Liquibase");
            }
        }
        return liquibase;
    }

}
