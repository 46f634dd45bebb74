/*
 * REST controller under /server/api/project for project lists, the inquiry and quote pages,
 * renaming and deleting projects, and Excel export and import. Most handlers first ask
 * SecurityService for the current user and answer 400 with a null body when there is none.
 * Otherwise they pass the user's id or email to a project, sub-project, record, supplier, export
 * or import service and wrap the result in a 200 response. The inquire and quote handlers also
 * store the project id for the user under the key currentProjectID through SecurityService. The
 * inquire handler reads the user's saved trade and level values back the same way.
 */
package com.gardevik.etender.contractor_quoted.web.rest;

import com.alibaba.fastjson.JSONObject;
import com.codahale.metrics.annotation.Timed;
import com.gardevik.etender.contractor_evaluation.service.i.ExportService;
import com.gardevik.etender.contractor_quoted.service.i.ProjectService;
import com.gardevik.etender.contractor_quoted.service.i.RecordService;
import com.gardevik.etender.contractor_quoted.service.i.SubProjectService;
import com.gardevik.etender.contractor_quoted.service.imp.ImportExcelService;
import com.gardevik.etender.contractor_quoted.service.imp.SupplierService;
import com.gardevik.etender.domain.Project_Query;
import com.gardevik.etender.domain.User;
import com.gardevik.etender.dto.InquireRecord;
import com.gardevik.etender.dto.Project_Quote;
import com.gardevik.etender.dto.QuoteRecord;
import com.gardevik.etender.system.security.SecurityService;
import com.gardevik.etender.system.web.rest.vm.ProjectInfoVM;
import com.gardevik.etender.system.web.rest.vm.ProjectInquireVM;
import com.google.common.base.CharMatcher;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletResponse;

import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;

/**
 * 单位工程相关接口
 */


@RestController
@RequestMapping("/server/api/project")
@Api(tags = "询价报价、页面、工程列表相关")
public class ProjectController {
    private final ProjectService projectService;
    private final SubProjectService subProjectService;
    private final SecurityService securityService;
    private final RecordService recordService;
    private final SupplierService supplierService;
    private final ExportService exportService;
    private final ImportExcelService importExcelService;

    /**
     * All seven collaborators come in through this constructor and are held in final fields.
     */
    public ProjectController(ProjectService projectService, SecurityService securityService,
                             RecordService recordService, SupplierService supplierService,ExportService exportService,
                             SubProjectService subProjectService,ImportExcelService importExcelService) {
        this.projectService = projectService;
        this.securityService = securityService;
        this.recordService = recordService;
        this.supplierService = supplierService;
        this.exportService = exportService;
        this.subProjectService = subProjectService;
        this.importExcelService=importExcelService;
    }

    /**
     * 获取总包工程列表
     * @return ResponseEntity<List<Project_Query>>
     */
    @Timed
    @GetMapping("/inquireList")
    @ApiOperation("总包工程列表")
    @ResponseBody
    public ResponseEntity<List<Project_Query>>  inquireList(){
        User user = securityService.getCurrentUser();
        if (user != null) {
            return ResponseEntity.ok().body(projectService.loadQueryProject(user));
        }
        // A missing user is reported as 400 with an empty body, not as an authorization status;
        // the handlers below repeat this pattern.
        return ResponseEntity.badRequest().body(null);
    }

    /**
     * 获取分包和承包商工程列表
     * @return ResponseEntity<List<Project_Quote>>
     */
    @Timed
    @GetMapping("/quoteList")
    @ResponseBody
    @ApiOperation("分包和承包商工程列表")
    public ResponseEntity<List<Project_Quote>> quoteList() {
        User user = securityService.getCurrentUser();
        if (user != null) {
            return ResponseEntity.ok().body(projectService.loadQuoteProject(user));
        }
        return ResponseEntity.badRequest().body(null);
    }

    /**
     * 获取报价记录列表
     * @return ResponseEntity<List<QuoteRecord>>
     */
    @Timed
    @GetMapping("/quoteRecord/{projectID}")
    @ResponseBody
    @ApiOperation("前端没用到")
    public ResponseEntity<List<QuoteRecord>> quoteRecord(@PathVariable int projectID) {
        User user = securityService.getCurrentUser();
        if (user != null) {
            // Quote records are selected by both the project id and the current user's email, so
            // each user sees only their own records for that project.
            return ResponseEntity.ok().body(recordService.loadQuoteRecord(projectID,user.getEmail()));
        }
        return ResponseEntity.badRequest().body(null);
    }

