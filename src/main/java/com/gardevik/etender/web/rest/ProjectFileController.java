/*
 * Serves REST endpoints for cached project downloads, an evaluation-session heartbeat, and the
 * evaluation settings of a project (marking config, sort order, shown indicators and screen data).
 * Each download endpoint asks FileCacheService for a FileCache and streams the file at its zipPath
 * with an explicit content length; a missing entry, missing path or any exception gives 400 with
 * an empty body. The heartbeat and evalScreen endpoints load the project row by id, parse its
 * extend string to get md5, and use that md5 as the key into EvaluationProjectManage's cache
 * beans. Changing the sort order, the shown indicators or the screen data calls
 * removeAllProjectFileFromCache, so later downloads do not reuse files cached under the old
 * settings.
 */
package com.gardevik.etender.web.rest;

import com.alibaba.fastjson.JSONObject;
import com.codahale.metrics.annotation.Timed;
import com.gardevik.etender.dao.Project_QueryMapper;
import com.gardevik.etender.domain.OrderConfig.EvaluationSortConfig;
import com.gardevik.etender.domain.Project_Query;
import com.gardevik.etender.domain.Project_Query.ExtendObject;
import com.gardevik.etender.domain.ShowCont.EvaluationShowContInfo;
import com.gardevik.etender.domain.TenderEvaluationConfig;
import com.gardevik.etender.security.SecurityService;
import com.gardevik.etender.service.core.dto.FileCache;
import com.gardevik.etender.service.core.i.FileCacheService;
import com.gardevik.etender.service.core.impl.EvaluationProjectManage;
import com.gardevik.etender.service.core.impl.EvaluationProjectManage.EvaluationProjectCacheBean;
import com.gardevik.etender.service.core.impl.EvaluationProjectManage.EvaluationProjectCacheBean.EvalScreen;
import com.gardevik.etender.service.core.impl.TenderEvaluationConfigService;
import com.gardevik.etender.service.core.impl.TenderEvaluationShowContService;
import com.gardevik.etender.service.core.impl.TenderEvaluationSortConfigService;
import com.google.common.base.Objects;

import java.io.File;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.io.Resource;
import org.springframework.core.io.UrlResource;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/server/api/project-file")
public class ProjectFileController {

    /**
     * Source of every downloadable file; also cleared by the settings endpoints whenever a change
     * affects generated output.
     */
    private final FileCacheService fileCacheService;

    /**
     * Authority checks are only made by the three GET download endpoints; the other endpoints call
     * no check.
     */
    private final SecurityService securityService;
    
    /**
     * Holds the per-project EvaluationProjectCacheBean keyed by the project's extend md5; the
     * heartbeat and evalScreen endpoints read and write it.
     */
    private final EvaluationProjectManage evaluationProjectManage;
    
    /**
     * Used only to turn a numeric project id into its row, whose extend string supplies the md5
     * cache key.
     */
    private final Project_QueryMapper projectQueryMapper;

    /**
     * Settings services are field-injected, while the four final fields above come through the
     * constructor.
     */
    @Autowired
    private TenderEvaluationConfigService tenderEvaluationConfigService;

    @Autowired
    private TenderEvaluationSortConfigService tenderEvaluationSortConfigService;
    @Autowired
    private TenderEvaluationShowContService tenderEvaluationShowContService;
    public ProjectFileController(FileCacheService fileCacheService, SecurityService securityService,
    		EvaluationProjectManage evaluationProjectManage,Project_QueryMapper projectQueryMapper) {
        this.fileCacheService = fileCacheService;
        this.securityService = securityService;
        this.evaluationProjectManage = evaluationProjectManage;
        this.projectQueryMapper = projectQueryMapper;
    }

    @Timed
    @GetMapping("/subConProject/{projectId}")
    @ResponseBody
    public ResponseEntity<?> subConProject(@PathVariable int projectId) {
        // Sub-contract projects use the ForSub variant of the authority check, unlike the two
        // main-project endpoints below.
        if (securityService.noProjectAuthorityForSub(projectId)) {
            return ResponseEntity.badRequest().body(null);
        }

        Resource result = null;
        long nLen = 0;

        try {
            // The sub-project cache is keyed by the id as a String, while the other lookups take
            // the int directly.
            FileCache fileCache = fileCacheService.getSubProjectFileFromCache(String.valueOf(projectId));

            if (fileCache != null && fileCache.zipPath != null) {
                // Wrapping the File URI in a UrlResource lets Spring stream the file;
                // contentLength reads the file size and throws IOException if the file is gone,
                // which lands in the catch.
                result = new UrlResource(new File(fileCache.zipPath).toURI());
                nLen = result.contentLength();
                return ResponseEntity.ok().contentLength(nLen).body(result);
            }
        } catch (Exception e) {
            e.printStackTrace();
            ResponseEntity.badRequest().body(null);
        }

        // Reached when the cache has no entry, the entry has no zipPath, or the lookup or length
        // read threw.
        return ResponseEntity.badRequest().body(null);
    }

