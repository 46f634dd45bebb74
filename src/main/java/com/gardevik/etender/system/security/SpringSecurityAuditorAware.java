package com.gardevik.etender.system.security;

import java.util.Optional;

import org.springframework.data.domain.AuditorAware;
import org.springframework.stereotype.Component;

/**
 * Implementation of {@link org.springframework.data.domain.AuditorAware} based on Spring
 * Security.
 */
@Component
public class SpringSecurityAuditorAware implements AuditorAware<String> {

    @Override
    public Optional<String> getCurrentAuditor() {
        return Optional.of(SecurityService.getCurrentUserLogin().orElse("system"));
    }
}