    /**
     * 获取询价列表
     *
     * @return ResponseEntity<List<InquireRecord>>
     */
    @Timed
    @GetMapping("/inquireRecord/{projectID}")
    @ResponseBody
    @ApiOperation("前端没用到")
    public ResponseEntity<List<InquireRecord>> inquireRecord(@PathVariable int projectID) {
        // Unlike its neighbours, this handler does not look up the current user; the list depends
        // only on projectID.
        return ResponseEntity.ok().body(recordService.loadInquireRecord(projectID));
    }

    /**
     * 获取变更记录列表
     *
     * @return ResponseEntity<ProjectInquireVM>
     */
    @Timed
    @GetMapping("/inquire/{projectID}")
    @ResponseBody
    @ApiOperation("总包和分包获取变更记录列表")
    public ResponseEntity<ProjectInquireVM> inquire(@PathVariable int projectID) {
        User user = securityService.getCurrentUser();
        if (user != null) {
            ProjectInquireVM projectInquireVM = new ProjectInquireVM();
            // Builds the page model in steps: sub-projects, suppliers, the sub-project to
            // subcontractor mapping, filter values, then the current project id.
            projectInquireVM.subProjects = subProjectService.loadSubProject(projectID);
            // The supplier filters are values stored for the user under the keys inquire_trade and
            // inquire_level, cast to String and passed unchanged to loadSupplier.
            String trade = (String) securityService.getCurrentUserValueByKey("inquire_trade");
            String level = (String) securityService.getCurrentUserValueByKey("inquire_level");
            projectInquireVM.suppliers = supplierService.loadSupplier(user.getUserid(),trade,level);
            // The mapping is computed from the supplier list loaded on the line above, so this
            // call must come after it.
            projectInquireVM.subProject_Subcontractors =
                    subProjectService.getSubProjectSubcontractorMapping(user.getUserid(), projectID,projectInquireVM.suppliers);
            // The available trade and level filter values are loaded separately from the filters
            // currently applied.
            projectInquireVM.tradeFilters = supplierService.loadFilter(user.getUserid(), "trade");
            projectInquireVM.levelFilters = supplierService.loadFilter(user.getUserid(), "level");
            projectInquireVM.currentProjectID = projectID;
            // Stores the project as current for this user so later requests can read it; the quote
            // handler stores it the same way.
            securityService.setCurrentUserValueByKey("currentProjectID", projectID);
            return ResponseEntity.ok().body(projectInquireVM);
        }
        return ResponseEntity.badRequest().body(null);
    }

    /**
     * 跳转到询价报价的工程页面
     *
     * queryProjectID：询价和报价跳转的时候参数名不确
     * inquiryType:询价报价类型
     */
    @Timed
    @GetMapping("/doInquire/{queryProjectID}/{inquiryType}")
    @ResponseBody
    @ApiOperation("总包和分包获取变更记录列表")
    public ResponseEntity<String> doInquire(@PathVariable int queryProjectID,
                                   @PathVariable String inquiryType) {
        User user = securityService.getCurrentUser();
        if (user != null) {
            String link = null;
            // The service decides from the project id and inquiry type which page to open, and the
            // handler returns only the target path.
            boolean canEvaluation = projectService.canEvaluation(queryProjectID,inquiryType);
            if(canEvaluation) {
                link = "/project/evaluation/"+queryProjectID;
            }else
                //询价： /dist/home/inquire/{user.userid}/{queryProjectID}/0
                link = "/dist/home/inquire/"+user.getUserid()+"/"+queryProjectID+"/0";
            // Example: for queryProjectID 42 the path is "/project/evaluation/42" when evaluation
            // is allowed; otherwise, for userid 7, it is "/dist/home/inquire/7/42/0".
            return ResponseEntity.ok().body(link);
        }
        return ResponseEntity.badRequest().body(null);
    }

    /**
     * 分包报价页面
     *
     */
    @Timed
    @GetMapping("/quote/{projectID}")
    @ResponseBody
    @ApiOperation("分包报价页面")
    public ResponseEntity<Boolean> quote(@PathVariable int projectID){
        User user = securityService.getCurrentUser();
        // The && short-circuits, so the project id is stored only for a known user; if storing
        // returns false the request ends in 400 and the received time is not updated.
        if(user != null &&
                securityService.setCurrentUserValueByKey("currentProjectID",projectID)){
            // The body is whatever updateSupplierReceivedTime returns for this email and project.
            return ResponseEntity.ok().body(subProjectService.updateSupplierReceivedTime(user.getEmail(), projectID));
        }
        return ResponseEntity.badRequest().body(null);
    }