    @Timed
    @GetMapping("/mainConProject/{projectId}")
    @ResponseBody
    public ResponseEntity<?> mainConProject(@PathVariable int projectId) {
        if (securityService.noProjectAuthority(projectId)) {
            return ResponseEntity.badRequest().body(null);
        }

        Resource result = null;
        long nLen = 0;

        try {
            // Same cache lookup as submissionProject, so both URLs return the same file for a
            // given project id.
            FileCache fileCache = fileCacheService.getProjectFileFromCache(projectId);

            if (fileCache != null && fileCache.zipPath != null) {
                result = new UrlResource(new File(fileCache.zipPath).toURI());
                nLen = result.contentLength();
                return ResponseEntity.ok().contentLength(nLen).body(result);
            }
        } catch (Exception e) {
            e.printStackTrace();
            ResponseEntity.badRequest().body(null);
        }

        return ResponseEntity.badRequest().body(null);
    }

    @Timed
    @GetMapping("/submission/project/{projectId}")
    @ResponseBody
    public ResponseEntity<?> submissionProject(@PathVariable int projectId) {
        if (securityService.noProjectAuthority(projectId)) {
            return ResponseEntity.badRequest().body(null);
        }
        Resource result = null;
        long nLen = 0;

        try {
            // Identical in behaviour to mainConProject: same authority check, same cache call,
            // same 400 fallbacks.
            FileCache fileCache = fileCacheService.getProjectFileFromCache(projectId);

            if (fileCache != null && fileCache.zipPath != null) {
                result = new UrlResource(new File(fileCache.zipPath).toURI());
                nLen = result.contentLength();
                return ResponseEntity.ok().contentLength(nLen).body(result);
            }
        } catch (Exception e) {
            e.printStackTrace();
            ResponseEntity.badRequest().body(null);
        }

        return ResponseEntity.badRequest().body(null);
    }

    @Timed
    @PostMapping("/submission/download")
    @ResponseBody
    public ResponseEntity<?> downloadSubmissionFile(@RequestParam int projectId, @RequestParam String companyName,
                                                    @RequestParam String name, @RequestParam String phone,
                                                    @RequestParam String password, HttpServletResponse response) {
        Resource result = null;
        long nLen = 0;

        try {
            // All four identifying strings go to the cache service, which decides whether a file
            // exists for them; a null result gives 400.
            FileCache fileCache = fileCacheService.getSubmissionFileFromCache(projectId, companyName, name, phone, password);

            if (fileCache != null && fileCache.zipPath != null) {
                // Set on the raw servlet response before the ResponseEntity is returned, so it
                // applies only on the success path.
                response.setContentType("application/force-download");

                result = new UrlResource(new File(fileCache.zipPath).toURI());
                nLen = result.contentLength();
                return ResponseEntity.ok().contentLength(nLen).body(result);
            }
        } catch (Exception e) {
            e.printStackTrace();
            ResponseEntity.badRequest().body(null);
        }

        return ResponseEntity.badRequest().body(null);
    }

    @Timed
    @PostMapping("/pdf/download")
    @ResponseBody
    public ResponseEntity<?> downloadPdfFile(@RequestParam int projectId, HttpServletResponse response) {
        Resource result = null;
        long nLen = 0;

        try {
            // Keyed by project id alone; the path of the served file is read from the same zipPath
            // field the zip downloads use.
            FileCache fileCache = fileCacheService.getPdfFileFromCache(projectId);

            if (fileCache != null && fileCache.zipPath != null) {
                response.setContentType("application/force-download");

                result = new UrlResource(new File(fileCache.zipPath).toURI());
                nLen = result.contentLength();
                return ResponseEntity.ok().contentLength(nLen).body(result);
            }
        } catch (Exception e) {
            e.printStackTrace();
            ResponseEntity.badRequest().body(null);
        }

        return ResponseEntity.badRequest().body(null);
    }

