/*
 * Supplies the auditor recorded on audited entities: the current user's login from
 * SecurityService, or "system" when none is present.
 */
package com.gardevik.etender.security;

import org.springframework.data.domain.AuditorAware;
import org.springframework.stereotype.Component;

/**
 * Implementation of AuditorAware based on Spring Security.
 */
@Component
public class SpringSecurityAuditorAware implements AuditorAware<String> {

    @Override
    public String getCurrentAuditor() {
        return SecurityService.getCurrentUserLogin().orElse("system");
    }
}
