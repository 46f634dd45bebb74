/*
 * Serves a client-facing REST API under /client/v1/api/project: checking whether an evaluation
 * upload exists, submitting evaluation files for background conversion, polling the resulting
 * task, fetching or opening a cached evaluation project, and probing health. Upload and update
 * both create a conversion task, store the file under that task's id, and only then start the
 * task. The returned task id is the key the caller later passes to /task. Open decodes its query
 * parameters into a cache bean, saves it, and redirects the browser when a matching query project
 * exists. Validation failures and caught exceptions in the JSON endpoints answer 400 with an empty
 * body.
 */
package com.gardevik.etender.web.rest.client;

import com.alibaba.fastjson.JSONObject;
import com.codahale.metrics.annotation.Timed;
import com.gardevik.etender.EtenderApp;
import com.gardevik.etender.common.storage.StorageService;
import com.gardevik.etender.common.util.Base64;
import com.gardevik.etender.config.AppTypeProperties;
import com.gardevik.etender.domain.EvaluationFileConvertTask;
import com.gardevik.etender.domain.EvaluationUpdateFileConvertTask;
import com.gardevik.etender.domain.Project_Query;
import com.gardevik.etender.service.core.dto.TenderProjectInfo;
import com.gardevik.etender.service.core.i.ImportEvaluationService;
import com.gardevik.etender.service.core.i.ProjectService;
import com.gardevik.etender.service.core.i.TaskService;
import com.gardevik.etender.service.core.impl.EvaluationProjectManage;
import com.gardevik.etender.service.core.impl.TenderTreeIndexService;
import com.google.common.base.Objects;

import java.net.URLDecoder;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.ResponseEntity;
import org.springframework.util.StringUtils;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;

/**
 * Holds only final references to injected services and keeps no request data in fields.
 */
@RestController
@RequestMapping("/client/v1/api/project")
public class EvaluationClientNOWARResource {
    private final Logger log = LoggerFactory.getLogger(EvaluationClientNOWARResource.class);

    /**
     * Receives each uploaded file keyed by the task id, in the directory named by the third
     * storeFile argument.
     */
    private final StorageService storageService;
    /**
     * Creates, starts and reports on background tasks; the id it hands out is also the storage key
     * for the uploaded file.
     */
    private final TaskService taskService;
    private final ImportEvaluationService importEvaluationService;
    private final EvaluationProjectManage evaluationProjectManage;
    private final ProjectService projectService;
    private final AppTypeProperties appTypeProperties;

    private final TenderTreeIndexService tenderTreeIndexService;

    /**
     * Spring resolves each dependency by type, so the parameter order need not match the field
     * order.
     */
    public EvaluationClientNOWARResource(StorageService storageService, ImportEvaluationService importEvaluationService,
            ProjectService projectService, TaskService taskService, EvaluationProjectManage evaluationProjectManage,
            TenderTreeIndexService tenderTreeIndexService, AppTypeProperties appTypeProperties) {
        this.storageService = storageService;
        this.taskService = taskService;
        this.importEvaluationService = importEvaluationService;
        this.evaluationProjectManage = evaluationProjectManage;
        this.projectService = projectService;
        this.appTypeProperties = appTypeProperties;
        this.tenderTreeIndexService = tenderTreeIndexService;
    }

    /**
     * Answers whether importEvaluationService already holds an upload for the projectguid and guid
     * pair. Both ids must be non-empty, or the request is rejected before any service call.
     */
    @Timed
    @PostMapping("/exists")
    @ResponseBody
    public ResponseEntity<?> exists(@RequestBody JSONObject json) {
        String projectGUID = null;
        String guid = null;
        // A missing body leaves both ids null, and the emptiness check below then turns the
        // request into a 400.
        if (json != null) {
            projectGUID = json.getString("projectguid");
            guid = json.getString("guid");
        }
        if (StringUtils.isEmpty(projectGUID) || StringUtils.isEmpty(guid)) {
            return ResponseEntity.badRequest().body(null);
        }
        try {
            log.debug("exists:");
            TenderProjectInfo tenderProjectInfo = new TenderProjectInfo();
            tenderProjectInfo.projectguid = projectGUID;
            tenderProjectInfo.guid = guid;
            JSONObject result = new JSONObject();
            JSONObject data = new JSONObject();
            // The service result is nested as {"statusCode":1,"data":{"exists":...}}.
            data.put("exists", importEvaluationService.hasUpload(tenderProjectInfo));
            result.put("statusCode", 1);
            result.put("data", data);
            return ResponseEntity.ok().body(result);
        } catch (final Exception e) {
            e.printStackTrace();
            return ResponseEntity.badRequest().body(null);
        }
    }

    /**
     * Queues a multipart part named file for conversion. An empty upload gets a 400 before any
     * task is created.
     */
    @Timed
    @PostMapping("/upload")
    @ResponseBody
    public ResponseEntity<?> upload(@RequestParam("file") MultipartFile file) {
        if (file.isEmpty()) {
            return ResponseEntity.badRequest().body(null);
        }
        try {
            log.debug("upload:");
            // The task is created first so that its id can serve as the key under which the file
            // is stored.
            String taskId = taskService.createTask(EvaluationFileConvertTask.createFileConvertTask("",
                    importEvaluationService));
            storageService.storeFile(file.getInputStream(), taskId,
                    "tbq-client-source-file-dir");

            // Start comes after storeFile, so if storing throws, control jumps to the catch and
            // the created task is never started.
            taskService.startTask(taskId);
            JSONObject result = new JSONObject();
            JSONObject data = new JSONObject();
            // The caller polls /task with this id to follow the conversion.
            data.put("taskId", taskId);
            result.put("statusCode", 1);
            result.put("data", data);
            return ResponseEntity.ok().body(result);
        } catch (final Exception e) {
            e.printStackTrace();
            return ResponseEntity.badRequest().body(null);
        }
    }