    @Timed
    @GetMapping("/submission/heartbeat/{projectId}")
    @ResponseBody
    public ResponseEntity<?> submissionHeartbeat(HttpServletRequest request,@PathVariable int projectId) {
    	// Always answers 200; the boolean body says whether this session holds the project's
    	// evaluation bean.
    	boolean isOk = false;
    	try {
    		// Id 0 skips all lookups and returns false.
    		if(projectId != 0) {
    			Project_Query project = projectQueryMapper.selectByPrimaryKey(projectId);
    			if(project != null) {
    				// If get() throws or the bean lookup fails, the catch below leaves isOk false.
    				ExtendObject extend = project.extendStrToObject().get();
    				EvaluationProjectCacheBean evaluationProjectCacheBean= evaluationProjectManage.getdEvaluationProject(extend.md5);
    				if(evaluationProjectCacheBean != null) {
    					// The first heartbeat binds the bean to the caller's session, so later
    					// heartbeats from any other session get false and leave the bean
    					// untouched.
    					if(evaluationProjectCacheBean.session == null) //第一次发送心跳包
    					{
    						evaluationProjectCacheBean.session = request.getSession();
    						evaluationProjectManage.saveEvaluationProject(evaluationProjectCacheBean);
    						isOk = true;
    					}
    					else if(Objects.equal(evaluationProjectCacheBean.session, request.getSession())){
    						//更新缓存
    						evaluationProjectManage.saveEvaluationProject(evaluationProjectCacheBean);
    						isOk = true;
    					}
    				}
    			}
    		}
    	}
    	catch(Exception e) {
    		e.printStackTrace();
    	}
    	return ResponseEntity.ok().body(isOk);
    }
    
    @Timed
    @GetMapping("/submission/heartbeat/{mainprojectId}/{addprojectId}")
    @ResponseBody
    public ResponseEntity<?> submissionHeartbeatForAdd(HttpServletRequest request,@PathVariable int mainprojectId,@PathVariable int addprojectId) {
    	// Same answer shape as the single-project heartbeat: always 200 with a boolean.
    	boolean isOk = false;
    	try {
    		// Both ids must be non-zero, and both rows must exist, before any cache bean is read.
    		if(mainprojectId != 0 && addprojectId != 0) {
    			Project_Query mainproject = projectQueryMapper.selectByPrimaryKey(mainprojectId);
    			Project_Query addproject = projectQueryMapper.selectByPrimaryKey(addprojectId);
    			if(mainproject != null && addproject != null) {
    				ExtendObject mainprojectExtend = mainproject.extendStrToObject().get();
    				ExtendObject addprojectExtend = addproject.extendStrToObject().get();
    				// The main bean is fetched even when the add bean exists; it is used only in
    				// the else branch below.
    				EvaluationProjectCacheBean mainEvaluationProjectCacheBean= evaluationProjectManage.getdEvaluationProject(mainprojectExtend.md5);
    				EvaluationProjectCacheBean addEvaluationProjectCacheBean= evaluationProjectManage.getdEvaluationProject(addprojectExtend.md5);
    				// An existing add-project bean follows the same bind-or-match session rule as
    				// the single-project heartbeat.
    				if(addEvaluationProjectCacheBean != null) {
    					if(addEvaluationProjectCacheBean.session == null) //第一次发送心跳包
    					{
    						addEvaluationProjectCacheBean.session = request.getSession();
    						evaluationProjectManage.saveEvaluationProject(addEvaluationProjectCacheBean);
    						isOk = true;
    					}
    					else if(Objects.equal(addEvaluationProjectCacheBean.session, request.getSession())){
    						//更新缓存
    						evaluationProjectManage.saveEvaluationProject(addEvaluationProjectCacheBean);
    						isOk = true;
    					}
    				}
    				else {
    					// With no add bean, one is built from the main bean: e, p and u are copied
    					// over, g is set to the add project's md5, and the caller's session is
    					// bound at once. If the main bean is also missing, the result is false.
    					if(mainEvaluationProjectCacheBean != null) {
    						addEvaluationProjectCacheBean = new EvaluationProjectCacheBean();
    						addEvaluationProjectCacheBean.e = mainEvaluationProjectCacheBean.e;
    						addEvaluationProjectCacheBean.g = addprojectExtend.md5;
    						addEvaluationProjectCacheBean.p = mainEvaluationProjectCacheBean.p;
    						addEvaluationProjectCacheBean.u = mainEvaluationProjectCacheBean.u;
    						addEvaluationProjectCacheBean.session = request.getSession();
    						evaluationProjectManage.saveEvaluationProject(addEvaluationProjectCacheBean);
    						isOk = true;
    					}
    				}
    			}
    		}
    	}
    	catch(Exception e) {
    		e.printStackTrace();
    	}
    	return ResponseEntity.ok().body(isOk);
    }
    
