/*
 * Serves evaluation project data through three groups of handlers. Heartbeat calls tie a project's
 * cached evaluation entry to the caller's HTTP session. Round handlers add, change and delete a
 * project's normal and price-comparison rounds through MutiRoundsService. A project-info call
 * builds a JSON summary from ProjectDao, EvaluationAccuracyService and AppTypeProperties. Each
 * heartbeat loads the Project by id, fetches its cache bean by the project's guid from
 * EvaluationProjectManage, and saves it back, so the bean's session field marks which session owns
 * the entry across calls.
 */
package com.gardevik.etender.evaluation.web.rest;

import com.alibaba.fastjson.JSONObject;
import com.codahale.metrics.annotation.Timed;
import com.gardevik.etender.config.AppTypeProperties;
import com.gardevik.etender.evaluation.dao.ProjectDao;
import com.gardevik.etender.evaluation.domain.MutiRounds;
import com.gardevik.etender.evaluation.domain.Project;
import com.gardevik.etender.evaluation.mutiRounds.MutiRoundsService;
import com.gardevik.etender.evaluation.service.EvaluationAccuracyService;
import com.gardevik.etender.evaluation.service.EvaluationProjectManage;
import com.gardevik.etender.evaluation.web.rest.vm.PriceCompareRoundsVM;
import com.google.common.base.Objects;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiImplicitParam;
import io.swagger.annotations.ApiImplicitParams;
import io.swagger.annotations.ApiOperation;

import javax.servlet.http.HttpServletRequest;

import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.RestController;

@Api(tags="评标-工程基础数据接口")
@RestController
@RequestMapping("/server/api/consultants-evaluation")
public class EvalProjectController {
    private final MutiRoundsService mutiRoundsService;

    private final ProjectDao projectDao;

    /**
     * Holds the EvaluationAccuracyService; only getProjectInfo uses it.
     */
    private final EvaluationAccuracyService tenderAccuracyService;

    private final EvaluationProjectManage evaluationProjectManage;

    private final AppTypeProperties appTypeProperties;

    public EvalProjectController(
            EvaluationProjectManage evaluationProjectManage,
            MutiRoundsService mutiRoundsService,
            ProjectDao projectDao,
            EvaluationAccuracyService tenderAccuracyService,
            AppTypeProperties appTypeProperties
    ) {

        this.mutiRoundsService = mutiRoundsService;
        this.projectDao = projectDao;
        this.tenderAccuracyService=tenderAccuracyService;
        this.evaluationProjectManage=evaluationProjectManage;
        this.appTypeProperties=appTypeProperties;
    }
    /**
     * Returns true when the project's cache bean is unclaimed, and the current session then claims
     * it. It also returns true when the bean is already held by this same session. Another session
     * calling for a claimed project gets false and changes nothing. A projectId of 0, an unknown
     * project, a missing bean or any exception all yield false, still with status 200.
     */
    @Timed
    @GetMapping("/submission/heartbeat/{projectId}")
    @ResponseBody
    public ResponseEntity<?> submissionHeartbeat(HttpServletRequest request,@PathVariable int projectId) {

        boolean isOk=false;
        try {
            if(projectId!=0){
                Project project=projectDao.findOne(projectId);
                if(project!=null){
                    // The cache is keyed by the project's guid, not its numeric id, so the project
                    // row must be loaded first.
                    EvaluationProjectManage.EvaluationProjectCacheBean evaluationProjectCacheBean=evaluationProjectManage.getdEvaluationProject(project.getGuid());
                    if(evaluationProjectCacheBean!=null){
                        if (evaluationProjectCacheBean.session == null) {
                            // Under the servlet API, getSession() creates a session when the
                            // request has none, so there is always a session object to store.
                            evaluationProjectCacheBean.session =  request.getSession();
                            evaluationProjectManage.saveEvaluationProject(evaluationProjectCacheBean);
                            isOk = true;
                        } else if (
                                Objects.equal(evaluationProjectCacheBean.session, request.getSession())
                        ) {
                            // The bean is not modified in this branch, yet it is still passed to
                            // saveEvaluationProject on every heartbeat from the owning session.
                            evaluationProjectManage.saveEvaluationProject(evaluationProjectCacheBean);
                            isOk = true;
                        }

                    }
                }
            }
        } catch (Exception e) {
            // The error is only printed, and the response still reports false with status 200.
            e.printStackTrace();
        }

        return ResponseEntity.ok().body(isOk);
    }

