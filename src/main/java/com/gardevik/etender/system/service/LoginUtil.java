/*
 * Builds form parameter maps for the authentication server, hands them to CloudAuthService and
 * returns each raw response string unparsed. The login, grant and password-change calls post
 * credential fields to URLs from UrlBuilder, while getAccessTokenInfo adds retries on top of
 * grant. LinkedMultiValueMap keeps the parameters in the order they are added.
 */
package com.gardevik.etender.system.service;

import com.gardevik.etender.common.util.UrlBuilder;
import com.gardevik.etender.system.service.CloudAuthService;
import com.gardevik.etender.system.web.rest.util.StringUtil;

import org.springframework.stereotype.Service;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;

@Service
public class LoginUtil {

    private final CloudAuthService cloudAuthService;

    public LoginUtil(CloudAuthService cloudAuthService) {
        this.cloudAuthService = cloudAuthService;
    }

    /**
     * login by web page
     */
    public String webLogin(String username, String password){
        MultiValueMap<String, String> params = new LinkedMultiValueMap<>();
        params.add("username", username);
        params.add("password", password);
        // webLogin always asks for the password grant; login4V3 lets the caller choose the grant
        // type.
        params.add("grant_type", "password");
        return cloudAuthService.postResponseForLogin(UrlBuilder.buildWebLogin(), params);
    }

    public String updatePrivacyStatus(String email,boolean status){
        MultiValueMap<String, String> params = new LinkedMultiValueMap<>();
        params.add("identity",email);
        // String concatenation turns the boolean into "true" or "false".
        params.add("status",status+"");
        params.add("type","2");
        return cloudAuthService.postResponseForGDPR(UrlBuilder.buildUpdateGDPR(),params);
    }

    /**
     * Unlike webLogin, no grant_type is sent, and the post goes through postResponseFromServer
     * rather than postResponseForLogin.
     */
    public String grant(String username, String password){
        MultiValueMap<String, String> params = new LinkedMultiValueMap<>();
        params.add("username", username);
        params.add("password", password);
        return cloudAuthService.postResponseFromServer(UrlBuilder.buildGrantByPasswordUrl(), params);
    }

    public String modifyPsw(String oldPsw, String newPsw, String access_token) {
        MultiValueMap<String, String> params = new LinkedMultiValueMap<>();
        params.add("p", oldPsw);
        params.add("np", newPsw);
        // The access token goes into the URL and is also passed separately to the server call.
        return cloudAuthService.postResponseFromServer(UrlBuilder.buildModifyPasswordUrl(access_token), params, access_token);
    }

    public String getLoginToken(String access_token){
        return cloudAuthService.getResponseFromServer(UrlBuilder.buildLoginTokenUrl(),access_token);
    }

    /**
     * Calls grant once, then repeats it while the result is empty per StringUtil.isNull and count
     * is at most 5, which gives up to six calls. Example: null, null, null, then JSON means the
     * loop stops with count at 4 and the JSON is returned. If every call fails, null is returned.
     */
    public String getAccessTokenInfo(String email, String password) {
        String access_token_json = grant(email, password);
        int count = 1;
        if (StringUtil.isNull(access_token_json)) {
            do {
                access_token_json = grant(email, password);
                count++;
            } while (StringUtil.isNull(access_token_json) && count <= 5);
        }
        // Any result that StringUtil.isNull treats as empty comes back as null instead.
        if(!StringUtil.isNull(access_token_json)){
            return access_token_json;
        }
        return null;
    }

    /**
     * The caller supplies grant_type, so this one method can serve any grant the login URL
     * accepts.
     */
    public String login4V3(String grant_type, String username, String password){
        MultiValueMap<String, String> params = new LinkedMultiValueMap<>();
        params.add("grant_type", grant_type);
        params.add("username", username);
        params.add("password", password);
        return cloudAuthService.postResponseFromServer(UrlBuilder.buildUserLoginUrl(),params);
    }
}
