/*
 * Enables binding of StorageProperties and, when the storagespace health indicator is enabled,
 * registers a StorageSpaceHealthIndicator on the injected StorageService unless a bean named
 * storageSpaceHealthIndicator already exists. It is applied before the actuator's endpoint
 * auto-configuration.
 */
package com.gardevik.etender.common.storage;

import org.springframework.boot.actuate.autoconfigure.endpoint.EndpointAutoConfiguration;
import org.springframework.boot.actuate.autoconfigure.health.ConditionalOnEnabledHealthIndicator;
import org.springframework.boot.autoconfigure.AutoConfigureBefore;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
@AutoConfigureBefore({ EndpointAutoConfiguration.class })
@EnableConfigurationProperties({StorageProperties.class})
public class StorageSpaceHealthIndicatorAutoConfiguration {

    public StorageSpaceHealthIndicatorAutoConfiguration(StorageService storageService) {
    }

    // The nested class lets the enabled-indicator condition gate only the health bean, not the
    // properties binding.
    @Configuration
    @ConditionalOnEnabledHealthIndicator("storagespace")
    public static class DiskSpaceHealthIndicatorConfiguration {

        @Bean
        @ConditionalOnMissingBean(name = "storageSpaceHealthIndicator")
        public StorageSpaceHealthIndicator storageSpaceHealthIndicator(StorageService storageService) {
            return new StorageSpaceHealthIndicator(storageService);
        }

    }

}
