/*
 * Turns a login request into a Spring Security UserDetails by decoding the login string into a
 * LoginVM and dispatching on its login type. TBQ and ETENDER logins are checked by UserService.
 * Token logins load the user behind an active token. Both of these paths get a single ROLE_USER
 * authority and cache the user under currentUser. System logins read SystemUser records with their
 * stored authorities. A path that yields no user ends in UsernameNotFoundException.
 */
package com.gardevik.etender.security;

import com.gardevik.etender.dao.system.UserRepository;
import com.gardevik.etender.domain.User;
import com.gardevik.etender.domain.UserActive;
import com.gardevik.etender.domain.system.SystemUser;
import com.gardevik.etender.service.UserService;
import com.google.common.collect.Lists;

import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.stream.Collectors;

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

/**
 * Authenticate a user from the database.
 */
@Component("userDetailsService")
public class DomainUserDetailsService implements UserDetailsService {

    private final Logger log = LoggerFactory.getLogger(DomainUserDetailsService.class);

    private final UserRepository userRepository;
    private final UserService userService;
    private final CacheManager cacheManager;
    private BCryptPasswordEncoder bCryptPasswordEncoder;

    public DomainUserDetailsService(UserRepository userRepository, UserService userService, CacheManager cacheManager) {
        this.userRepository = userRepository;
        this.userService = userService;
        this.cacheManager = cacheManager;
        this.bCryptPasswordEncoder = new BCryptPasswordEncoder();
    }

    @Override
    @Transactional
    public UserDetails loadUserByUsername(final String login) {
        // The single login argument carries user name, password and login type together, which
        // toLoginVM decodes.
        SecurityService.LoginVM loginVM = SecurityService.LoginVM.toLoginVM(login); //字符串转换为loginVM
        log.debug("Authenticating {}", loginVM.userName);
        UserDetails user = null;
        switch (loginVM.loginType) {
            case TBQ:
            case ETENDER:
                // Any exception from webLogin, its own UsernameNotFoundException included, is
                // printed and leaves user null, so a rejected web login ends in the not-found
                // exception at the end of this method.
                try {
                    user = webLogin(loginVM.userName, loginVM.password);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            // System and token paths are not wrapped, so their UsernameNotFoundException or
            // UserNotActivatedException reaches the caller directly.
            case SYSTEM:
                user = systemLogin(loginVM.userName);
                break;
            case TOKEN:
                user = tokenLogin(loginVM.userName, loginVM.password);
                break;
        }
        Optional<UserDetails> o = Optional.ofNullable(user);
        return o.orElseThrow(() -> new UsernameNotFoundException("User " + loginVM.userName + " was not found in the database"));
    }

    /**
     * The token arrives in the user-name field of the login. The principal returned is the user's
     * email, and the password is a fresh BCrypt hash of the password sent with this login.
     */
    private UserDetails tokenLogin(String token, String password) {
        Optional<User> o = validToken(token);
        Optional<UserDetails> u = o.map(user -> {
            // One cache per email, holding the loaded User under currentUser.
            cacheManager.getCache(user.getEmail()).put("currentUser", user);
            List<GrantedAuthority> grantedAuthorities = Lists.newArrayList();
            grantedAuthorities.add(new SimpleGrantedAuthority("ROLE_USER"));
            return new org.springframework.security.core.userdetails.User(user.getEmail(),
                    bCryptPasswordEncoder.encode(password),
                    grantedAuthorities);
        });

        return u.orElseThrow(() -> new UsernameNotFoundException("User " + token + " was not found in the database"));
    }

    /**
     * An active token yields a UserActive record whose email loads the full User; a null load
     * becomes an empty Optional through map, so tokenLogin rejects the token.
     */
    private Optional<User> validToken(String token) {
        Optional<UserActive> o = userService.getByToken(token);
        return o.map(u -> userService.loadByEmail4Gardevik(u.getEmail()));
    }

    private UserDetails systemLogin(String login) {
        final String lowercaseLogin = login.toLowerCase(Locale.ENGLISH);
        Optional<SystemUser> userByEmailFromDatabase = userRepository.findOneWithAuthoritiesByEmail(lowercaseLogin);
        return userByEmailFromDatabase.map(user -> createSpringSecurityUser(lowercaseLogin, user)).orElseGet(() -> {
            Optional<SystemUser> userByLoginFromDatabase = userRepository.findOneWithAuthoritiesByLogin(lowercaseLogin);
            return userByLoginFromDatabase.map(user -> createSpringSecurityUser(lowercaseLogin, user)).orElseThrow(() -> new UsernameNotFoundException("User " + lowercaseLogin + " was not found in the database"));

        });
    }

    /**
     * Credentials are checked by UserService.grant, and only a return of 0 leads to success; the
     * cache is named after userName exactly as typed.
     */
    private UserDetails webLogin(String userName, String password) throws Exception {
        User user = new User(userName, password);
        int err = userService.grant(user);
        if (err == 0) {
            cacheManager.getCache(userName).put("currentUser", user);
            List<GrantedAuthority> grantedAuthorities = Lists.newArrayList();
            grantedAuthorities.add(new SimpleGrantedAuthority("ROLE_USER"));
            // Hashing the just-accepted password gives the returned details a BCrypt hash of the
            // submitted password rather than a stored one.
            password = bCryptPasswordEncoder.encode(password);
            return new org.springframework.security.core.userdetails.User(userName, password, grantedAuthorities);
        }
        throw new UsernameNotFoundException("User " + userName + " was not found in the database");
    }

    /**
     * The principal name is always the stored login, even when the user was found by email, and
     * the stored password hash passes through unchanged; each Authority name becomes one granted
     * authority.
     */
    private org.springframework.security.core.userdetails.User createSpringSecurityUser(String lowercaseLogin, SystemUser user) {
        if (!user.getActivated()) {
            throw new UserNotActivatedException("User " + lowercaseLogin + " was not activated");
        }
        List<GrantedAuthority> grantedAuthorities = user.getAuthorities().stream()
                .map(authority -> new SimpleGrantedAuthority(authority.getName()))
                .collect(Collectors.toList());
        return new org.springframework.security.core.userdetails.User(user.getLogin(),
                user.getPassword(),
                grantedAuthorities);
    }
}
