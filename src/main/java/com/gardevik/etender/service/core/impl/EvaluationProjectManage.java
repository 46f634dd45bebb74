/*
 * Keeps short-lived evaluation project entries in an in-memory ExpiryMap. Each entry is keyed by
 * the bean's g field and stored with an expiry of 30 * 1000. findEvaluationProject wraps a lookup
 * in JSON that always carries statusCode 1. It reports apply true, with email and an encoded
 * username, only when an entry exists and its u is non-empty. getdEvaluationProject returns the
 * cached bean as it is.
 */
package com.gardevik.etender.service.core.impl;

import com.alibaba.fastjson.JSONObject;
import com.gardevik.etender.common.cache.ExpiryMap;
import com.gardevik.etender.common.util.Base64;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.List;

import javax.servlet.http.HttpSession;

import org.springframework.stereotype.Service;
import org.springframework.util.StringUtils;

@Service
public class EvaluationProjectManage {

    /**
     * 30 * 1000 = 30000, passed as each entry's expiry on put.
     */
    private final long EXPIRY = 30 * 1000;

    private final ExpiryMap<String, EvaluationProjectCacheBean> evaluationProjectCache = new ExpiryMap<>(10L);

    public void saveEvaluationProject(EvaluationProjectCacheBean evaluationProjectCacheBean) {
        this.evaluationProjectCache.put(evaluationProjectCacheBean.g, evaluationProjectCacheBean, EXPIRY);
    }

    public JSONObject findEvaluationProject(String guid) throws UnsupportedEncodingException {
        JSONObject result = new JSONObject();
        JSONObject data = new JSONObject();
        result.put("statusCode", 1);
        result.put("data", data);
        EvaluationProjectCacheBean evaluationProjectCacheBean = this.evaluationProjectCache.get(guid);
        // A missing or expired guid still gives statusCode 1, with apply false in data.
        if (evaluationProjectCacheBean == null) {
            data.put("apply", false);
        } else {
            // An entry whose u is null or empty counts as not applied, even though it is cached.
            if (!StringUtils.isEmpty(evaluationProjectCacheBean.u)) {
                data.put("apply", true);
                data.put("email", evaluationProjectCacheBean.e);
                // The username is encoded with the project's Base64 helper and then URL-encoded as
                // UTF-8, so characters such as + or / reach the client as percent escapes.
                data.put("username", URLEncoder.encode(Base64.encodeToString(evaluationProjectCacheBean.u), "UTF-8"));
            } else {
                data.put("apply", false);
            }
        }
        return result;
    }

    public EvaluationProjectCacheBean getdEvaluationProject(String guid) {
        return this.evaluationProjectCache.get(guid);
    }

    /**
     * Public mutable holder stored as the cache value. Callers fill its fields directly before
     * saving.
     */
    public static class EvaluationProjectCacheBean {
        /**
         * Groups the checkbox lists chosen for a project's evaluation screen, along with that
         * project's id.
         */
        public static class EvalScreen {
            public static class CheckBox {
                public String name;
                public boolean checked;
            }

            public List<CheckBox> description;
            public List<CheckBox> unit;
            public List<CheckBox> tradeCode;
            public List<CheckBox> elementCode;
            public int projectId;
        }

        public String p;
        // guid, used as the cache key
        public String g;
        // email
        public String e;
        // username
        public String u;
        public HttpSession session;
        public EvalScreen screen;
    }
}
