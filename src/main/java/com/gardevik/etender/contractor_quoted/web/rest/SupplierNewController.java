/*
 * Exposes REST endpoints that let the logged-in user manage subcontractor groups and the supplier
 * records inside them: listing, creating, renaming, deleting, sharing, moving and copying, plus
 * batch edit and delete, Excel import, template download and failed-row download. Nearly every
 * JSON endpoint first reads the current user from SecurityService. A missing user yields isPost
 * -1, and the body is a JSONObject whose isPost and msg carry the outcome under HTTP 200. An
 * exception that escapes an endpoint's outer try yields HTTP 400 with an empty body. Endpoints
 * that change or reveal a group's details check isGroupOwner, which compares the group's creator
 * with the caller. groupInfoList and shareGroup create a default group for users who have none,
 * using insertSelective followed by addBelongToGroup. The three file endpoints write straight to
 * the HttpServletResponse and only log their failures.
 */
package com.gardevik.etender.contractor_quoted.web.rest;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.codahale.metrics.annotation.Timed;
import com.gardevik.etender.common.storage.FileSystemStorageService;
import com.gardevik.etender.common.util.DES;
import com.gardevik.etender.contractor_quoted.excel.ImportInfonNew;
import com.gardevik.etender.contractor_quoted.service.imp.SupplierGroupService;
import com.gardevik.etender.contractor_quoted.service.imp.SupplierService;
import com.gardevik.etender.dao.SupplierGroupMapper;
import com.gardevik.etender.domain.Supplier;
import com.gardevik.etender.domain.SupplierGroup;
import com.gardevik.etender.domain.Supplier_Subproject;
import com.gardevik.etender.domain.User;
import com.gardevik.etender.system.security.SecurityService;
import com.gardevik.etender.system.service.CloudAuthService;
import com.gardevik.etender.system.service.UserService;
import com.gardevik.etender.system.web.rest.util.StringUtil;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiImplicitParam;
import io.swagger.annotations.ApiImplicitParams;
import io.swagger.annotations.ApiOperation;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartHttpServletRequest;

/**
 * @Description:总包-分包商管理接口
 */
@RestController
@RequestMapping("/server/api/supplierNew")
@Api(tags = "总包-分包商管理接口")
public class SupplierNewController {

    /**
     * Each endpoint logs a success line before returning 200, and its outer catch logs the
     * exception message at info level.
     */
    private final Logger log = LoggerFactory.getLogger(getClass());

    /**
     * Every collaborator except cloudAuthService comes in through the constructor, so these fields
     * are set once when Spring builds the controller.
     */
    private SecurityService securityService;
    protected SupplierService supplierService;
    protected SupplierGroupService supplierGroupService;

    protected UserService userService;
    protected SupplierGroupMapper supplierGroupMapper;

    /**
     * Handles the whole multipart Excel import, including writing the HTTP response, for
     * uploadExcelFileNew.
     */
    private ImportInfonNew importInfoNew;

    /**
     * Resolves stored files by name and folder; used for the template in downTemplate and the
     * per-user failed-data file in downFailData.
     */
    private FileSystemStorageService fileSystemStorageService;

    /**
     * Injected by field rather than by the constructor; only batchEdit uses it, to look up an
     * email that has no local user.
     */
    @Autowired
    private CloudAuthService cloudAuthService;

    /**
     * Spring calls this with the beans; it only stores them and does no work.
     */
    public SupplierNewController(ImportInfonNew importInfoNew, SecurityService securityService, SupplierService supplierService,
                                 SupplierGroupService supplierGroupService, UserService userService, SupplierGroupMapper supplierGroupMapper,
                                 FileSystemStorageService fileSystemStorageService) {
        this.securityService = securityService;
        this.supplierService = supplierService;
        this.supplierGroupService = supplierGroupService;
        this.userService = userService;
        this.supplierGroupMapper = supplierGroupMapper;
        this.importInfoNew = importInfoNew;
        this.fileSystemStorageService = fileSystemStorageService;
    }


    /**
     * 获取常联系分包商
     */
    @Timed
    @RequestMapping(value = "/touchSuppliers", method = RequestMethod.GET)
    @ApiOperation("获取常联系分包商")
    @ApiImplicitParams(value = {
            @ApiImplicitParam(name = "email", value = "用户邮箱"),
    })
    public ResponseEntity<JSONObject> touchSuppliers() throws Exception {
        // The outcome is reported in the body: isPost 0 with supplierList on success, or isPost -1
        // with a re-login message when there is no session.
        try {
            User user = securityService.getCurrentUser();
            int isPost = 0;
            String msg = "";
            JSONObject jo = new JSONObject();
            if (user != null) {
                // Suppliers are looked up by the caller's own user id; no group is involved here.
                List<Supplier_Subproject> supplierSubprojects = supplierService.loadTouchSuppliers(user.getUserid());
                jo.put("supplierList", supplierSubprojects);
            } else {
                isPost = -1;
                msg = "Login status expired, please login again.";
            }
            jo.put("isPost", isPost);
            jo.put("msg", msg);
            log.info("/touchSuppliers success !!!");
            // Returns 200 whenever no exception escapes, so clients must read isPost rather than
            // the HTTP status.
            return ResponseEntity.ok().body(jo);
        } catch (Exception e) {
            e.printStackTrace();
            log.info("/touchSuppliers error !!!" + e.getMessage());
            // Any failure above, including one from the service, becomes a 400 with a null body
            // and no isPost.
            return ResponseEntity.badRequest().body(null);
        }
    }