    //根据标记创建与修改
    @Timed
    @PostMapping("/update-evaluationConfig")
    @ResponseBody
    public ResponseEntity<?> updateEvaluationConfig(@RequestBody String config) {
    	// The raw request body is parsed by the TenderEvaluationConfig constructor; its id selects
    	// the stored record.
    	TenderEvaluationConfig tenderEvaluationConfig = new TenderEvaluationConfig(config);
    	TenderEvaluationConfig.EvaluationConfig evaluationConfig = tenderEvaluationConfigService.findOne(tenderEvaluationConfig.id);
    	if(java.util.Objects.isNull(evaluationConfig)) {
    		// On first creation only the id is used, so the posted marking data is written only
    		// when a record already exists.
    		evaluationConfig = tenderEvaluationConfigService.createOne(tenderEvaluationConfig.id);
    	}
    	else {
    		tenderEvaluationConfigService.updateWithMarkingData(tenderEvaluationConfig);
    		// Re-read after the update so the response shows the stored state rather than the
    		// request body.
    		evaluationConfig = tenderEvaluationConfigService.findOne(tenderEvaluationConfig.id);
    	}
    	return ResponseEntity.ok().body(evaluationConfig);
    }
    
    @Timed
    @GetMapping("/get-evaluationConfig/{projectId}")
    @ResponseBody
    public ResponseEntity<?> getEvaluationConfig(@PathVariable int projectId) {
    	// Falls back to createOne when nothing is stored, so the caller always receives a config
    	// object.
    	TenderEvaluationConfig.EvaluationConfig evaluationConfig = tenderEvaluationConfigService.findOneWithMarkingData(projectId);
    	
    	if(java.util.Objects.isNull(evaluationConfig)) {
    		evaluationConfig = tenderEvaluationConfigService.createOne(projectId);
        }
    	//设置评标配置的排序方式
    	EvaluationSortConfig evaluationSortConfig = tenderEvaluationSortConfigService.findOne(projectId);
    	if (java.util.Objects.isNull(evaluationSortConfig)) {
    		evaluationSortConfig = tenderEvaluationSortConfigService.createOne(projectId);
    	}
    	// The response is one JSON object, for example {"config": {...}, "userColumns": ...},
    	// joining the two separately stored settings.
    	JSONObject result = new JSONObject();
    	result.put("config", evaluationConfig);
    	result.put("userColumns", evaluationSortConfig.userColumns);
    	return ResponseEntity.ok().body(result);
    }

    
    
    /**
     * 获取评标排序配置
     * @param projectId
     * @return
     */
    @Timed
    @GetMapping("/get-evaluationSortConfig/{projectId}")
    @ResponseBody
    public ResponseEntity<?> getEvaluationSortConfig(@PathVariable int projectId) {
    	// Reading has a side effect: a project with no sort config gets one created with the
    	// service defaults.
    	EvaluationSortConfig evaluationSortConfig = tenderEvaluationSortConfigService.findOne(projectId);
    	if (java.util.Objects.isNull(evaluationSortConfig)) {
    		evaluationSortConfig = tenderEvaluationSortConfigService.createOne(projectId);
    	}
    	return ResponseEntity.ok().body(evaluationSortConfig);
    }

    
    /**
     * 更新项目的评分排序配置
     * @param projectId 项目 projectID
     * @param orderModel 排序方式
     * @return
     */
    @Timed
    @GetMapping("/update-evaluationSortConfig/{projectId}/{orderModel}")
    @ResponseBody
    public ResponseEntity<?> updateEvaluationSortConfig(@PathVariable int projectId,@PathVariable int orderModel) {
    	EvaluationSortConfig evaluationSortConfig = tenderEvaluationSortConfigService.findOne(projectId);
    	if(java.util.Objects.isNull(evaluationSortConfig)) {
    		// A new record takes the requested orderModel directly, and no file cache is cleared
    		// on this path.
    		evaluationSortConfig = tenderEvaluationSortConfigService.createOne(projectId,orderModel);
    	}
    	else {
    		// Only an actual change is written. For example, stored 1 with request 2 saves 2 and
    		// clears the project's cached files; a request of 1 returns the record unchanged and
    		// leaves the caches alone.
    		if(orderModel != evaluationSortConfig.orderModel) {
    			evaluationSortConfig.orderModel = orderModel;
    			tenderEvaluationSortConfigService.save(evaluationSortConfig);
    			//更改排法改变后清空之前的缓存
    			fileCacheService.removeAllProjectFileFromCache(projectId);
    		}
    	}
    	return ResponseEntity.ok().body(evaluationSortConfig);
    }
   
