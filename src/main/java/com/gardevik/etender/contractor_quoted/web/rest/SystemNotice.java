/*
 * Pushes server-sent events to browser clients on two separate channels and reports who is
 * currently submitting quotes for a project. Clients of the first channel are held in maps with a
 * subproject id, and updChangeStatus sends each matching client a quote link and then closes its
 * stream. Clients of the second channel are held in submissionMaps with a project id, while the
 * email of the latest registrant per project goes into the CURRSUBMISSIONP cache.
 * getCurrSubmissionPerson and getCurrSubmission read both to report that person. Because these
 * maps and collaborators are static, the static methods depend on the constructor having run
 * first.
 */
package com.gardevik.etender.contractor_quoted.web.rest;

import com.alibaba.fastjson.JSONObject;
import com.gardevik.etender.dao.Project_QueryMapper;
import com.gardevik.etender.dao.SubprojectMapper;
import com.gardevik.etender.domain.Project_Query;
import com.gardevik.etender.domain.User;
import com.gardevik.etender.system.security.SecurityService;
import com.gardevik.etender.system.service.UserService;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.cache.Cache;
import org.springframework.cache.CacheManager;
import org.springframework.cache.support.SimpleValueWrapper;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.servlet.mvc.method.annotation.SseEmitter;

/**
 * 分包-报价页面变更通知控制层
 *
 */
@RestController
@RequestMapping("/server/api/sysNotice")
@Api(tags = "分包-报价页面变更通知管理")
public class SystemNotice {

    private final Logger logger = LoggerFactory.getLogger(this.getClass());
    private SecurityService securityService;
    /**
     * Static so that the static getCurrSubmission can resolve a user name; it is set only by the
     * constructor.
     */
    private static UserService userService;
    public static CacheManager cacheManager;
    protected SubprojectMapper subprojectMapper;

    /**
     * ConcurrentHashMap lets loops iterate keySet while completion or timeout callbacks remove
     * entries, without a ConcurrentModificationException.
     */
    public static Map<SseEmitter, Integer> maps = new ConcurrentHashMap<SseEmitter, Integer>();
    /** 提交通道 (currUsePerson) 的客户端: 项目 id, 与 maps 的分包工程 id 分开 */
    public static Map<SseEmitter, Integer> submissionMaps = new ConcurrentHashMap<SseEmitter, Integer>();
    /**
     * Shared by every instance and used only to delay removal of timed-out submission clients.
     */
    private static final ScheduledExecutorService scheduledThreadPool = Executors.newScheduledThreadPool(5);
    private static Project_QueryMapper projectQueryMapper;

    /********** 缓存 **********/
    private static final String CURRSUBMISSIONP = "CURRSUBMISSIONP"; //是否有人在提交分包报价

    /**
     * Copies three collaborators into static fields, overwriting them whenever another instance is
     * built.
     */
    public SystemNotice(SecurityService securityService, SubprojectMapper subprojectMapper, UserService userService, CacheManager cacheManager, Project_QueryMapper projectQueryMapper) {
        SystemNotice.userService = userService;
        SystemNotice.cacheManager = cacheManager;
        SystemNotice.projectQueryMapper = projectQueryMapper;
        this.securityService = securityService;
        this.subprojectMapper = subprojectMapper;
    }

    /**
     * Opens a 60-second event stream for one subproject; without a logged-in user the method
     * returns null and registers nothing.
     */
    @RequestMapping(value = "/getAddendum/{subProjectId}", method = RequestMethod.GET)
    @ApiOperation("前端没用到")
    public SseEmitter getAddendum(@PathVariable Integer subProjectId) {
        User user = securityService.getCurrentUser();
        if (null == user) {
            return null;
        }

        // The 60000 ms timeout triggers onTimeout, which drops the entry so stale clients do not
        // stay in maps.
        final SseEmitter emitter = new SseEmitter(60000L);

        // 服务器端挂断时
        emitter.onCompletion(() -> {
            Integer integer = maps.remove(emitter);
        });

        // 服务器端超时
        emitter.onTimeout(() -> {
            Integer integer = maps.remove(emitter);
        });
        maps.put(emitter, subProjectId);
        logger.debug("获取监听客户端：" + user.getEmail() + "----" + subProjectId);
        logger.debug("共有客户个数： " + maps.size());
        return emitter;
    }

