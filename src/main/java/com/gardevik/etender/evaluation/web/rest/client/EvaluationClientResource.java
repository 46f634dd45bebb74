/*
 * Exposes HTTP endpoints under /etender/client/v1/api/project that a client program calls to
 * upload evaluation project files, poll their conversion, open projects in the web UI, check
 * readiness and delete projects. Upload and update each create a background task, store the file
 * under the task id, start the task and return that id. The client then passes the id to /task to
 * read the task's status. The JSON endpoints share one reply shape, statusCode 1 with the payload
 * under data. Missing input or a caught exception gets an empty 400 response. The collaborators
 * are injected once through the constructor and kept in final fields.
 */
package com.gardevik.etender.evaluation.web.rest.client;

import com.alibaba.fastjson.JSONObject;
import com.codahale.metrics.annotation.Timed;
import com.gardevik.etender.EtenderApp;
import com.gardevik.etender.common.storage.StorageService;
import com.gardevik.etender.common.task.TaskService;
import com.gardevik.etender.common.util.Base64;
import com.gardevik.etender.config.AppTypeProperties;
import com.gardevik.etender.config.JsonDbUpgradeRunner;
import com.gardevik.etender.config.PgsqlToJsonDBETLRunner;
import com.gardevik.etender.contractor_quoted.service.i.ProjectService;
import com.gardevik.etender.evaluation.domain.Project;
import com.gardevik.etender.evaluation.dto.EvaluationProjectInfo;
import com.gardevik.etender.evaluation.i.ImportEvaluationService;
import com.gardevik.etender.evaluation.service.EvaluationProjectManage;
import com.gardevik.etender.evaluation.service.EvaluationProjectServiceImp;
import com.gardevik.etender.evaluation.service.EvaluationTreeIndexService;
import com.gardevik.etender.evaluation.task.EvaluationFileConvertTask;
import com.gardevik.etender.evaluation.task.EvaluationUpdateFileConvertTask;
import com.google.common.base.Objects;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiImplicitParam;
import io.swagger.annotations.ApiImplicitParams;
import io.swagger.annotations.ApiOperation;

import java.net.URLDecoder;
import java.net.URLEncoder;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.ResponseEntity;
import org.springframework.util.StringUtils;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;

/**
 * 客户端标书相关的接口
 */

@Api(tags = "客户端评标相关接口")
@RestController
@RequestMapping("/etender/client/v1/api/project")
public class EvaluationClientResource {

    private final Logger log = LoggerFactory.getLogger(EvaluationClientResource.class);

    /**
     * Receives uploaded files; upload and update store each one under its task id in the
     * tbq-client-source-file-dir location.
     */
    private final StorageService storageService;

    /**
     * Creates, starts and reports the status of the background conversion tasks used by upload,
     * update and findStatus.
     */
    private final TaskService taskService;

    private final ImportEvaluationService importEvaluationService;

    private final EvaluationProjectManage evaluationProjectManage;

    private final ProjectService projectService;

    private final AppTypeProperties appTypeProperties;

    /**
     * Needed only by the update task, which receives it alongside the import service.
     */
    private final EvaluationTreeIndexService tenderTreeIndexService;

    /**
     * This runner and the next are read only in health, through their init flags.
     */
    private final PgsqlToJsonDBETLRunner pgsqlToJsonDBETLRunner;

    private final JsonDbUpgradeRunner jsonDbUpgradeRunner;

    /**
     * Used only by deleteProject.
     */
    private final EvaluationProjectServiceImp projectDeleteServiceImp;

    public EvaluationClientResource(
            final StorageService storageService,
            ImportEvaluationService importEvaluationService,
            ProjectService projectService,
            TaskService taskService,
            final EvaluationProjectManage evaluationProjectManage,
            final AppTypeProperties appTypeProperties,
            EvaluationTreeIndexService tenderTreeIndexService,
            PgsqlToJsonDBETLRunner pgsqlToJsonDBETLRunner,
            JsonDbUpgradeRunner jsonDbUpgradeRunner,
            EvaluationProjectServiceImp projectDeleteServiceImp
            ) {
        this.storageService = storageService;
        this.taskService = taskService;
        this.importEvaluationService = importEvaluationService;
        this.evaluationProjectManage = evaluationProjectManage;
        this.projectService = projectService;
        this.appTypeProperties = appTypeProperties;
        this.tenderTreeIndexService = tenderTreeIndexService;
        this.pgsqlToJsonDBETLRunner = pgsqlToJsonDBETLRunner;
        this.jsonDbUpgradeRunner = jsonDbUpgradeRunner;
        this.projectDeleteServiceImp = projectDeleteServiceImp;
    }