    /**
     * 获取投标人投标指标参数 
     * @param projectId
     * @return
     */
    @Timed
    @GetMapping("/getEvaluationShowCont/{projectId}")
    @ResponseBody
    public ResponseEntity<?> getEvaluationShowCont(@PathVariable int projectId) {
    	// Returned as the service gives it; no find-or-create fallback is applied here.
    	EvaluationShowContInfo evaluationSortConfig = tenderEvaluationShowContService.findOne(projectId);
    	return ResponseEntity.ok().body(evaluationSortConfig);
    }

    /**
     * 指定需要显示的投标人投标指标参数
     * @param projectId 项目 projectID
     * @param showContModel 投标人投标指标参数
     * @return
     */
    @Timed
    @GetMapping("/updateEvaluationShowCont/{projectId}/{showContModel}")
    @ResponseBody
    public ResponseEntity<?> updateEvaluationShowCont(@PathVariable int projectId,@PathVariable String showContModel) {
    	EvaluationShowContInfo showContInfo = tenderEvaluationShowContService.findOne(projectId);
    	// The path segment is stored verbatim as the info value.
    	showContInfo.info = showContModel;
    	// Saves and clears the cache on every call, even when the value is unchanged.
    	tenderEvaluationShowContService.save(showContInfo, projectId);
    	//修改指标参数后清除之前的缓存
		fileCacheService.removeAllProjectFileFromCache(projectId);
    	return ResponseEntity.ok().body(showContInfo);
    }
    
    
    
    
    /**
     * 保存或修改评标数据
     * @return
     */
    @Timed
    @PostMapping("/evalScreen")
    @ResponseBody
    public ResponseEntity<?> saveOrupdateEvalScreen(@RequestBody EvalScreen evalScreenbean) {
    	// Answers 200 with false whenever the project row or its cache bean is missing, or any
    	// step throws.
    	boolean isOk = false;
    	try {
    		if(evalScreenbean != null) {
    			// The project is chosen by the id carried inside the posted screen bean, not by a
    			// path variable.
    			Project_Query project = projectQueryMapper.selectByPrimaryKey(evalScreenbean.projectId);
    			if(project != null) {
    				ExtendObject extend = project.extendStrToObject().get();
    				EvaluationProjectCacheBean evaluationProjectCacheBean= evaluationProjectManage.getdEvaluationProject(extend.md5);
    				// This endpoint never creates a cache bean; the screen is stored only when one
    				// already exists for the project's md5.
    				if(evaluationProjectCacheBean != null) {
    					evaluationProjectCacheBean.screen = evalScreenbean;
    					evaluationProjectManage.saveEvaluationProject(evaluationProjectCacheBean);
    					// Cache clearing uses the id read from the database row, which is the row
    					// fetched by evalScreenbean.projectId.
    					fileCacheService.removeAllProjectFileFromCache(project.getQueryprojectid());
    					isOk = true;
    				}
    			}
    		}
    	} catch (Exception e) {
			e.printStackTrace();
		}
    	return ResponseEntity.ok().body(isOk);
    }
    
    
    
    /**
     * 获取评标数据
     * @return
     */
    @Timed
    @GetMapping("/evalScreen/{projectId}")
    @ResponseBody
    public ResponseEntity<?> getEvalScreen(@PathVariable int projectId) {
    	// Every failure case (id 0, no row, no cache bean, exception) ends in 200 with a null body
    	// rather than an error status.
    	try {
    		if(projectId != 0) {
    			Project_Query project = projectQueryMapper.selectByPrimaryKey(projectId);
    			if(project != null) {
    				ExtendObject extend = project.extendStrToObject().get();
    				EvaluationProjectCacheBean evaluationProjectCacheBean= evaluationProjectManage.getdEvaluationProject(extend.md5);
    				if(evaluationProjectCacheBean != null) {
    					// Returns the screen last stored by saveOrupdateEvalScreen, which may
    					// itself be null if none was ever saved.
    					return ResponseEntity.ok().body(evaluationProjectCacheBean.screen);
    				}
    			}
    		}
    	}catch(Exception e) {
    		e.printStackTrace();
    	}
    	
    	return ResponseEntity.ok().body(null);
    }
}
