/*
 * Issues and checks signed JWTs. The constructor picks the signing key and the two token lifetimes
 * from JHipster properties; createToken writes the user name as subject and the authorities as one
 * comma-joined claim. validateToken and getAuthentication both parse with the same key, so
 * JWTFilter validates first and only then rebuilds the Authentication from the claims.
 */
package com.gardevik.etender.system.security.jwt;

import io.github.jhipster.config.JHipsterProperties;
import io.jsonwebtoken.Claims;
import io.jsonwebtoken.ExpiredJwtException;
import io.jsonwebtoken.Jwts;
import io.jsonwebtoken.MalformedJwtException;
import io.jsonwebtoken.SignatureAlgorithm;
import io.jsonwebtoken.SignatureException;
import io.jsonwebtoken.UnsupportedJwtException;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collection;
import java.util.Date;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.authority.SimpleGrantedAuthority;
import org.springframework.security.core.userdetails.User;
import org.springframework.stereotype.Component;
import org.springframework.util.StringUtils;

/**
 * JWT 的签发与校验 (HS512)。主题为登录用户 (邮箱), 权限在 "auth" 里。
 * <p>
 * 密钥取 jhipster.security.authentication.jwt.secret, 没有时取 base64-secret;
 * 有效期取 token-validity-in-seconds / token-validity-in-seconds-for-remember-me。
 */
@Component
public class TokenProvider {

    private final Logger log = LoggerFactory.getLogger(TokenProvider.class);

    private static final String AUTHORITIES_KEY = "auth";

    /**
     * Raw HMAC key bytes used both to sign and to verify, so changing the configured secret makes
     * every token issued earlier fail validation.
     */
    private final byte[] secretKey;

    private final long tokenValidityInMilliseconds;

    private final long tokenValidityInMillisecondsForRememberMe;

    public TokenProvider(JHipsterProperties jHipsterProperties) {
        JHipsterProperties.Security.Authentication.Jwt jwt = jHipsterProperties.getSecurity().getAuthentication().getJwt();
        // The plain secret wins over the base64 one when both are set; with neither, construction
        // throws IllegalStateException and the bean cannot be created.
        if (StringUtils.hasText(jwt.getSecret())) {
            this.secretKey = jwt.getSecret().getBytes(StandardCharsets.UTF_8);
        } else if (StringUtils.hasText(jwt.getBase64Secret())) {
            this.secretKey = Base64.getDecoder().decode(jwt.getBase64Secret());
        } else {
            throw new IllegalStateException("No JWT key: set jhipster.security.authentication.jwt.base64-secret");
        }
        // Seconds become milliseconds, for example 86400 s gives 86,400,000 ms.
        this.tokenValidityInMilliseconds = 1000 * jwt.getTokenValidityInSeconds();
        this.tokenValidityInMillisecondsForRememberMe = 1000 * jwt.getTokenValidityInSecondsForRememberMe();
    }

    public String createToken(Authentication authentication, boolean rememberMe) {
        // Authorities are joined with commas, so ROLE_ADMIN and ROLE_USER become
        // "ROLE_ADMIN,ROLE_USER"; a user with no authorities gets a claim with no text.
        String authorities = authentication.getAuthorities().stream()
            .map(GrantedAuthority::getAuthority)
            .collect(Collectors.joining(","));

        long now = System.currentTimeMillis();
        // The expiry is now plus either the remember-me lifetime or the normal one, chosen by the
        // flag.
        Date validity = new Date(now + (rememberMe ? tokenValidityInMillisecondsForRememberMe : tokenValidityInMilliseconds));

        return Jwts.builder()
            .setSubject(authentication.getName())
            .claim(AUTHORITIES_KEY, authorities)
            .signWith(SignatureAlgorithm.HS512, secretKey)
            .setExpiration(validity)
            .compact();
    }

    public Authentication getAuthentication(String token) {
        // Parsing verifies the signature and expiry and throws on failure, so this is meant for
        // tokens that validateToken has already accepted.
        Claims claims = Jwts.parser()
            .setSigningKey(secretKey)
            .parseClaimsJws(token)
            .getBody();

        // Splitting and then dropping blank parts turns "ROLE_USER," into one authority and a
        // claim with no text into none.
        Collection<? extends GrantedAuthority> authorities =
            Arrays.stream(claims.get(AUTHORITIES_KEY).toString().split(","))
                .filter(StringUtils::hasText)
                .map(SimpleGrantedAuthority::new)
                .collect(Collectors.toList());

        User principal = new User(claims.getSubject(), "", authorities);

        // The token string itself serves as the credentials.
        return new UsernamePasswordAuthenticationToken(principal, token, authorities);
    }

    public boolean validateToken(String authToken) {
        // Each rejection is logged at info with its stack at trace and ends in false;
        // IllegalArgumentException covers a null or blank token.
        try {
            Jwts.parser().setSigningKey(secretKey).parseClaimsJws(authToken);
            return true;
        } catch (SignatureException e) {
            log.info("Invalid JWT signature.");
            log.trace("Invalid JWT signature trace: {}", e);
        } catch (MalformedJwtException e) {
            log.info("Invalid JWT token.");
            log.trace("Invalid JWT token trace: {}", e);
        } catch (ExpiredJwtException e) {
            log.info("Expired JWT token.");
            log.trace("Expired JWT token trace: {}", e);
        } catch (UnsupportedJwtException e) {
            log.info("Unsupported JWT token.");
            log.trace("Unsupported JWT token trace: {}", e);
        } catch (IllegalArgumentException e) {
            log.info("JWT token compact of handler are invalid.");
            log.trace("JWT token compact of handler are invalid trace: {}", e);
        }
        return false;
    }
}