    @Timed
    @PostMapping(value = "/exists")
    @ResponseBody
    @ApiOperation(value = " 查询 Tender是否存在工程")
    public ResponseEntity<?> exists(@RequestBody JSONObject json) {
        // Both ids start null, so a missing body or a missing key falls through to the 400 below.
        String projectGUID = null;
        String guid = null;
        if (json != null) {
            projectGUID = json.getString("projectguid");
            guid = json.getString("guid");
        }
        // isEmpty treats null and "" alike, so an absent or blank id gives an empty 400 before any
        // service call.
        if (StringUtils.isEmpty(projectGUID) || StringUtils.isEmpty(guid)) {
            return ResponseEntity.badRequest().body(null);
        }
        try {
            log.debug("exists:");
            EvaluationProjectInfo tenderProjectInfo = new EvaluationProjectInfo();
            tenderProjectInfo.projectguid = projectGUID;
            tenderProjectInfo.guid = guid;
            JSONObject result = new JSONObject();
            JSONObject data = new JSONObject();
            // The reply is {statusCode:1, data:{exists:<hasUpload result>}}; only the two ids are
            // set on the info object passed in.
            data.put("exists", importEvaluationService.hasUpload(tenderProjectInfo));
            result.put("statusCode", 1);
            result.put("data", data);
            return ResponseEntity.ok().body(result);
        } catch (Exception e) {
            e.printStackTrace();
            return ResponseEntity.badRequest().body(null);
        }
    }

    @Timed
    @PostMapping(value = "/upload")
    @ResponseBody
    @ApiOperation(value = " TBQ客户端上传评标工程")
    public ResponseEntity<?> upload(@RequestParam("file") MultipartFile file) {
        // An empty part with zero bytes is rejected before any task is created.
        if (file.isEmpty()) {
            return ResponseEntity.badRequest().body(null);
        }
        try {
            log.debug("upload:");
            // The task is created first because its id names the stored file, and it is started
            // only after the file has been stored under that id; the returned taskId is what the
            // client later polls through /task.
            String taskId = taskService.createTask(EvaluationFileConvertTask.createFileConvertTask("", importEvaluationService, taskService));
            storageService.storeFile(file.getInputStream(), taskId, "tbq-client-source-file-dir");
            taskService.startTask(taskId);
            JSONObject result = new JSONObject();
            JSONObject data = new JSONObject();
            data.put("taskId", taskId);
            result.put("statusCode", 1);
            result.put("data", data);
            return ResponseEntity.ok().body(result);
        } catch (Exception e) {
            e.printStackTrace();
            return ResponseEntity.badRequest().body(null);
        }
    }

    @Timed
    @PostMapping(value = "/update")
    @ResponseBody
    @ApiOperation(value = " 更新标底")
    public ResponseEntity<?> update(@RequestParam("file") MultipartFile file) {
        if (file.isEmpty()) {
            return ResponseEntity.badRequest().body(null);
        }
        try {
            log.debug("update:");
            // Same sequence as upload, but with the update conversion task, which also receives
            // the tree index service.
            String taskId = taskService.createTask(EvaluationUpdateFileConvertTask.createFileConvertTask("", importEvaluationService, tenderTreeIndexService, taskService));
            storageService.storeFile(file.getInputStream(), taskId, "tbq-client-source-file-dir");
            taskService.startTask(taskId);
            JSONObject result = new JSONObject();
            JSONObject data = new JSONObject();
            data.put("taskId", taskId);
            result.put("statusCode", 1);
            result.put("data", data);
            return ResponseEntity.ok().body(result);
        } catch (Exception e) {
            e.printStackTrace();
            return ResponseEntity.badRequest().body(null);
        }
    }

    @Timed
    @PostMapping(value = "/task")
    @ResponseBody
    @ApiOperation(value = "查询解析任务状态")
    public ResponseEntity<?> findStatus(@RequestBody JSONObject json) {
        String taskId = null;
        if (json != null) {
            taskId = json.getString("taskId");
        }
        // Without a taskId there is nothing to look up, so the request gets an empty 400.
        if (StringUtils.isEmpty(taskId)) {
            return ResponseEntity.badRequest().body(null);
        }
        try {
            JSONObject result = new JSONObject();
            JSONObject data = new JSONObject();
            // The status comes straight from the task service and is placed under data.status
            // without change.
            data.put("status", taskService.findStatus(taskId));
            result.put("statusCode", 1);
            result.put("data", data);
            return ResponseEntity.ok().body(result);
        } catch (Exception e) {
            e.printStackTrace();
            return ResponseEntity.badRequest().body(null);
        }
    }

