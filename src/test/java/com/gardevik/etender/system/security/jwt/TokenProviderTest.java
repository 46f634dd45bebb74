/*
 * Unit-tests TokenProvider without Spring. Each case builds a provider from a new
 * JHipsterProperties with a Base64 secret and a validity in seconds. It issues tokens for a
 * username/password authentication with ROLE_USER and checks what validateToken and
 * getAuthentication make of them. Expired, tampered, differently signed and malformed tokens come
 * from the same two helpers with changed inputs.
 */
package com.gardevik.etender.system.security.jwt;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import io.github.jhipster.config.JHipsterProperties;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Collections;

import org.junit.jupiter.api.Test;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.authority.SimpleGrantedAuthority;
import org.springframework.security.core.userdetails.UserDetails;

/**
 * 令牌规则: 签发后能还原登录用户; 过期、篡改、别的密钥签发的令牌无效; 没有密钥不能启动
 */
class TokenProviderTest {

    /**
     * Encoded with the standard Base64 alphabet because setBase64Secret takes the key in that
     * form.
     */
    private static final String SECRET = Base64.getEncoder().encodeToString(
        "a-test-secret-of-more-than-sixty-four-bytes-for-hs512-signatures-0123456789".getBytes(StandardCharsets.UTF_8));

    private static TokenProvider provider(String base64Secret, long validitySeconds) {
        JHipsterProperties properties = new JHipsterProperties();
        properties.getSecurity().getAuthentication().getJwt().setBase64Secret(base64Secret);
        properties.getSecurity().getAuthentication().getJwt().setTokenValidityInSeconds(validitySeconds);
        return new TokenProvider(properties);
    }

    private static Authentication login(String email) {
        return new UsernamePasswordAuthenticationToken(email, "pwd",
            Collections.singletonList(new SimpleGrantedAuthority("ROLE_USER")));
    }

    @Test
    void validTokenGivesBackTheUser() {
        TokenProvider tokenProvider = provider(SECRET, 60);
        String jwt = tokenProvider.createToken(login("anna@example.com"), false);

        assertThat(tokenProvider.validateToken(jwt)).isTrue();
        Authentication authentication = tokenProvider.getAuthentication(jwt);
        assertThat(((UserDetails) authentication.getPrincipal()).getUsername()).isEqualTo("anna@example.com");
        // The rebuilt authentication carries the token itself as its credentials, not the
        // password.
        assertThat(authentication.getCredentials()).isEqualTo(jwt);
        assertThat(authentication.getAuthorities()).extracting("authority").containsExactly("ROLE_USER");
    }

    @Test
    void expiredTamperedOrForeignTokensAreRejected() {
        TokenProvider tokenProvider = provider(SECRET, 60);
        // A validity of -1 seconds puts the expiry before the issue time, so the token is already
        // expired when it is created.
        String expired = provider(SECRET, -1).createToken(login("anna@example.com"), false);
        String jwt = tokenProvider.createToken(login("anna@example.com"), false);
        // The dot is escaped because split takes a regex; the parts are header, payload and
        // signature.
        String[] parts = jwt.split("\\.");
        String otherPayload = Base64.getUrlEncoder().withoutPadding().encodeToString(
            "{\"sub\":\"boss@example.com\",\"auth\":\"ROLE_USER\"}".getBytes(StandardCharsets.UTF_8));
        // Keeps the original header and signature but swaps in a payload with another subject, so
        // the signature no longer matches.
        String tampered = parts[0] + "." + otherPayload + "." + parts[2];
        // Signed with a 64-byte key that differs from SECRET, so its signature cannot be checked
        // with SECRET.
        String foreign = provider(Base64.getEncoder().encodeToString(new byte[64]), 60)
            .createToken(login("anna@example.com"), false);

        assertThat(tokenProvider.validateToken(expired)).isFalse();
        assertThat(tokenProvider.validateToken(tampered)).isFalse();
        assertThat(tokenProvider.validateToken(foreign)).isFalse();
        // A string without the three parts gives false rather than an exception.
        assertThat(tokenProvider.validateToken("not-a-jwt")).isFalse();
    }

    @Test
    void noKeyNoStart() {
        // A null secret makes the constructor throw IllegalStateException, so a provider without a
        // key cannot be built.
        assertThatThrownBy(() -> provider(null, 60)).isInstanceOf(IllegalStateException.class);
    }
}
