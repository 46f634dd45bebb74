/*
 * Keeps evaluation-project entries in an ExpiryMap keyed by each entry's guid, storing them with a
 * fixed expiry value. Callers either fetch the raw entry or get a JSON reply that reports whether
 * a user is attached and, if so, that user's email and encoded name.
 */
package com.gardevik.etender.evaluation.service;

import com.alibaba.fastjson.JSONObject;
import com.gardevik.etender.common.cache.ExpiryMap;
import com.gardevik.etender.common.util.Base64;
import com.google.common.collect.Maps;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpSession;

import org.springframework.stereotype.Service;
import org.springframework.util.StringUtils;

@Service
public class EvaluationProjectManage {
    /**
     * Expiry value passed with every put.
     */
    private final long EXPIRY = 30000L;
    private final ExpiryMap<String, EvaluationProjectCacheBean> evaluationProjectCache = new ExpiryMap<>(10);


    public void saveEvaluationProject(EvaluationProjectCacheBean evaluationProjectCacheBean) {
        evaluationProjectCache.put(evaluationProjectCacheBean.g, evaluationProjectCacheBean, EXPIRY);
    }

    /**
     * statusCode is 1 in every case; the data field "apply" is true only when an entry exists and
     * its user name is not empty. The username is Base64-encoded and then URL-encoded as UTF-8, so
     * the Base64 characters "+", "/" and "=" become percent escapes; because UTF-8 is always
     * supported, the declared exception is not thrown.
     */
    public JSONObject findEvaluationProject(String guid) throws UnsupportedEncodingException {
        JSONObject result = new JSONObject();
        JSONObject data = new JSONObject();
        result.put("statusCode", 1);
        result.put("data", data);
        EvaluationProjectCacheBean evaluationProjectCacheBean = evaluationProjectCache.get(guid);
        if (evaluationProjectCacheBean == null) {
            data.put("apply",false);
        } else if(!StringUtils.isEmpty(evaluationProjectCacheBean.u)) {
            data.put("apply",true);
            data.put("email",  evaluationProjectCacheBean.e);
            data.put("username",URLEncoder.encode(Base64.encodeToString(evaluationProjectCacheBean.u),"UTF-8"));
        }else{
            data.put("apply",false);
        }
        return result;
    }

    /**
     * Returns the cached entry itself, without the JSON wrapping.
     */
    public EvaluationProjectCacheBean getdEvaluationProject(String guid) {
        return evaluationProjectCache.get(guid);
    }


    /**
     * Cache entry; its g field must be set before saving because it is the key.
     */
    public static class EvaluationProjectCacheBean {
        public String p;
        // guid, used as the cache key
        public String g;

        // email
        public String e;
        // user name
        public String u;
        public HttpSession session;
        /**
         * Starts as an empty map, so a fresh entry has no filters rather than null.
         */
        public Map<Integer, Filter> filters = Maps.newHashMap();

        /**
         * Holds checkbox lists for each filterable column, together with the project they belong
         * to.
         */
        public static class Filter{
            public List<CheckBox>  bqCode;
            public List<CheckBox>  description;
            public List<CheckBox>  unit;
            public List<CheckBox>  tradeCode;
            public List<CheckBox>  elementCode;
            public List<CheckBox>  mjTradeCode;
            public List<CheckBox>  mjDescription;
            public int projectId;
            public static class CheckBox{
                public String name;
                public boolean checked;
            }
        }
    }


}
