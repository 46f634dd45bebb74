package com.gardevik.etender.system.security;

import com.gardevik.etender.domain.User;
import com.gardevik.etender.system.service.UserService;
import com.google.common.collect.Lists;

import java.util.List;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.cache.CacheManager;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.authority.SimpleGrantedAuthority;
import org.springframework.security.core.userdetails.UserDetails;
import org.springframework.security.core.userdetails.UserDetailsService;
import org.springframework.security.core.userdetails.UsernameNotFoundException;
import org.springframework.security.crypto.bcrypt.BCryptPasswordEncoder;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

@Component(value = "userDetailsService")
public class DomainUserDetailsService implements UserDetailsService {

    private final Logger log = LoggerFactory.getLogger(DomainUserDetailsService.class);

    private final UserService userService;

    private final CacheManager cacheManager;

    private BCryptPasswordEncoder bCryptPasswordEncoder;

    public DomainUserDetailsService(UserService userService, CacheManager cacheManager) {
        this.userService = userService;
        this.cacheManager = cacheManager;
        bCryptPasswordEncoder = new BCryptPasswordEncoder();
    }

    @Override
    @Transactional
    public UserDetails loadUserByUsername(final String login)  {
        // the login string is a JSON-serialized LoginVM
        SecurityService.LoginVM loginVM = SecurityService.LoginVM.toLoginVM(login);
        log.debug("Authenticating {}", loginVM.userName);
        UserDetails user = null;
        switch (loginVM.loginType) {
            case TBQ:
            case ETENDER:
                try
                {
                    user = webLogin(loginVM.userName, loginVM.password);
                    break;
                }
                catch(Exception e) {
                    e.printStackTrace();
                    break;
                }
            case TOKEN:
                user = tokenLogin(loginVM.userName, loginVM.password);
                break;
            case SYSTEM:
                break;
        }

        return Optional.ofNullable(user).orElseThrow(() -> new UsernameNotFoundException("User " + loginVM.userName + " was not found in the database"));
    }


    private UserDetails tokenLogin(String token, String password) {
        return validToken(token).map(user -> {

            cacheManager.getCache(user.getEmail()).put("currentUser", user);

            List<GrantedAuthority> grantedAuthorities = Lists.newArrayList();

            grantedAuthorities.add(new SimpleGrantedAuthority("ROLE_USER"));

            return new org.springframework.security.core.userdetails.User(user.getEmail(),
                    bCryptPasswordEncoder.encode(password),
                    grantedAuthorities);

        }).orElseThrow(() -> new UsernameNotFoundException("User " + token + " was not found in the database"));
    }

    private Optional<User> validToken(String token) {
        return userService.getByToken(token).map(userActive -> userService.loadByEmail4Gardevik(userActive.getEmail()));
    }

    private UserDetails webLogin(String userName, String password) throws Exception {
        User user = new User(userName, password);
        if (userService.grant(user) == 0) {
            cacheManager.getCache(userName).put("currentUser", user);
            List<GrantedAuthority> grantedAuthorities = Lists.newArrayList();

            grantedAuthorities.add(new SimpleGrantedAuthority("ROLE_USER"));

            password = bCryptPasswordEncoder.encode(password);
            return new org.springframework.security.core.userdetails.User(userName, password, grantedAuthorities);
        } else {
            throw new UsernameNotFoundException("User " + userName + " was not found in the database");
        }
    }

}
