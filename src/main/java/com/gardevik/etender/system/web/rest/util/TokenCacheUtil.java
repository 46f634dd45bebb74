/*
 * Keeps captcha keys in the Spring cache named tokenCache, keyed by a caller-chosen token string.
 * setToken stores a key and getToken reads it back, so getToken expects setToken to have run first
 * for the same token.
 */
package com.gardevik.etender.system.web.rest.util;

import com.gardevik.etender.dto.CaptchaEntity;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.cache.Cache;
import org.springframework.cache.CacheManager;
import org.springframework.cache.support.SimpleValueWrapper;
import org.springframework.stereotype.Service;

@Service
public class TokenCacheUtil {

    private final Logger logger = LoggerFactory.getLogger(getClass());

    public CacheManager cacheManager;

    public static final String TOKEN_CACHE_KEY = "tokenCache";
    public static final String DEFAUL_PASSWORD = "etender";

    public TokenCacheUtil(CacheManager cacheManager) {
        this.cacheManager = cacheManager;
    }

    public void setToken(String codeToken, CaptchaEntity captchaEntity) {
        Cache tokenCache = cacheManager.getCache(TOKEN_CACHE_KEY);
        // Only the captcha key string is cached, not the whole entity, which is why getToken can
        // cast the value to String.
        tokenCache.put(codeToken,captchaEntity.getCaptchaKey());
        logger.info("captcha key cached");
    }


    public String getToken(String codeToken){
        Object o= cacheManager.getCache(TOKEN_CACHE_KEY).get(codeToken);
        // The cache lookup returns a value wrapper, and this cast assumes the wrapper is a
        // SimpleValueWrapper.
        SimpleValueWrapper sw = (SimpleValueWrapper) o;
        return (String)sw.get();
    }
}