    /**
     * 获取分包商列表
     */
    @Timed
    @RequestMapping(value = "/selectSupplierList", method = RequestMethod.GET)
    @ApiOperation("获取分包商列表")
    public ResponseEntity<JSONObject> selectSupplierList(@RequestParam(value = "groupId") String groupId) throws Exception {
        try {
            User user = securityService.getCurrentUser();
            int isPost = 0;
            String msg = "";
            JSONObject jo = new JSONObject();
            if (user != null) {
                // groupId is parsed here, outside any inner try, so a non-numeric value reaches
                // the outer catch and returns 400.
                SupplierGroup sg = supplierGroupService.selectByPrimaryKey(Integer.parseInt(groupId));
                // The group must be one of those selectByUserId returns for the caller. Otherwise
                // isPost is -1 with an empty msg and no supplierList. Example: if the user's
                // groups are 3 and 7 and groupId is "5", noneMatch is true and the request is
                // refused.
                if (supplierGroupService.selectByUserId(user.getUserid()).stream().noneMatch(g -> Integer.valueOf(groupId).equals(g.getId()))) {
                    isPost = -1;
                } else {
                    // Suppliers are fetched with the group creator's id, taken from sg, rather
                    // than the caller's id. A user who can see another user's group therefore gets
                    // the creator's supplier list.
                    List<Supplier_Subproject> supplierSubprojects = supplierService.selectSupplierList(groupId, sg.getCreateBy());
                    jo.put("supplierList", supplierSubprojects);
                }
            } else {
                isPost = -1;
                msg = "Login status expired, please login again.";
            }
            jo.put("isPost", isPost);
            jo.put("msg", msg);
            log.info("/selectSupplierList success !!!");
            return ResponseEntity.ok().body(jo);
        } catch (Exception e) {
            e.printStackTrace();
            log.info("/selectSupplierList error !!!" + e.getMessage());
            return ResponseEntity.badRequest().body(null);
        }
    }

    /**
     * 新增分组
     */
    @Timed
    @RequestMapping(value = "/insertGroupInfo", method = RequestMethod.GET)
    @ApiOperation("新增分组")
    public ResponseEntity<JSONObject> insertGroupInfo(@RequestParam(value = "groupName") String groupName) throws Exception {
        try {
            User user = securityService.getCurrentUser();
            int isPost = 0;
            String msg = "";
            JSONObject jo = new JSONObject();
            if (user != null) {
                SupplierGroup sg = new SupplierGroup();
                sg.setName(groupName);
                sg.setCreateBy(user.getUserid());
                // A non-positive return from insertSelective is treated as failure and sets isPost
                // -1; any positive value counts as success.
                int id = supplierGroupService.insertSelective(sg);
                if (id <= 0) {
                    isPost = -1;
                    msg = "Login status expired, please login again.";
                } else {
                    msg = "Successed!";
                }
            } else {
                isPost = -1;
                msg = "Login status expired, please login again.";
            }
            jo.put("isPost", isPost);
            jo.put("msg", msg);
            log.info("/insertGroupInfo success !!!");
            return ResponseEntity.ok().body(jo);
        } catch (Exception e) {
            e.printStackTrace();
            log.info("/insertGroupInfo error !!!" + e.getMessage());
            return ResponseEntity.badRequest().body(null);
        }
    }

    /**
     * 删除分组
     */
    @Timed
    @RequestMapping(value = "/delete/{groupId}", method = RequestMethod.GET)
    @ApiOperation("删除分组")
    public ResponseEntity<JSONObject> delete(@PathVariable Integer groupId) throws Exception {
        // The inner try below turns service errors into isPost -1 under HTTP 200; the outer catch
        // only handles failures outside it.
        try {
            int isPost = 0;
            JSONObject jo = new JSONObject();
            User user = securityService.getCurrentUser();
            if (user != null) {
                try {
                    SupplierGroup sg = new SupplierGroup();
                    sg.setId(groupId);
                    sg.setLogicDelete(true);
                    // This is a logical delete: only logicDelete is set on sg before
                    // updateDelStatus runs. Non-owners skip the call and get ret 0, which reports
                    // isPost -1.
                    int ret = isGroupOwner(user, groupId) ? supplierGroupService.updateDelStatus(sg) : 0;
                    if (ret <= 0) {
                        isPost = -1;
                    }
                } catch (Exception e) {
                    log.error("DeleteSupplierByLogic:", e);
                    isPost = -1;
                }
            } else {
                isPost = -1;
            }
            jo.put("isPost", isPost);
            log.info("/delete/{groupId} success !!!");
            return ResponseEntity.ok().body(jo);
        } catch (Exception e) {
            e.printStackTrace();
            log.info("/delete/{groupId}error !!!" + e.getMessage());
            return ResponseEntity.badRequest().body(null);
        }
    }