    @Timed
    @PostMapping(value = "/apply")
    @ResponseBody
    @ApiOperation(value = "查询上传评标工程是否使用中")
    public ResponseEntity<?> apply(@RequestBody JSONObject json) {
        String projectGUID = null;
        String guid = null;
        if (json != null) {
            projectGUID = json.getString("projectguid");
            guid = json.getString("guid");
        }
        // Both ids are required here, although only guid is used for the lookup below.
        if (StringUtils.isEmpty(projectGUID) || StringUtils.isEmpty(guid)) {
            return ResponseEntity.badRequest().body(null);
        }
        try {
            log.debug("exists:");
            // The project JSON is URL-encoded with the single-argument URLEncoder.encode, which
            // uses the platform default charset, and returned as a bare string instead of the
            // statusCode/data wrapper.
            return ResponseEntity.ok().body(
                URLEncoder.encode(evaluationProjectManage.findEvaluationProject(guid).toJSONString()));
        } catch (Exception e) {
            e.printStackTrace();
            return ResponseEntity.badRequest().body(null);
        }
    }

    @Timed
    @GetMapping(value = "/open")
    @ResponseBody
    @ApiOperation(value = "打开工程")
    public void open(
            @RequestParam String p,
            @RequestParam String g,
            @RequestParam String e,
            @RequestParam String u,
            HttpServletResponse response,
            HttpServletRequest request) {
        // Every exception is only printed, so a failure leaves the response with no redirect and
        // no error status.
        try {
            EvaluationProjectManage.EvaluationProjectCacheBean evaluationProjectCacheBean = new EvaluationProjectManage.EvaluationProjectCacheBean();
            // Each parameter arrives Base64-encoded; u is also URL-decoded as UTF-8 after the
            // Base64 step.
            evaluationProjectCacheBean.e = Base64.decodeToString(e);
            evaluationProjectCacheBean.u = URLDecoder.decode(Base64.decodeToString(u), "UTF-8");
            evaluationProjectCacheBean.g = Base64.decodeToString(g);
            evaluationProjectCacheBean.p = Base64.decodeToString(p);
            // The decoded values are saved before the lookup, so they are stored even when no
            // matching project exists.
            evaluationProjectManage.saveEvaluationProject(evaluationProjectCacheBean);
            Project project = projectService.loadQueryProjectByProjectGUIDAndGUID(
                    evaluationProjectCacheBean.p, evaluationProjectCacheBean.g);
            // When no project matches p and g, nothing is written and the request ends with an
            // empty response.
            if (project != null) {
                // Apps of type "ps", or with evaluate enabled, redirect to the relative /etender/
                // UI path; all others redirect to a fixed localhost:8080 address; both append the
                // project id.
                if (Objects.equal(appTypeProperties.getType(), "ps") || appTypeProperties.isEvaluate()) {
                    log.info("EtenderApp.localUrl : " + EtenderApp.localUrl);
                    response.sendRedirect("/etender/#/home/evaluationForSubmission/" + project.getId());
                } else {
                    response.sendRedirect("http://localhost:8080/home/evaluationForSubmission/" + project.getId());
                }
            }

        } catch (Exception e1) {
            e1.printStackTrace();
        }
    }

    @Timed
    @PostMapping(value = "/health")
    @ResponseBody
    @ApiOperation(value = "检查评标是否已经正常启动")
    public ResponseEntity<?> health() {
        log.debug("health:");
        JSONObject result = new JSONObject();
        // statusCode is 1 only when both runners report their init flag as true, and 0 while
        // either is still false; the HTTP status is 200 either way.
        boolean ok = pgsqlToJsonDBETLRunner.init.get() && jsonDbUpgradeRunner.init.get();
        result.put("statusCode", ok ? 1 : 0);
        return ResponseEntity.ok().body(result);
    }

    @Timed
    @PostMapping(value = "/delete/{guid}")
    @ResponseBody
    @ApiOperation(value = "删除工程")
    @ApiImplicitParams({
            @ApiImplicitParam(name = "guid", value = "工程唯一guid"),
    })
    public ResponseEntity<Boolean> deleteProject(@PathVariable String guid) {
        // Exceptions from the delete are not caught here, so the reply is true whenever
        // deleteProject returns normally.
        projectDeleteServiceImp.deleteProject(guid);
        return ResponseEntity.ok().body(true);
    }
}