    /**
     * 分包导出excel
     *
     */
    @Timed
    @PostMapping("/quote/export4tbq")
    @ResponseBody
    @ApiOperation("分包导出excel")
    public void export4tbq2quote(@RequestParam String treeData,@RequestParam String tableData,
                                 @RequestParam String summary, @RequestParam String totalAmount,
                                 @RequestParam String sheetName, HttpServletResponse response){
        // Keeps only Java letters, digits and whitespace in the sheet name; for example, "Bill/Q1:
        // main" becomes "BillQ1 main".
        sheetName = CharMatcher.javaLetterOrDigit()
                .or(CharMatcher.whitespace()).retainFrom(sheetName);
        // The export service writes the file straight into the servlet response, so this handler
        // returns nothing itself.
        exportService.export4tbq2quote(treeData, tableData, summary, totalAmount, sheetName, response);
    }

    /**
     * 总包工程列表修改工程名称
     *
     * @param id 总包工程ID
     * @param name 总包工程名称
     */
    @Timed
    @PostMapping("/edit")
    @ApiOperation("总包工程列表修改工程名称")
    public ResponseEntity<Boolean> edit(@RequestParam String id,
                                        @RequestParam String name){
        User user = securityService.getCurrentUser();
        if (user != null) {
            // Integer.parseInt throws NumberFormatException for a non-numeric id, and this handler
            // does not catch it.
            int proID = Integer.parseInt(id);
            Project_Query project = new Project_Query();
            project.setQueryprojectid(proID);
            project.setName(name);
            project.setUpdateby(user.getNickname());
            project.setUpdatetime(new Date());
            // The update runs only when the new name differs from the stored one, ignoring case;
            // for example, renaming "Tower A" to "tower a" skips the update and returns 400.
            if(!projectService.loadProject(proID).getName().equalsIgnoreCase(name)) {
               int  projectID = projectService.editProject(project);
                // A result of zero or less from editProject counts as failure and falls through to
                // 400.
                if (projectID > 0) {
                    return ResponseEntity.ok().body(true);
                }
            }
        }
        return ResponseEntity.badRequest().body(null);
    }

    /**
     * 删除总包工程
     *
     * @param projectID 总包工程ID
     */
    @Timed
    @DeleteMapping("/deleteInquireProject/{projectID}")
    @ApiOperation("总包工程-删除")
    public ResponseEntity<Boolean> deleteInquireProject(@PathVariable int projectID){
        User user = securityService.getCurrentUser();
        if (user != null) {
            // The Boolean from deleteInquireProjectByLogic is returned as is, so a failed delete
            // still comes back as 200 with false.
            return ResponseEntity.ok().body(projectService.deleteInquireProjectByLogic(projectID));
        }
        return ResponseEntity.badRequest().body(null);
    }

    /**
     * 删除承包商工程列表和删除分包询价工程
     *
     * @param projectID 承包商工程列表和删除分包询价工程ID
     */
    @Timed
    @DeleteMapping("/deleteQuoteProject/{projectID}")
    @ApiOperation("承包商和分包工程-删除")
    public ResponseEntity<Boolean> deleteQuoteProject(@PathVariable int projectID){
        User user = securityService.getCurrentUser();
        if (user != null) {
            // The user's email is passed with the project id, so the delete is limited to that
            // user's quote project.
            return ResponseEntity.ok().body(projectService.deleteQuoteProjectByLogic(projectID, user.getEmail()));
        }
        return ResponseEntity.badRequest().body(null);
    }

    /**
     * 删除全部承包商工程、全部分包询价工程
     */
    @Timed
    @DeleteMapping("/deleteAllQuoteProject")
    @ApiOperation("前端没用到")
    public ResponseEntity<Boolean> deleteAllQuoteProjectsByEmail() {
        User user = securityService.getCurrentUser();
        if (user != null) {
            // Removes every quote project tied to the current user in one call.
            return ResponseEntity.ok().body(projectService.deleteAllQuoteProjectsByLogic(user));
        }
        return ResponseEntity.badRequest().body(null);
    }

    @Timed
    @PostMapping("/info/{projectID}")
    @ResponseBody
    @ApiOperation("前端没用到")
    public  ResponseEntity<ProjectInfoVM> info(@PathVariable  Integer projectID){
        User user = securityService.getCurrentUser();

        if(user != null) {
            ProjectInfoVM projectInfoVM = new ProjectInfoVM();
            Project_Query query = projectService.loadProject(projectID);

            // An unknown project id still returns 200, with a ProjectInfoVM whose fields keep
            // their defaults.
            if(query != null){
                projectInfoVM.name = query.getName();
                projectInfoVM.code = query.getCode();
                projectInfoVM.type = query.getType();
                projectInfoVM.supervisor = query.getSupervisor();
                projectInfoVM.floorArea = query.getFloorarea();
            }
            return ResponseEntity.ok().body(projectInfoVM);
        }

        return ResponseEntity.badRequest().body(null);
    }