    /**
     * 修改分组
     */
    @Timed
    @RequestMapping(value = "/modifyGroupInfo", method = RequestMethod.GET)
    @ApiOperation("修改分组")
    public ResponseEntity<JSONObject> update(@RequestParam(value = "groupId") String groupId,
                                             @RequestParam(value = "groupName") String groupName) throws Exception {
        try {
            int isPost = 0;
            JSONObject jo = new JSONObject();
            User user = securityService.getCurrentUser();
            if (user != null) {
                try {
                    SupplierGroup sg = new SupplierGroup();
                    // Here groupId is parsed inside the inner try, so a non-numeric id yields 200
                    // with isPost -1 rather than the 400 that selectSupplierList gives.
                    sg.setId(Integer.parseInt(groupId));
                    sg.setName(groupName);
                    // The update is sent with only id and name populated, and only when the caller
                    // created the group.
                    int ret = isGroupOwner(user, Integer.parseInt(groupId)) ? supplierGroupService.updateByPrimaryKey(sg) : 0;
                    if (ret <= 0) {
                        isPost = -1;
                    }
                } catch (Exception e) {
                    log.error("modifyGroupInfo:", e);
                    isPost = -1;
                }
            } else {
                isPost = -1;
            }
            jo.put("isPost", isPost);
            log.info("/modifyGroupInfo  success !!!");
            return ResponseEntity.ok().body(jo);
        } catch (Exception e) {
            e.printStackTrace();
            log.info("/modifyGroupInfo error !!!" + e.getMessage());
            return ResponseEntity.badRequest().body(null);
        }
    }

    /**
     * 获取单条分组信息--前端没有用到
     */
    @Timed
    @RequestMapping(value = "/singleGroupInfo/{groupId}", method = RequestMethod.GET)
    @ApiOperation("---前端没用到")
    public ResponseEntity<JSONObject> selectByPrimaryKey(@PathVariable Integer groupId) throws Exception {
        try {
            int isPost = 0;
            JSONObject jo = new JSONObject();
            User user = securityService.getCurrentUser();
            if (user != null) {
                try {
                    SupplierGroup sg = new SupplierGroup();
                    sg.setId(groupId);
                    // When no row matches, the singleGroupInfo key is left out and isPost stays 0,
                    // so "not found" looks like success.
                    SupplierGroup singleObject = supplierGroupService.selectByPrimaryKey(groupId);
                    if (null != singleObject) {
                        jo.put("singleGroupInfo", singleObject);
                    }
                } catch (Exception e) {
                    log.error("modifyGroupInfo:", e);
                    isPost = -1;
                }
            } else {
                isPost = -1;
            }
            jo.put("isPost", isPost);
            log.info("/singleGroupInfo/{groupId}  success !!!");
            return ResponseEntity.ok().body(jo);
        } catch (Exception e) {
            e.printStackTrace();
            log.info("/singleGroupInfo/{groupId} error !!!" + e.getMessage());
            return ResponseEntity.badRequest().body(null);
        }
    }

    /**
     * 获取分组信息
     */
    @Timed
    @RequestMapping(value = "/groupInfoList", method = RequestMethod.GET)
    @ApiOperation("获取分组信息")
    public ResponseEntity<JSONObject> groupInfoList() throws Exception {
        try {
            int isPost = 0;
            JSONObject jo = new JSONObject();
            User user = securityService.getCurrentUser();
            if (user != null) {
                try {
                    // Lazily gives a user with no groups a default group named "Subcon" with
                    // shareState "0". The new group is created, linked to the user, and the list
                    // is reloaded so the response already contains it.
                    List<SupplierGroup> singleObject = supplierGroupService.selectByUserId(user.getUserid());
                    if (null == singleObject || singleObject.size() <= 0) {
                        SupplierGroup record = new SupplierGroup();
                        //默认增加Subcon 分组
                        record.setName("Subcon");
                        record.setShareState("0");
                        record.setCreateBy(user.getUserid());
                        // If the insert returns 0 or less, no link is made, and the empty or null
                        // list loaded above is returned as-is.
                        int id = supplierGroupService.insertSelective(record);
                        if (id > 0) {
                            // Passes the id read back from record after the insert, so
                            // insertSelective must fill the generated key into record for the link
                            // to target the new group.
                            int result = supplierGroupService.addBelongToGroup(user.getUserid(), record.getId());
                            if (result >= 0) {
                                // The list is reloaded only when the link result is non-negative;
                                // otherwise the earlier empty result is sent.
                                singleObject = supplierGroupService.selectByUserId(user.getUserid());
                            }
                        }
                    }
                    jo.put("groupInfoList", singleObject);
                } catch (Exception e) {
                    log.error("modifyGroupInfo:", e);
                    isPost = -1;
                }
            } else {
                isPost = -1;
            }
            jo.put("isPost", isPost);
            log.info("/groupInfoList  success !!!");
            return ResponseEntity.ok().body(jo);
        } catch (Exception e) {
            e.printStackTrace();
            log.info("/groupInfoList error !!!" + e.getMessage());
            return ResponseEntity.badRequest().body(null);
        }
    }

