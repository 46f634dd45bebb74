/*
 * Spring service that passes user lookups to CloudAuthService and returns the raw response strings
 * without parsing. getUserInfo sends the caller's access token with the request to the user URL,
 * getUserInfoByEmail delegates directly, and getUserID builds its URL from the identity and sends
 * no token.
 */
package com.gardevik.etender.service.util;

import com.gardevik.etender.common.util.UrlBuilder;
import com.gardevik.etender.service.CloudAuthService;

import org.springframework.stereotype.Service;

@Service
public class UserUtil {

    private final CloudAuthService cloudAuthService;

    public UserUtil(CloudAuthService cloudAuthService) {
        this.cloudAuthService = cloudAuthService;
    }

    public String getUserInfo(String access_token) {
        return cloudAuthService.getResponseFromServer(UrlBuilder.buildGetUserUrl(), access_token);
    }

    public String getUserInfoByEmail(String email) {
        return cloudAuthService.getUserInfoByEmail(email);
    }

    public String getUserID(String identity){
        return cloudAuthService.getResponseFromServer(UrlBuilder.buildGetUserIDUrl(identity));
    }
}