    /**
     * Runs the same create, store and start sequence as upload. Here the task comes from
     * EvaluationUpdateFileConvertTask, which also receives tenderTreeIndexService.
     */
    @Timed
    @PostMapping("/update")
    @ResponseBody
    public ResponseEntity<?> update(@RequestParam("file") MultipartFile file) {
        if (file.isEmpty()) {
            return ResponseEntity.badRequest().body(null);
        }
        try {
            log.debug("update:");
            String taskId = taskService.createTask(EvaluationUpdateFileConvertTask.createFileConvertTask("",
                    importEvaluationService, tenderTreeIndexService));
            storageService.storeFile(file.getInputStream(), taskId,
                    "tbq-client-source-file-dir");

            taskService.startTask(taskId);
            JSONObject result = new JSONObject();
            JSONObject data = new JSONObject();
            data.put("taskId", taskId);
            result.put("statusCode", 1);
            result.put("data", data);
            return ResponseEntity.ok().body(result);
        } catch (final Exception e) {
            e.printStackTrace();
            return ResponseEntity.badRequest().body(null);
        }
    }

    /**
     * Returns whatever taskService reports for the id under data.status. An absent body or an
     * empty taskId yields a 400.
     */
    @Timed
    @PostMapping("/task")
    @ResponseBody
    public ResponseEntity<?> findStatus(@RequestBody JSONObject json) {
        String taskId = null;
        if (json != null) {
            taskId = json.getString("taskId");
        }
        if (StringUtils.isEmpty(taskId)) {
            return ResponseEntity.badRequest().body(null);
        }
        try {
            JSONObject result = new JSONObject();
            JSONObject data = new JSONObject();
            data.put("status", taskService.findStatus(taskId));
            result.put("statusCode", 1);
            result.put("data", data);
            return ResponseEntity.ok().body(result);
        } catch (final Exception e) {
            e.printStackTrace();
            return ResponseEntity.badRequest().body(null);
        }
    }

    /**
     * Requires both projectguid and guid, but the lookup itself is keyed by guid. Its result
     * becomes the body directly, without the statusCode/data envelope.
     */
    @Timed
    @PostMapping("/apply")
    @ResponseBody
    public ResponseEntity<?> apply(@RequestBody JSONObject json) {
        String projectGUID = null;
        String guid = null;
        if (json != null) {
            projectGUID = json.getString("projectguid");
            guid = json.getString("guid");
        }
        if (StringUtils.isEmpty(projectGUID) || StringUtils.isEmpty(guid)) {
            return ResponseEntity.badRequest().body(null);
        }
        try {
            log.debug("apply:");
            return ResponseEntity.ok().body(evaluationProjectManage.findEvaluationProject(guid));
        } catch (final Exception e) {
            e.printStackTrace();
            return ResponseEntity.badRequest().body(null);
        }
    }

    /**
     * Browser-facing GET. Each of p, g, e and u is passed through Base64.decodeToString into an
     * EvaluationProjectCacheBean, and the bean is saved before the project lookup, so the cache
     * entry is stored even when no project matches.
     */
    @Timed
    @GetMapping("/open")
    @ResponseBody
    public void open(@RequestParam String p, @RequestParam String g, @RequestParam String e,
            @RequestParam String u, HttpServletResponse response, HttpServletRequest request) {
        try {
            EvaluationProjectManage.EvaluationProjectCacheBean evaluationProjectCacheBean = new EvaluationProjectManage.EvaluationProjectCacheBean();
            evaluationProjectCacheBean.e = Base64.decodeToString(e);
            // u alone is also URL-decoded as UTF-8 after the Base64 step, so the client must
            // encode it twice.
            evaluationProjectCacheBean.u = URLDecoder.decode(Base64.decodeToString(u), "UTF-8");
            evaluationProjectCacheBean.g = Base64.decodeToString(g);
            evaluationProjectCacheBean.p = Base64.decodeToString(p);
            evaluationProjectManage.saveEvaluationProject(evaluationProjectCacheBean);
            // The query project is looked up by the decoded p and g, in that order.
            Project_Query project = projectService.loadQueryProjectByProjectGUIDAndGUID(
                    evaluationProjectCacheBean.p, evaluationProjectCacheBean.g);
            // When no project matches, no redirect is sent and the method returns without writing
            // a body.
            if (project != null) {
                // App type "ps" or "postgresql" redirects to the hash route under /etender on the
                // same host. Any other type goes to the fixed localhost:8080 route. Objects.equal
                // lets a null type fall into the else branch instead of throwing.
                if (Objects.equal(appTypeProperties.getType(), "ps")
                        || Objects.equal(appTypeProperties.getType(), "postgresql")) {
                    log.info("EtenderApp.localUrl : " + EtenderApp.localUrl);
                    response.sendRedirect("/etender/#/home/evaluationForSubmission/" +
                            project.getQueryprojectid());
                } else {
                    response.sendRedirect("http://localhost:8080/home/evaluationForSubmission/" +
                            project.getQueryprojectid());
                }
            }
        } catch (Exception e1) {
            // Any decoding, saving, lookup or redirect exception is printed and swallowed, so this
            // handler never reports an error status itself.
            e1.printStackTrace();
        }
    }

    @Timed
    @GetMapping("/health")
    @ResponseBody
    public ResponseEntity<?> health() {
        // A liveness probe that touches no service; it always answers 200 with {"statusCode":1}.
        log.debug("health:");
        JSONObject result = new JSONObject();
        result.put("statusCode", 1);
        return ResponseEntity.ok().body(result);
    }
}