    /**
     * 分享组
     */
    @Timed
    @RequestMapping(value = "/shareGroup", method = RequestMethod.GET)
    @ApiOperation("分享组")
    public ResponseEntity<JSONObject> shareGroup(@RequestParam(value = "groupId") String groupId,
                                                 @RequestParam(value = "emails") String emails) throws Exception {
        try {
            int isPost = 0;
            String msg = "";
            JSONObject jo = new JSONObject();
            User user = securityService.getCurrentUser();
            if (user != null) {
                try {
                    // A non-owner triggers IllegalArgumentException, which the inner catch turns
                    // into isPost -1 with an empty msg.
                    if (!isGroupOwner(user, Integer.valueOf(groupId.toString()))) {
                        throw new IllegalArgumentException("groupId");
                    }
                    StringBuffer sUser = new StringBuffer();
                    //记录不存在的邮箱地址
                    StringBuffer errorEmail = new StringBuffer();
                    if (null != emails) {
                        if (!"".equals(emails.toString())) {
                            // Emails are split on commas and each is checked against local users.
                            // Found user ids are appended with a leading comma, and unknown emails
                            // go to errorEmail and set isPost -1. Example: "a@x,b@y" with only a@x
                            // known gives sUser ",<a's id>" and errorEmail ",b@y".
                            String[] eArray = emails.toString().split(",");
                            for (String email : eArray) {
                                //校验邮箱是否存在
                                User shareU = userService.loadByEmail4Gardevik(email);
                                if (null != shareU) {
                                    sUser.append("," + shareU.getUserid());
                                    //共享者的默认分包商组
                                    addDefaultGroup(shareU.getUserid());
                                } else {
                                    errorEmail.append("," + email);
                                    isPost = -1;
                                }
                            }
                        }
                        if (isPost == 0) {
                            // The id list is sent with its leading comma, or as "" when emails was
                            // empty. In the empty case the group's shareState is then reset to
                            // "0".
                            supplierGroupService.shareGroup(sUser.toString(), Integer.valueOf(groupId.toString()));
                            if ("".equals(emails.toString())) {
                                SupplierGroup sg = new SupplierGroup();
                                sg.setId(Integer.valueOf(groupId.toString()));
                                sg.setShareState("0");
                                supplierGroupService.updateByPrimaryKey(sg);
                            }
                        } else {
                            isPost = -1;
                            // substring(1) drops the leading comma that every append adds. For
                            // example, ",b@y,c@z" becomes "b@y,c@z" in the message.
                            msg = "以下邮箱不存在：" + errorEmail.toString().substring(1);
                        }
                    }
                } catch (Exception e) {
                    log.error("shareGroup:", e);
                    isPost = -1;
                }
            } else {
                isPost = -1;
            }
            jo.put("isPost", isPost);
            jo.put("msg", msg);
            log.info("/shareGroup  success !!!");
            return ResponseEntity.ok().body(jo);
        } catch (Exception e) {
            e.printStackTrace();
            log.info("/shareGroup error !!!" + e.getMessage());
            return ResponseEntity.badRequest().body(null);
        }
    }