    /**
     * Applies the same claim rules as the single-project heartbeat, but to the add project. When
     * the add project has no cache bean yet, one is built from the main project's bean and claimed
     * at once. Both ids must be non-zero and both projects must exist, or the result is false.
     */
    @Timed
    @GetMapping("/submission/heartbeat/{mainprojectId}/{addprojectId}")
    @ResponseBody
    public ResponseEntity<?> submissionHeartbeatForAdd(HttpServletRequest request,@PathVariable int mainprojectId,@PathVariable int addprojectId) {
        boolean isOk=false;
        try {
            if(mainprojectId!=0&&addprojectId!=0){
                Project mainproject=projectDao.findOne(mainprojectId);
                Project addproject=projectDao.findOne(addprojectId);
                if(mainproject!=null&&addproject!=null){
                    EvaluationProjectManage.EvaluationProjectCacheBean mainEvaluationProjectCacheBean=evaluationProjectManage.getdEvaluationProject(mainproject.getGuid());
                    EvaluationProjectManage.EvaluationProjectCacheBean addEvaluationProjectCacheBean=evaluationProjectManage.getdEvaluationProject(addproject.getGuid());
                    if(addEvaluationProjectCacheBean!=null){
                        if (addEvaluationProjectCacheBean.session == null) {
                            addEvaluationProjectCacheBean.session =  request.getSession();
                            evaluationProjectManage.saveEvaluationProject(addEvaluationProjectCacheBean);
                            isOk = true;
                        } else if (
                                Objects.equal(addEvaluationProjectCacheBean.session, request.getSession())
                        ) {
                            evaluationProjectManage.saveEvaluationProject(addEvaluationProjectCacheBean);
                            isOk = true;
                        }
                    }else {
                        // When neither bean exists, nothing is created and the result stays false.
                        if (mainEvaluationProjectCacheBean != null) {
                            // The new bean copies e, p and u from the main project's bean and sets
                            // g to the add project's guid. The current session claims it in the
                            // same save, so the next heartbeat from this session matches the bean
                            // through the branch above.
                            addEvaluationProjectCacheBean=new EvaluationProjectManage.EvaluationProjectCacheBean();
                            addEvaluationProjectCacheBean.e=mainEvaluationProjectCacheBean.e;
                            addEvaluationProjectCacheBean.g=addproject.getGuid();
                            addEvaluationProjectCacheBean.p=mainEvaluationProjectCacheBean.p;
                            addEvaluationProjectCacheBean.u=mainEvaluationProjectCacheBean.u;
                            addEvaluationProjectCacheBean.session =  request.getSession();
                            evaluationProjectManage.saveEvaluationProject(addEvaluationProjectCacheBean);
                            isOk = true;
                        }
                    }
                }
            }


        } catch (Exception e) {
            // As in the single heartbeat, an exception is printed and answered with false and
            // status 200.
            e.printStackTrace();
        }

        return ResponseEntity.ok().body(isOk);
    }
    /**
     * 获取工程轮次信息
     */
    @Timed
    @GetMapping("/{projectId}/mutiRounds")
    @ResponseBody
    @ApiOperation(value = "获取工程轮次信息")
    @ApiImplicitParams({
        @ApiImplicitParam(name = "projectId", value = "工程id") })
    public ResponseEntity<?> findMutiRounds(@PathVariable int projectId) {

        // Returns findByNormal's result for the project as the 200 body. Price-comparison rounds
        // come from findByComparePrice on the separate endpoint below.
        return ResponseEntity.ok().body(mutiRoundsService.findByNormal(projectId));
    }
    /**
     * 价格对比-获取自定义对比工程轮次信息
     */
    @Timed
    @GetMapping("/{projectId}/priceComparisonRounds")
    @ResponseBody
    @ApiOperation(value = "获取自定义对比工程轮次信息")
    @ApiImplicitParams({
        @ApiImplicitParam(name = "projectId", value = "工程id") })
    public ResponseEntity<?> findPriceComparisonRounds(@PathVariable int projectId) {

        return ResponseEntity.ok().body(mutiRoundsService.findByComparePrice(projectId));
    }
    /**
     * 轮次管理- 修改工程轮次信息
     */
    @Timed
    @PutMapping("/{projectId}/mutiRounds")
    @ResponseBody
    @ApiOperation(value = "更新工程轮次信息")
    @ApiImplicitParams({
        @ApiImplicitParam(name = "projectId", value = "工程id"),
        @ApiImplicitParam(name = "inserts", value = "轮次对象") })
    public ResponseEntity<?> modifyMutiRounds(@PathVariable int projectId,
                                              @RequestBody MutiRounds inserts) {

        // The PUT and POST handlers for this path both call update(inserts, projectId). The only
        // difference is the response: true here, and the round's id in POST.
        mutiRoundsService.update(inserts,projectId);
        return ResponseEntity.ok().body(true);
    }