    /**
     * 询价页面：判断tbq过来的工程是否是变更工程，非变更工程返回null
     * @param projectID 项目ID
     * @return String
     */
    @Timed
    @GetMapping("/getRecodByPid/{projectID}")
    @ResponseBody
    @ApiOperation("询价页面判断tbq过来的工程是否是变更工程")
    public ResponseEntity<Object> getRecodByPid(@PathVariable Integer projectID){
        User user= securityService.getCurrentUser();
        if(user != null) {
            // Only projects of type 2 produce a value; any other type returns 200 with a null
            // body.
            int type = projectService.getProjectType(projectID);
            if(2 == type){
                String num = projectService.getRecodByPid(projectID);
                // A "0" from the service is checked again when the user has no earlier send
                // records for this project. In that case compareSubProjectCount decides: a
                // non-zero result keeps "0", zero turns it into "1". Any other value of num is
                // returned unchanged.
                if("0".equals(num)){
                    List<Map<String,Object>> resultList= projectService.getPrevProjectSendSupplier(projectID,user.getUserid());
                    if(resultList.size() == 0){
                        // 1.此工程第一次发送分包
                        if(projectService.compareSubProjectCount(projectID) != 0){
                            num = "0";
                        } else {
                            num = "1";
                        }
                    }
                }
                return ResponseEntity.ok().body(num);
            }
            return ResponseEntity.ok().body(null);
        }
        return ResponseEntity.badRequest().body(null);

    }



    /**
     * 询价页面获取上个工程的询价记录
     * @param projectID 项目ID
     * @return List<Map<String,Object>>
     */
    @Timed
    @GetMapping("/getPrevProjectSendSupplier/{projectID}")
    @ResponseBody
    @ApiOperation("询价页面获取上个工程的询价记录")
    public ResponseEntity<Object> getPrevProjectSendSupplier(@PathVariable Integer projectID){
        User user = securityService.getCurrentUser();
        if(user != null) {
            // The list is selected by project id and the current user's id.
            return ResponseEntity.ok().body(projectService.getPrevProjectSendSupplier(projectID,user.getUserid()));
        }
        return ResponseEntity.badRequest().body(null);

    }



    /**
     * 询价页面获取上个分包工程id
     * @param sid 新分包
     * @return Object
     */
    @Timed
    @GetMapping("/getPrevSubProjectId/{sid}")
    @ResponseBody
    @ApiOperation("询价页面-获取上个分包工程id")
    public ResponseEntity<Object> getPrevSubProjectId(@PathVariable String sid){
        User user = securityService.getCurrentUser();
        if(user != null) {
            // Looks up the earlier sub-project id for the given sid, scoped to the current user.
            return ResponseEntity.ok().body(projectService.getPrevSidBynewSid(sid,user.getUserid()));
        }
        return ResponseEntity.badRequest().body(null);
    }



    /**
     * 询价页面:自动发送分包
     * @param pid 新总包或者新分包
     * @return Object
     */
    @Timed
    @GetMapping("/autoSendPrevData/{pid}")
    @ResponseBody
    @ApiOperation("询价页面-自动发送分包")
    public ResponseEntity<Object> autoSendPrevData(@PathVariable Integer pid){
        // Any exception, including one from autoSendPrevData, is printed and turned into 400; on
        // success the body is {"isPost":0}.
        try{
            User user = securityService.getCurrentUser();
            if (user != null) {
                JSONObject jo = new JSONObject();
                projectService.autoSendPrevData(pid,user.getUserid());
                jo.put("isPost",0);
                return ResponseEntity.ok().body(jo);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ResponseEntity.badRequest().body(null);
    }

    /**
     * 承包商导入excel 识别
     * @param projectId 工程ID
     * @return Object
     */
    @PostMapping("/importExcel")
    @ApiOperation(" 承包商导入excel 识别")
    public ResponseEntity<Object>  importExcel(@RequestParam Integer projectId ,@RequestParam("file") MultipartFile file){
           // This handler does not check for a current user. It always answers 200, so the client
           // must read isPost: 0 means the import succeeded, -9 means the service returned false,
           // and -1 means it threw an exception.
           JSONObject jo = new JSONObject();

        try{
            boolean impSuccess =importExcelService.importExcel(projectId, file);
            if(impSuccess){
                jo.put("isPost",0);
            } else {
                jo.put("isPost",-9);
            }
            return ResponseEntity.ok().body(jo);
        }catch (Exception e){
            e.printStackTrace();
            jo.put("isPost",-1);
            return ResponseEntity.ok().body(jo);
        }

    }


}