    /**
     * Gives a user a default group when selectByUserId returns none. It repeats groupInfoList's
     * steps but uses a different group name and never reloads. All exceptions are printed and
     * swallowed, so callers cannot detect a failure.
     */
    public void addDefaultGroup(String userId) {
        try {
            List<SupplierGroup> singleObject = supplierGroupService.selectByUserId(userId);
            if (null == singleObject || singleObject.size() <= 0) {
                SupplierGroup record = new SupplierGroup();
                //默认增加分包商分组
                record.setName("分包商");
                record.setShareState("0");
                record.setCreateBy(userId);
                int id = supplierGroupService.insertSelective(record);
                if (id > 0) {
                    supplierGroupService.addBelongToGroup(userId, record.getId());
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * True only when the group exists and its createBy equals the caller's user id; Objects.equals
     * also handles a null id on either side. Users who can see a group through sharing are not
     * owners here.
     */
    private boolean isGroupOwner(User user, Integer groupId) {
        SupplierGroup group = supplierGroupService.selectByPrimaryKey(groupId);
        return group != null && Objects.equals(user.getUserid(), group.getCreateBy());
    }

    /**
     * 取消分享组--前端没用到
     */
    @Timed
    @RequestMapping(value = "/cancelShareGroup", method = RequestMethod.GET)
    @ApiOperation("前端没用到")
    public ResponseEntity<JSONObject> cancelShareGroup(@RequestParam(value = "groupId") String groupId) throws Exception {
        // Removes the caller's own link to the group through delBelongToGroup with the caller's
        // id. A non-numeric groupId fails inside the inner try and reports isPost -1.
        try {
            int isPost = 0;
            String msg = "";
            JSONObject jo = new JSONObject();
            User user = securityService.getCurrentUser();
            if (user != null) {
                try {
                    if (null == groupId) {
                        isPost = -1;
                        msg = "获取参数失败：groupId";
                    } else {
                        supplierGroupService.delBelongToGroup(user.getUserid(), Integer.valueOf(groupId.toString()));
                    }
                } catch (Exception e) {
                    log.error("modifyGroupInfo:", e);
                    isPost = -1;
                }
            } else {
                isPost = -1;
            }
            jo.put("isPost", isPost);
            jo.put("msg", msg);
            log.info("/cancelShareGroup  success !!!");
            return ResponseEntity.ok().body(jo);
        } catch (Exception e) {
            e.printStackTrace();
            log.info("/cancelShareGroup error !!!" + e.getMessage());
            return ResponseEntity.badRequest().body(null);
        }
    }

    /**
     * 移动到
     */
    @Timed
    @RequestMapping(value = "/moveToGroup", method = RequestMethod.GET)
    @ApiOperation("移动到")
    public ResponseEntity<JSONObject> moveToGroup(HttpServletRequest request) throws Exception {
        try {
            int isPost = 0;
            String msg = "";
            String names = "";
            JSONObject jo = new JSONObject();
            User user = securityService.getCurrentUser();
            if (user != null) {
                try {
                    // The service reads the source, target and supplier parameters from the
                    // request itself. A result of 0 or less reports a database failure.
                    // EXISTS_IN_TARGET reports isPost 1, and any other positive value leaves
                    // isPost 0.
                    int ret = supplierGroupService.moveBelongToGroup(request);
                    if (ret <= 0) {
                        isPost = -1;
                        msg = "数据库处理失败";
                    } else if (ret == SupplierGroupService.EXISTS_IN_TARGET) {
                        isPost = 1;
                        msg = "复制失败，数据已存在";
                        // The service puts the colliding supplier names in the "supplier_names"
                        // request attribute. The first character is cut off before returning,
                        // which implies the service writes the names with a leading separator.
                        names = (String) request.getAttribute("supplier_names");
                        jo.put("names", names.substring(1));
                    }
                } catch (Exception e) {
                    log.error("modifyGroupInfo:", e);
                    isPost = -1;
                }
            } else {
                isPost = -1;
            }
            jo.put("isPost", isPost);
            jo.put("msg", msg);
            log.info("/moveToGroup  success !!!");
            return ResponseEntity.ok().body(jo);
        } catch (Exception e) {
            e.printStackTrace();
            log.info("/moveToGroup error !!!" + e.getMessage());
            return ResponseEntity.badRequest().body(null);
        }
    }

    /**
     * 复制到
     */
    @Timed
    @RequestMapping(value = "/copyToGroup", method = RequestMethod.GET)
    @ApiOperation("复制到")
    public ResponseEntity<JSONObject> copyToGroup(HttpServletRequest request) throws Exception {
        try {
            int isPost = 0;
            String msg = "";
            JSONObject jo = new JSONObject();
            User user = securityService.getCurrentUser();
            String names = "";
            if (user != null) {
                try {
                    // Works like moveToGroup: the service reads its inputs from the request, and
                    // the same return codes map to isPost -1, 1 or 0.
                    int ret = supplierGroupService.copyToGroup(request);
                    if (ret <= 0) {
                        isPost = -1;
                        msg = "数据库处理失败";
                    } else if (ret == SupplierGroupService.EXISTS_IN_TARGET) {
                        isPost = 1;
                        msg = "复制失败，数据已存在";
                        // The names come from the same "supplier_names" request attribute, and
                        // their leading separator is stripped.
                        names = (String) request.getAttribute("supplier_names");
                        jo.put("names", names.substring(1));
                    }
                } catch (Exception e) {
                    log.error("modifyGroupInfo:", e);
                    isPost = -1;
                }
            } else {
                isPost = -1;
            }
            jo.put("isPost", isPost);
            jo.put("msg", msg);
            log.info("/copyToGroup  success !!!");
            return ResponseEntity.ok().body(jo);
        } catch (Exception e) {
            e.printStackTrace();
            log.info("/copyToGroup error !!!" + e.getMessage());
            return ResponseEntity.badRequest().body(null);
        }
    }

    /**
     * 批量和单个删除--前端没用到
     */
    @Timed
    @RequestMapping(value = "/batchOrSingleDel", method = RequestMethod.GET)
    @ApiOperation("批量和单个删除分包商-前端没用到")
    public ResponseEntity<JSONObject> batchOrSingleDel(@RequestParam(value = "groupId") String groupId) throws Exception {
        try {
            int isPost = 0;
            String msg = "";
            JSONObject jo = new JSONObject();
            User user = securityService.getCurrentUser();
            if (user != null) {
                try {
                    if (null == groupId) {
                        isPost = -1;
                        msg = "获取参数失败：groupId";
                    } else {
                        // This is the same delBelongToGroup call that cancelShareGroup makes: only
                        // the caller's link to the group is removed.
                        supplierGroupService.delBelongToGroup(user.getUserid(), Integer.valueOf(groupId.toString()));
                    }
                } catch (Exception e) {
                    log.error("modifyGroupInfo:", e);
                    isPost = -1;
                }
            } else {
                isPost = -1;
            }
            jo.put("isPost", isPost);
            jo.put("msg", msg);
            log.info("/batchOrSingleDel  success !!!");
            return ResponseEntity.ok().body(jo);
        } catch (Exception e) {
            e.printStackTrace();
            log.info("/batchOrSingleDel error !!!" + e.getMessage());
            return ResponseEntity.badRequest().body(null);
        }
    }

    /**
     * 获取共享用户信息
     */
    @Timed
    @RequestMapping(value = "/getSharePerson/{groupId}", method = RequestMethod.GET)
    @ApiOperation("-获取共享用户信息")
    public ResponseEntity<JSONObject> getSharePerson(@PathVariable Integer groupId) throws Exception {
        try {
            int isPost = 0;
            JSONObject jo = new JSONObject();
            User user = securityService.getCurrentUser();
            if (user != null) {
                try {
                    // Share emails are returned only to the group's creator. Other users get
                    // isPost 0 with no shareEmails key.
                    List<String> emails = isGroupOwner(user, groupId) ? supplierGroupService.getSharePerson(groupId) : null;
                    if (null != emails) {
                        jo.put("shareEmails", emails);
                    }
                } catch (Exception e) {
                    log.error("modifyGroupInfo:", e);
                    isPost = -1;
                }
            } else {
                isPost = -1;
            }
            jo.put("isPost", isPost);
            log.info("/getSharePerson/{groupId}  success !!!");
            return ResponseEntity.ok().body(jo);
        } catch (Exception e) {
            e.printStackTrace();
            log.info("/getSharePerson/{groupId} error !!!" + e.getMessage());
            return ResponseEntity.badRequest().body(null);
        }
    }

    /**
     * 批量和单个删除用户信息
     */
    @Timed
    @RequestMapping(value = "/batchDelete", method = RequestMethod.POST)
    @ApiOperation("批量和单个删除用户信息")
    public ResponseEntity<JSONObject> batchDelete(@RequestParam(value = "data") String data, @RequestParam(value = "groupId") String groupId) throws Exception {
        try {
            // Unlike the other endpoints, isPost here is a boolean: true means success.
            boolean isPost = true;
            String msg = "";
            JSONObject jo = new JSONObject();
            User user = securityService.getCurrentUser();
            if (user != null) {
                // With a null or empty data value, nothing is changed and the response reports
                // success.
                if (!StringUtil.isNull(data)) {
                    // The ids are copied into an ArrayList because the list from Arrays.asList is
                    // fixed-size, and the removeAll below would throw
                    // UnsupportedOperationException on it.
                    List<String> ids = new ArrayList<>(Arrays.asList(data.split(",")));
                    //检查供应商是否可删除，不可删除的只移出当前分组
                    List<String> notDels = supplierGroupMapper.filterMustDelete(ids);
                    if (notDels.size() > 0) {
                        supplierGroupMapper.moveOutGroupForDelete(notDels, groupId);
                        ids.removeAll(notDels);
                    }
                    if (ids.size() > 0) {
                        //删除分包商信息
                        int ret = supplierService.batchDeleteSupplierByLogic(user.getUserid(), ids);
                        if (ret == SupplierService.DELETE_FAILED) {
                            isPost = false;
                        }
                    }
                }
            } else {
                isPost = false;
                msg = "Login status expired, please login again.";
            }
            jo.put("isPost", isPost);
            jo.put("msg", msg);
            log.info("/batchDelete success !!!");
            return ResponseEntity.ok().body(jo);
        } catch (Exception e) {
            e.printStackTrace();
            log.info("/batchDelete error !!!" + e.getMessage());
            return ResponseEntity.badRequest().body(null);
        }
    }

    /**
     * 批量和单个编辑用户信息
     */
    @Timed
    @RequestMapping(value = "/batchEdit", method = RequestMethod.POST)
    @ApiOperation("批量和单个编辑用户信息")
    public ResponseEntity<JSONObject> batchEdit(@RequestParam(value = "data") String data) throws Exception {
        try {
            int isPost = 0;
            String msg = "";
            JSONObject jo = new JSONObject();
            User user = securityService.getCurrentUser();
            if (user != null) {
                String userid = user.getUserid();
                log.info(data);
                StringBuffer sb = new StringBuffer();
                // data is a JSON array with one object per supplier, and each object is handled on
                // its own. A later success does not reset isPost, and each failure overwrites msg.
                // Example: if item 1 hits NAME_EXISTS (-2) and item 2 succeeds, the response is
                // -2.
                JSONArray ja = JSON.parseArray(data);
                int size = ja.size();
                for (int i = 0; i < size; i++) {
                    JSONObject js = ja.getJSONObject(i);
                    // getIntValue yields 0 when supplierid is absent, which sends the item down
                    // the add path further on.
                    int id = js.getIntValue("supplierid");
                    String name = js.getString("name");
                    // 邮箱
                    String email = js.getString("email");
                    //判断是否有这个用户，没有则按信息注册一个
                    if (!Objects.isNull(email)) {
                        User subUser = userService.loadByEmail4Gardevik(email);
                        if (Objects.isNull(subUser)) {
                            String userInfo = cloudAuthService.getUserInfoByEmail(email);
                            if (!Objects.isNull(userInfo)) {
                                JSONObject infoResult = JSON.parseObject(userInfo);
                                String userID = infoResult.getString("id");
                                User addUser = new User();
                                addUser.setUserid(userID);
                                addUser.setNickname(name);
                                DES des = new DES();
                                addUser.setPassword(des.strEnc("<DEFAULT_PASSWORD>", "<des-key-1>", "<des-key-2>", "<des-key-3>"));
                                addUser.setEmail(email);
                                addUser.setName(name);
                                UUID uuid = UUID.randomUUID();
                                addUser.setToken(uuid.toString());
                                addUser.setValidate(true);
                                userService.saveUser(addUser);
                            }
                        }
                    }
                    // 主营行业
                    String trade = js.getString("trade");
                    //等级
                    String level = js.getString("level");
                    //地址
                    String address = js.getString("address");
                    //联系人
                    String contacts = js.getString("contacts");
                    //联系电话
                    String telephone = js.getString("tel");
                    //手机号码
                    String hp = js.getString("hp");
                    //传真
                    String fax = js.getString("fax");
                    //备注
                    String remark = js.getString("remarks");
                    // 分组ID
                    String groupId = js.getString("groupId");
                    // 修改类型，如果是addEmail，则加载原记录信息
                    if (!Objects.isNull(id) && !Objects.isNull(js.getString("modifyType")) &&
                            js.getString("modifyType").equals("addEmail")) {
                        Supplier supplierEdit = supplierService.loadSupplier(id);
                        if (!Objects.isNull(supplierEdit)) {
                            name = supplierEdit.getName();
                            trade = supplierEdit.getTrade();
                            //等级
                            level = supplierEdit.getLevel();
                            //地址
                            address = supplierEdit.getAddress();
                            //联系人
                            contacts = supplierEdit.getContacts();
                            //联系电话
                            telephone = supplierEdit.getTelephone();
                            //手机号码
                            hp = supplierEdit.getHp();
                            //传真
                            fax = supplierEdit.getFax();
                            //备注
                            remark = supplierEdit.getRemark();
                            // 分组ID
                            groupId = supplierEdit.getGroupIds();
                        }
                    }

                    // An item without a name is skipped after setting isPost -1; the loop then
                    // moves on to the next item.
                    if (StringUtil.isNull(name)) {
                        isPost = -1;
                        msg = "Sub con names cannot be null.";
                        log.error("Sub con names cannot be null");
                    } else {
                        Supplier supplier = new Supplier();
                        supplier.setName(name);
                        supplier.setEmail(email);
                        supplier.setTrade(trade);
                        //等级
                        supplier.setLevel(level);
                        //地址
                        supplier.setAddress(address);
                        //联系人
                        supplier.setContacts(contacts);
                        //联系电话
                        supplier.setTelephone(telephone);
                        //用户id
                        supplier.setUserid(userid);
                        //手机号码
                        supplier.setHp(hp);
                        //传真
                        supplier.setFax(fax);
                        //备注
                        supplier.setRemark(remark);
                        // 分组ID
                        supplier.setGroupIds(groupId);

                        try {
                            int supplierID = 0;
                            // A positive supplierid edits that record and stamps the updater's
                            // nickname and the current time. Otherwise a new supplier is created
                            // with the caller as owner and creator.
                            if (id > 0) {
                                supplier.setSupplierid(id);
                                supplier.setUpdateby(user.getNickname());
                                supplier.setUpdatetime(new Date());
                                supplierID = supplierService.editSupplier(userid, supplier);
                            } else {
                                supplier.setUserid(user.getUserid());
                                supplier.setCreateby(user.getNickname());
                                supplierID = supplierService.addSupplier(supplier);
                            }
                            // Non-positive results are mapped to client codes: NAME_EXISTS becomes
                            // -2, EMAIL_EXISTS becomes -3, and anything else becomes -1.
                            if (supplierID <= 0) {
                                if (supplierID == SupplierService.NAME_EXISTS) {
                                    isPost = -2;
                                    msg = "The sub con name already exists.";
                                } else if (supplierID == SupplierService.EMAIL_EXISTS) {
                                    isPost = -3;
                                    msg = "The email already exists.";
                                    // Looks up the group in which the caller already holds this
                                    // email. An empty string falls back to the generic message;
                                    // otherwise the group name is added to msg.
                                    String groupName = supplierGroupMapper.getGroupNameForSamEmail(user.getUserid(), email);
                                    if ("".equals(groupName)) {
                                        msg = "The email already exists.";
                                    } else {
                                        msg = "The e-mail address already exists in " + groupName;
                                    }
                                } else {
                                    isPost = -1;
                                    msg = "Operation failed. Please try again later.";
                                }
                            }
                        } catch (Exception e) {
                            // An item that throws is logged and reported as a failure, and the
                            // loop still continues with the remaining items.
                            log.error("batchEdit:", e);
                            isPost = -1;
                            sb.append(name).append(",");
                            msg = "Operation failed. Please try again later.";
                        }
                    }
                }

                if (sb.length() > 0) {
                }
            } else {
                isPost = -1;
                msg = "Login status expired, please login again.";
            }
            jo.put("isPost", isPost);
            jo.put("msg", msg);
            log.info("/batchEdit success !!!");
            return ResponseEntity.ok().body(jo);
        } catch (Exception e) {
            e.printStackTrace();
            log.info("/batchEdit error !!!" + e.getMessage());
            return ResponseEntity.badRequest().body(null);
        }
    }

    /**
     * 导入excel
     */
    @Timed
    @RequestMapping(value = "/uploadExcelFileNew", method = RequestMethod.POST)
    @ApiOperation("导入excel")
    public void uploadExcelFileNew(MultipartHttpServletRequest request, HttpServletResponse response) throws IOException {
        try {
            // groupId is read from the multipart parameters. The user may be null here, because
            // the import is left to handle it.
            String groupId = request.getParameter("groupId");
            User user = securityService.getCurrentUser();
            // importExcel writes the response itself. If it throws, this method only logs, and the
            // response is left however the importer left it.
            importInfoNew.importExcel(request, response, user, groupId);
        } catch (Exception e) {
            e.printStackTrace();
            log.info("/uploadExcelFileNew error !!!" + e.getMessage());
        }
    }


    /**
     * 下载模板
     */
    @Timed
    @RequestMapping(value = "/downTemplate", method = RequestMethod.POST)
    @ApiOperation("下载模板")
    public void downTemplate(HttpServletRequest request, HttpServletResponse response) throws IOException {
        try {
            // Streams the fixed template file from the storage service's config folder as an
            // attachment.
            OutputStream out = response.getOutputStream();
            response.addHeader("Content-Disposition", "attachment;" + " filename="
                    + new String("subcontractors.xlsx".getBytes(), "iso-8859-1"));
            response.setContentType("application/vnd.ms-excel;charset=GBK");
            InputStream in = fileSystemStorageService.loadIndexFile("subcontractors.xlsx", "config" + File.separator).getInputStream();
            // The buffer is at least 1024 bytes, or larger when available() reports more. The loop
            // copies until read returns -1, and a read of 0 bytes writes nothing.
            byte[] b = new byte[Math.max(in.available(), 1024)];
            int len = -1;
            while ((len = in.read(b)) > -1) {
                out.write(b, 0, len);
            }
            in.close();
            out.close();
        } catch (Exception e) {
            e.printStackTrace();
            log.info("/downTemplate error !!!" + e.getMessage());
        }
    }

    /**
     * 下载失败数据
     */
    @Timed
    @RequestMapping(value = "/downFailData", method = RequestMethod.POST)
    @ApiOperation("下载失败数据")
    public void downFailData(HttpServletRequest request, HttpServletResponse response) throws IOException {
        try {
            // The failed-data file is looked up in a folder named after the caller's user id. With
            // no session, getUserid throws, and the catch below only logs it.
            File file = fileSystemStorageService.loadFile("Failed data.xlsx", "supplierImport" + File.separator + securityService.getCurrentUser().getUserid()).getFile();
            //定义输出流
            OutputStream out = response.getOutputStream();
            // Same attachment header handling as downTemplate, applied to the failed-data file
            // name.
            response.addHeader("Content-Disposition", "attachment;" + " filename="
                    + new String("Failed data.xlsx".getBytes(), "iso-8859-1"));
            response.setContentType("application/vnd.ms-excel;charset=GBK");
            InputStream in = new FileInputStream(file);
            // The buffer is sized as in downTemplate, and the file is copied the same way until
            // read returns -1.
            byte[] b = new byte[Math.max(in.available(), 1024)];
            int len = -1;
            //将buffer中的内容写入out
            while ((len = in.read(b)) > -1) {
                //write的参数为字节数组
                out.write(b, 0, len);
            }
            in.close();
            out.close();
        } catch (Exception e) {
            e.printStackTrace();
            log.info("/downFailData error !!!" + e.getMessage());
        }
    }
}