    @Timed
    @DeleteMapping("/{projectId}/mutiRounds/{mutiId}")
    @ResponseBody
    @ApiOperation(value = "删除工程轮次信息")
    @ApiImplicitParams({
        @ApiImplicitParam(name = "projectId", value = "工程id"),
        @ApiImplicitParam(name = "mutiId", value = "轮次id")})
    public ResponseEntity<?> deleteMutiRounds(@PathVariable int projectId,
                                              @PathVariable int mutiId) {

        // Both ids go to the service, and true is returned whenever delete finishes without
        // throwing.
        mutiRoundsService.delete(projectId,mutiId);
        return ResponseEntity.ok().body(true);
    }
    /**
     *轮次管理-新建工程轮次信息
     */
    @Timed
    @PostMapping("/{projectId}/mutiRounds")
    @ResponseBody
    @ApiOperation(value = "新建工程轮次信息")
    @ApiImplicitParams({
        @ApiImplicitParam(name = "projectId", value = "工程id"),
        @ApiImplicitParam(name = "inserts", value = "轮次对象")})
    public ResponseEntity<?> saveMutiRounds(@PathVariable int projectId,
                                            @RequestBody MutiRounds inserts) {
        // The id is read from the same inserts object after update returns. The response is
        // whatever id that object holds at that point.
        mutiRoundsService.update(inserts,projectId);
        return ResponseEntity.ok().body(inserts.getId());
    }

    /**
     *价格对比-新建工程自定义对比轮次信息
     */
    @Timed
    @PostMapping("/{projectId}/priceComparisonRounds")
    @ResponseBody
    @ApiOperation(value = "新建工程轮次信息")
    @ApiImplicitParams({
        @ApiImplicitParam(name = "projectId", value = "工程id"),
        @ApiImplicitParam(name = "inserts", value = "轮次对象")})
    public ResponseEntity<?> savePriceComparisonRounds(@PathVariable int projectId, @RequestBody PriceCompareRoundsVM inserts) {

        // The view model is passed whole together with the project id. The id sent back is read
        // from its nested MutiRounds after the service returns.
        mutiRoundsService.savePriceComparisonRounds(inserts,projectId);
        return ResponseEntity.ok().body(inserts.getMutiRounds().getId());
    }
    /**
     *获取工程基本信息
     */
    @Timed
    @GetMapping("/{projectId}/projectInfo")
    @ResponseBody
    @ApiOperation(value = "获取工程基本信息")
    @ApiImplicitParams({
        @ApiImplicitParam(name = "projectId", value = "工程id")})
    public ResponseEntity<?> getProjectInfo(@PathVariable int projectId){
        // Merges the project's accuracy settings, several Project columns and the configured
        // index-db version into one JSON object. Renaming a key changes the shape of this
        // response.
        EvaluationAccuracyService.AccuracyTool accuracy = tenderAccuracyService.findOne(projectId);
        Project project=projectDao.findOne(projectId);
        JSONObject config = new JSONObject();
        config.put("accuracy", accuracy);//获取当前的精度值
        config.put("areatype", project.getAreaType());//獲取當前的面積計算方式
        config.put("sumtype", project.getSumType());//獲取當前的取費模式
         config.put("usergid", project.getUsergid());
        config.put("projectDbPath", project.getDbPath());
        config.put("projectName", project.getName());
        config.put("tbqGuid", project.getGuid());
        // This value comes from application configuration, not from the project row, so every
        // project gets the same value.
        config.put("indexdbVersion",appTypeProperties.getIndexdbVersion());
        return ResponseEntity.ok().body(config);
    }
}