    /**
     * Notifies clients of every subproject linked to newProjectId; any failure inside is printed
     * and swallowed, so callers never see an exception.
     */
    public void updChangeStatus(int newProjectId) {
        try {
            logger.debug("变更" + newProjectId);
            if (maps.size() > 0) {
                logger.debug("共有客户" + maps.size());
                // For newProjectId 42 returning [7, 9], a client that registered under subproject
                // 9 receives {"result":"/project/quote/42"}, while one under 8 receives nothing.
                List<Integer> subProjectIds = subprojectMapper.getPrevAllSubProject(newProjectId);
                for (SseEmitter emitter : maps.keySet()) {

                    // 服务器端挂断时
                    emitter.onCompletion(() -> {
                        Integer integer = maps.remove(emitter);
                    });

                    // 服务器端超时
                    emitter.onTimeout(() -> {
                        Integer integer = maps.remove(emitter);
                    });

                    // A callback may remove the emitter after the key was read, so a null value is
                    // skipped rather than unboxed.
                    if (null == maps.get(emitter)) {
                        continue;
                    }
                    int i = maps.get(emitter);
                    if (subProjectIds.contains(i)) {
                        JSONObject jo = new JSONObject();
                        jo.put("result", "/project/quote/" + newProjectId);
                        try {
                            // Each client gets one message and its stream is then completed, so it
                            // must reconnect to hear of later changes.
                            emitter.send(jo);
                            emitter.complete();
                        } catch (Exception ex) {
                            logger.warn("变更通知发送失败：" + i, ex);
                            // A failed send drops only that client; the loop carries on with the
                            // rest.
                            maps.remove(emitter);
                            continue;
                        }
                        logger.debug("变更通知分包工程：" + i + "-----" + jo.toString());
                        logger.info("变更通知分包工程：" + i + "-----" + jo.toString());
                    }
                }
                logger.debug(maps.size() + "");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Both path segments bind by name, so the email in the URL becomes the registered submitter
     * for projectId, overwriting any earlier one.
     */
    @RequestMapping(value = "/currUsePerson/{email}/{projectId}", method = RequestMethod.GET)
    @ApiOperation("前端没用到")
    public SseEmitter currUsePerson(@PathVariable Integer projectId, @PathVariable String email) {
        // Only the timeout callback removes this client: after about 3 s it times out, and 5 s
        // later it leaves submissionMaps, roughly 8 s in all.
        final SseEmitter emitter = new SseEmitter(3000L);
        // 服务器端超时后，5秒后从列表中移除
        emitter.onTimeout(new Runnable() {
            @Override
            public void run() {
                scheduledThreadPool.schedule(new Runnable() {
                    @Override
                    public void run() {
                        submissionMaps.remove(emitter);
                    }
                }, 5, TimeUnit.SECONDS);
            }
        });
        logger.debug("共有客户个数： " + submissionMaps.size());
        submissionMaps.put(emitter, projectId);
        // The cache keeps one email per project id string, so the last caller wins.
        setToken(projectId + "", email);
        logger.debug("共有客户个数： " + submissionMaps.size());
        return emitter;
    }

    /**
     * Returns email and isPost for the projectId query parameter; if clients exist but none match,
     * the body is an empty object.
     */
    @RequestMapping(value = "/getCurrSubmissionPerson", method = RequestMethod.GET)
    @ApiOperation("前端没用到")
    public ResponseEntity<JSONObject> getCurrSubmissionPerson(HttpServletRequest request, HttpServletResponse response) throws Exception {

        try {
            JSONObject jo = new JSONObject();

            String projectId = request.getParameter("projectId");
            try {
                logger.debug("查询是否有人正在评标" + projectId);
                if (submissionMaps.size() > 0) {
                    logger.debug("共有客户" + submissionMaps.size());
                    for (SseEmitter emitter : submissionMaps.keySet()) {
                        if (null == submissionMaps.get(emitter)) {
                            continue;
                        }
                        int i = submissionMaps.get(emitter);
                        // A missing or non-numeric projectId throws here; the inner catch absorbs
                        // it and a 200 response still goes out with whatever jo holds.
                        if (i == Integer.parseInt(projectId)) {
                            // getToken throws when no cache entry exists, which the same inner
                            // catch also absorbs.
                            jo.put("email", getToken(projectId));
                            jo.put("isPost", 0);
                            logger.debug("变更通知分包工程：" + projectId);
                        }
                    }
                    logger.debug(submissionMaps.size() + "");
                } else {
                    // With no submission clients at all, the reply explicitly carries an empty
                    // email.
                    jo.put("email", "");
                    jo.put("isPost", 0);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return ResponseEntity.ok().body(jo);
        } catch (Exception e) {
            e.printStackTrace();
            // Reached only if something outside the inner try fails.
            return ResponseEntity.badRequest().body(null);
        }
    }


    /**
     * 分包报价页面判断原因
     *
     * @param guid
     * @return JSONObject
     * @throws Exception
     */
    public static JSONObject getCurrSubmission(String guid, String projectGuid) throws Exception {

        try {
            JSONObject jo = new JSONObject();
            // Stays 0 when no loaded project's md5 equals guid, so only a client registered under
            // project 0 would then match.
            int projectId = 0;
            // The first project whose extended data has an md5 equal to guid supplies the project
            // id.
            List<Project_Query> listP = projectQueryMapper.loadPrevTBQSubmissionProjectByGUID(projectGuid, "3");
            for (Project_Query pq : listP) {
                if (guid.equals(pq.extendStrToObject().get().md5)) {
                    projectId = pq.getQueryprojectid();
                    break;
                }
            }
            try {
                // Defaults to false so that a failure in the loop still reports no active
                // submitter.
                jo.put("apply", false);
                if (submissionMaps.size() > 0) {
                    for (SseEmitter emitter : submissionMaps.keySet()) {
                        if (null == submissionMaps.get(emitter)) {
                            continue;
                        }
                        int i = submissionMaps.get(emitter);
                        if (i == projectId) {
                            // Looks the cached email up twice, once for the user's name and once
                            // for the email field; a missing cache entry or user throws into the
                            // catch below.
                            jo.put("username", userService.loadByEmail4Gardevik(getToken(projectId + "")).getName());
                            jo.put("email", getToken(projectId + ""));
                            jo.put("apply", true);
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            // The wrapper always carries statusCode 1, even when the inner lookup failed.
            JSONObject result = new JSONObject();
            result.put("statusCode", 1);
            result.put("data", jo);
            return result;
        } catch (Exception e) {
            e.printStackTrace();
            // A null guid or a mapper failure ends here, and callers receive null instead of a
            // wrapper.
            return null;
        }
    }


    public void getMap() {
        logger.debug(maps.size() + "");
    }

    /**
     * 设置是否有人参与了邀标
     */
    public void setToken(String projectId, String email) {
        // Assumes the CURRSUBMISSIONP cache is configured; the key is the project id as a decimal
        // string.
        Cache tokenCache = cacheManager.getCache(CURRSUBMISSIONP);
        tokenCache.put(projectId, email);
    }

    /**
     * 获取是否有人参与了邀标
     */
    public static String getToken(String projectId) {
        // When the key is absent, get returns null and dereferencing it throws a
        // NullPointerException, so callers wrap this call in try blocks.
        SimpleValueWrapper sw = (SimpleValueWrapper) cacheManager.getCache(CURRSUBMISSIONP).get(projectId);
        return (String) sw.get();
    }
}
