package com.gardevik.etender.config;

import com.gardevik.etender.system.security.DomainUserDetailsService;
import com.gardevik.etender.system.security.jwt.JWTFilter;
import com.gardevik.etender.system.security.jwt.TokenProvider;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.http.HttpStatus;
import org.springframework.security.authentication.AuthenticationManager;
import org.springframework.security.authentication.ProviderManager;
import org.springframework.security.authentication.dao.DaoAuthenticationProvider;
import org.springframework.security.config.annotation.web.builders.HttpSecurity;
import org.springframework.security.config.annotation.web.configuration.EnableWebSecurity;
import org.springframework.security.config.http.SessionCreationPolicy;
import org.springframework.security.crypto.bcrypt.BCryptPasswordEncoder;
import org.springframework.security.crypto.password.PasswordEncoder;
import org.springframework.security.web.SecurityFilterChain;
import org.springframework.security.web.authentication.HttpStatusEntryPoint;
import org.springframework.security.web.authentication.UsernamePasswordAuthenticationFilter;

/**
 * 安全配置: 无状态, 请求头 "Authorization: Bearer &lt;jwt&gt;" 登录;
 * 登录前使用的接口和评标接口 (评标桌面版不登录) 不需要登录
 */
@Configuration
@EnableWebSecurity
public class SecurityConfiguration {

    private final TokenProvider tokenProvider;

    public SecurityConfiguration(TokenProvider tokenProvider) {
        this.tokenProvider = tokenProvider;
    }

    /**
     * DomainUserDetailsService 返回的用户密码是 BCrypt 编码的
     */
    @Bean
    public PasswordEncoder passwordEncoder() {
        // BCrypt salts each hash, so the same password encodes differently each time and must be
        // compared through matches rather than by string equality.
        return new BCryptPasswordEncoder();
    }

    /**
     * 控制器登录用: 用户名为 LoginVM 的 JSON, 由 DomainUserDetailsService 校验
     */
    @Bean
    public AuthenticationManager authenticationManager(DomainUserDetailsService userDetailsService,
                                                       PasswordEncoder passwordEncoder) {
        // DaoAuthenticationProvider loads the user by name and checks the submitted password
        // against the stored hash through the encoder, so stored passwords must be BCrypt hashes.
        DaoAuthenticationProvider provider = new DaoAuthenticationProvider();
        provider.setUserDetailsService(userDetailsService);
        provider.setPasswordEncoder(passwordEncoder);
        return new ProviderManager(provider);
    }

    @Bean
    public SecurityFilterChain filterChain(HttpSecurity http) throws Exception {
        // The JWT filter must run before UsernamePasswordAuthenticationFilter so the security
        // context is filled before the authorizeRequests rules are checked. With the STATELESS
        // policy no session holds the login, so every protected request must carry its own token;
        // frame options are disabled so pages may be shown inside frames.
        http
            .csrf().disable()
            .addFilterBefore(new JWTFilter(tokenProvider), UsernamePasswordAuthenticationFilter.class)
            .exceptionHandling().authenticationEntryPoint(new HttpStatusEntryPoint(HttpStatus.UNAUTHORIZED))
            .and()
            .headers().frameOptions().disable()
            .and()
            .sessionManagement().sessionCreationPolicy(SessionCreationPolicy.STATELESS)
            .and()
            .authorizeRequests()
            // 登录、登出、验证码; TBQ 客户端跳转登录
            .antMatchers("/server/api/auth/**").permitAll()
            .antMatchers("/auth/login").permitAll()
            // 邮件验证、重置密码、邮件链接自动登录
            .antMatchers("/server/api/validate/**").permitAll()
            .antMatchers("/server/api/health/**").permitAll()
            .antMatchers("/server/api/triLicenActiv/**").permitAll()
            // 注册前和登录前的用户接口
            .antMatchers("/server/api/user/register", "/server/api/user/check-name",
                "/server/api/user/updatePrivacyStatus", "/server/api/user/isLogin").permitAll()
            // 评标 (桌面版, 不登录)
            .antMatchers("/server/api/consultants-evaluation/**").permitAll()
            .antMatchers("/server/api/evaluation/**").permitAll()
            .antMatchers("/server/api/submission/**").permitAll()
            .antMatchers("/server/api/ynexcel/**").permitAll()
            .antMatchers("/server/api/project/evaluation/exportErrorExcel").permitAll()
            .antMatchers("/etender/client/**", "/client/**").permitAll()
            .antMatchers("/server/api/**").authenticated()
            .anyRequest().permitAll();
        return http.build();
    }
}
