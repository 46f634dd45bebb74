/*
 * Serves JSON endpoints under /server/api/supplierNew for supplier groups and the suppliers inside
 * them. It lists, creates, renames and logically deletes groups, shares them by email, moves and
 * copies suppliers between groups, and batch-edits or batch-deletes suppliers. It also forwards
 * Excel imports and streams the template and failed-data workbooks. Most endpoints first read the
 * session user from SecurityService, then call the group or supplier services, and answer with a
 * fastjson JSONObject whose isPost field carries the outcome. Ownership is checked through
 * isGroupOwner (the group's creator) or canAccessGroup (the group is in the user's own list).
 * Exceptions reaching an outer catch become HTTP 400 with no body, while inner catches keep HTTP
 * 200 and set isPost to -1.
 */
package com.gardevik.etender.web.rest;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.codahale.metrics.annotation.Timed;
import com.gardevik.etender.common.storage.FileSystemStorageService;
import com.gardevik.etender.common.util.DES;
import com.gardevik.etender.dao.SupplierGroupMapper;
import com.gardevik.etender.domain.Supplier;
import com.gardevik.etender.domain.SupplierGroup;
import com.gardevik.etender.domain.Supplier_Subproject;
import com.gardevik.etender.domain.User;
import com.gardevik.etender.security.SecurityService;
import com.gardevik.etender.service.CloudAuthService;
import com.gardevik.etender.service.SupplierGroupService;
import com.gardevik.etender.service.SupplierService;
import com.gardevik.etender.service.UserService;
import com.gardevik.etender.service.imp.ImportInfonNew;
import com.gardevik.etender.web.rest.util.StringUtil;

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
 * @title: 供应商Controller
 * @ClassName: SupplierNewController.java
 */
@RestController
@RequestMapping("/server/api/supplierNew")
public class SupplierNewController {

	private final Logger log = LoggerFactory.getLogger(getClass());
	private SecurityService securityService;
	protected  SupplierService supplierService;
	protected SupplierGroupService supplierGroupService;
	protected UserService userService;
	protected SupplierGroupMapper supplierGroupMapper;
	private ImportInfonNew importInfoNew;
	private FileSystemStorageService fileSystemStorageService;

	public SupplierNewController(ImportInfonNew importInfoNew, SecurityService securityService, SupplierService supplierService,
			SupplierGroupService supplierGroupService,UserService userService,	
			 SupplierGroupMapper supplierGroupMapper,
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
	 * Injected by Spring through the field after construction, unlike the constructor-set
	 * services; batchEdit is its only user, where it looks up email addresses that have no local
	 * user.
	 */
	@Autowired
	private CloudAuthService cloudAuthService;
	/**
	 * @Title: touchSuppliers 联想查询所有供应商
	 * @return
	 * @throws Exception
	 * @ReturnType ResponseEntity<JSONObject>
	 */
	@Timed
	@RequestMapping("/touchSuppliers")
	public ResponseEntity<JSONObject> touchSuppliers() throws Exception {
		// Loads the suppliers tied to the session user's id for type-ahead lookup; without a
		// session user, supplierList is left out and isPost becomes -1.
		try {
		User user = securityService.getCurrentUser();
		int isPost = 0;
		String msg = "";
		JSONObject jo = new JSONObject();
		if(user!=null) {
			List<Supplier_Subproject> supplierSubprojects = supplierService.loadTouchSuppliers(user.getUserid());
			jo.put("supplierList", supplierSubprojects);
		}else {
			isPost = -1;
			msg= "Login status expired, please login again.";
		}
        // isPost and msg are written on every path that reaches here, so a success reply carries
        // isPost 0 and an empty msg.
        jo.put("isPost", isPost);
        jo.put("msg", msg);
        log.info("/touchSuppliers success !!!");
		return ResponseEntity.ok().body(jo);
		}catch (Exception e) {
			e.printStackTrace();
			log.info("/touchSuppliers error !!!"+e.getMessage());
			// Any exception, including one from the supplier service, yields HTTP 400 with an
			// empty body, so clients must handle a missing JSON object.
			return ResponseEntity.badRequest().body(null);
		}
	}
	
	/**
	 * @Title: selectSupplierList 根据分包商组获取供应商列表
	 * @param groupId
	 * @return
	 * @throws Exception
	 * @ReturnType ResponseEntity<JSONObject>
	 */
	@Timed
	@RequestMapping("/selectSupplierList")
	public ResponseEntity<JSONObject> selectSupplierList(@RequestParam(value = "groupId") String groupId) throws Exception {
		try {
		User user = securityService.getCurrentUser();
		int isPost = 0;
		String msg = "";
		JSONObject jo = new JSONObject();
		if(user!=null) {
			// Integer.parseInt throws on a non-numeric groupId, and the outer catch turns that
			// into HTTP 400; the group row is loaded before the access check because its creator
			// id is needed below.
			SupplierGroup sg = supplierGroupService.selectByPrimaryKey(Integer.parseInt(groupId));
			// Access means the id appears among the groups that selectByUserId returns for this
			// user; a denied request gets isPost -1 with an empty msg and no supplierList.
			if(!canAccessGroup(user.getUserid(), Integer.parseInt(groupId))) {
				isPost = -1;
			}else {
			// Suppliers are listed under the group creator's id rather than the caller's, so a
			// user who can access another user's group sees that creator's suppliers in it.
			List<Supplier_Subproject> supplierSubprojects = supplierService.selectSupplierList(groupId, sg.getCreateBy());
			jo.put("supplierList", supplierSubprojects);
			}
		}else {
			isPost = -1;
			msg= "Login status expired, please login again.";
		}
        jo.put("isPost", isPost);
        jo.put("msg", msg);
        log.info("/selectSupplierList success !!!");
		return ResponseEntity.ok().body(jo);
		}catch (Exception e) {
			e.printStackTrace();
			log.info("/selectSupplierList error !!!"+e.getMessage());
			return ResponseEntity.badRequest().body(null);
		}
	}
	
	/**
	 * @Title: insertGroupInfo 添加分包商信息组
	 * @param groupName
	 * @return
	 * @throws Exception
	 * @ReturnType ResponseEntity<JSONObject>
	 */
	@Timed
	@RequestMapping("/insertGroupInfo")
	public ResponseEntity<JSONObject> insertGroupInfo(@RequestParam(value = "groupName") String groupName) throws Exception {
		try {
			User user = securityService.getCurrentUser();
			int isPost = 0;
			String msg = "";
			JSONObject jo = new JSONObject();
			if(user!=null) {
				// Setting createBy to the session user makes that user the owner that isGroupOwner
				// later checks for rename, delete, share and share-list calls.
				SupplierGroup sg = new SupplierGroup();
				sg.setName(groupName);
				sg.setCreateBy(user.getUserid());
				// The value returned by insertSelective is treated as success when positive; zero
				// or less sets isPost -1.
				int id = supplierGroupService.insertSelective(sg);
				if(id<=0) {
					isPost = -1;
					msg= "Login status expired, please login again.";
				}else {
					msg= "Successed!";
				}
			}else {
				isPost = -1;
				msg= "Login status expired, please login again.";
			}
	        jo.put("isPost", isPost);
	        jo.put("msg", msg);
	        log.info("/insertGroupInfo success !!!");
			return ResponseEntity.ok().body(jo);
		}catch (Exception e) {
			e.printStackTrace();
			log.info("/insertGroupInfo error !!!"+e.getMessage());
			return ResponseEntity.badRequest().body(null);
		}
	}
	
	/**
	 * @Title: delete 逻辑删除分包商组{node树}
	 * @param groupId
	 * @return
	 * @throws Exception
	 * @ReturnType ResponseEntity<JSONObject>
	 */
	@Timed
	@RequestMapping("/delete/{groupId}")
	public ResponseEntity<JSONObject> delete(@PathVariable Integer groupId) throws Exception {
		try {
			int isPost = 0;
			JSONObject jo = new JSONObject();
			User user = securityService.getCurrentUser();
			if(user!=null){
					// Service errors are logged here and reported as HTTP 200 with isPost -1, so
					// only failures outside this block reach the 400 path.
					try {
						SupplierGroup sg = new SupplierGroup();
						sg.setId(groupId);
						// Only the logicDelete flag is set, so the group row is marked rather than
						// removed.
						sg.setLogicDelete(true);
						// A caller who is not the creator gets ret 0 without any update, which the
						// client sees exactly like a failed update: isPost -1.
						int ret = isGroupOwner(user.getUserid(), groupId) ? supplierGroupService.updateDelStatus(sg) : 0;
						if(ret<=0) {
							isPost = -1;
						}
					} catch (Exception e) {
						log.error("DeleteSupplierByLogic:",e);
						isPost = -1;
					}
			}else {
				isPost = -1;
			}
			jo.put("isPost", isPost);
			log.info("/delete/{groupId} success !!!");
			return ResponseEntity.ok().body(jo);
		}catch (Exception e) {
			e.printStackTrace();
			log.info("/delete/{groupId}error !!!"+e.getMessage());
			return ResponseEntity.badRequest().body(null);
		}
	}

	
	/**
	 * @Title: update 修改分包商组{node修改}
	 * @param groupId
	 * @param groupName
	 * @return
	 * @throws Exception
	 * @ReturnType ResponseEntity<JSONObject>
	 */
	@Timed
	@RequestMapping("/modifyGroupInfo")
	public ResponseEntity<JSONObject> update(@RequestParam(value = "groupId") String groupId,@RequestParam(value = "groupName") String groupName) throws Exception {
		try {
			int isPost = 0;
			JSONObject jo = new JSONObject();
			User user = securityService.getCurrentUser();
			if(user!=null){
					try {
						SupplierGroup sg = new SupplierGroup();
						// A non-numeric groupId throws inside the inner try, so it is reported as
						// HTTP 200 with isPost -1 instead of 400.
						sg.setId(Integer.parseInt(groupId));
						sg.setName(groupName);
						// The record passed to updateByPrimaryKey carries only the id and the new
						// name; the update runs only when the caller created the group.
						int ret = isGroupOwner(user.getUserid(), Integer.parseInt(groupId)) ? supplierGroupService.updateByPrimaryKey(sg) : 0;
						if(ret<=0) {
							isPost = -1;
						}
					} catch (Exception e) {
						log.error("modifyGroupInfo:",e);
						isPost = -1;
					}
			}else {
				isPost = -1;
			}
			jo.put("isPost", isPost);
			log.info("/modifyGroupInfo  success !!!");
			return ResponseEntity.ok().body(jo);
		}catch (Exception e) {
			e.printStackTrace();
			log.info("/modifyGroupInfo error !!!"+e.getMessage());
			return ResponseEntity.badRequest().body(null);
		}
	}
	
	
	/**
	 * @Title: selectByPrimaryKey 查分包商组信息对象
	 * @param groupId
	 * @return
	 * @throws Exception
	 * @ReturnType ResponseEntity<JSONObject>
	 */
	@Timed
	@RequestMapping("/singleGroupInfo/{groupId}")
	public ResponseEntity<JSONObject> selectByPrimaryKey(@PathVariable Integer groupId) throws Exception {
		try {
			int isPost = 0;
			JSONObject jo = new JSONObject();
			User user = securityService.getCurrentUser();
			if(user!=null){
					try {
						SupplierGroup sg = new SupplierGroup();
						sg.setId(groupId);
						// When no group has this id, singleGroupInfo is left out while isPost
						// stays 0, so clients must test for the key.
						SupplierGroup singleObject = supplierGroupService.selectByPrimaryKey(groupId);
						if(null!=singleObject) {
							jo.put("singleGroupInfo",singleObject);
						}
					} catch (Exception e) {
						log.error("modifyGroupInfo:",e);
						isPost = -1;
					}
			}else {
				isPost = -1;
			}
			jo.put("isPost", isPost);
			log.info("/singleGroupInfo/{groupId}  success !!!");
			return ResponseEntity.ok().body(jo);
		}catch (Exception e) {
			e.printStackTrace();
			log.info("/singleGroupInfo/{groupId} error !!!"+e.getMessage());
			return ResponseEntity.badRequest().body(null);
		}
	}

	
	/**
	 * @Title: groupInfoList 查询当前用户的分包商组列表
	 * @return
	 * @throws Exception
	 * @ReturnType ResponseEntity<JSONObject>
	 */
	@Timed
	@RequestMapping("/groupInfoList")
	public ResponseEntity<JSONObject> groupInfoList() throws Exception {
		try {
			int isPost = 0;
			JSONObject jo = new JSONObject();
			User user = securityService.getCurrentUser();
			if(user!=null){
					try {
						// The caller's group list drives the tree; an empty or null list triggers
						// creation of a default group below.
						List<SupplierGroup> singleObject = supplierGroupService.selectByUserId(user.getUserid());
						//判断是否有分包商组，否则强行添加一个默认分包商组
						if(null==singleObject || singleObject.size()<=0) {
							// The default group is named "Subcon", with shareState "0" and the
							// caller as creator; addDefaultGroup builds the same kind of group
							// under a different name.
							SupplierGroup record = new SupplierGroup();
							record.setName("Subcon");
							record.setShareState("0");
							record.setCreateBy(user.getUserid());
							int id = supplierGroupService.insertSelective(record);
							if(id>0) {
								// record.getId() is read after insertSelective, so this step
								// relies on the insert writing the new key back into the record.
								int result = supplierGroupService.addBelongToGroup(user.getUserid(), record.getId());
								if(result>=0) {
									// The list is read again only when the link succeeded; if the
									// insert or link failed, the original empty or null list is
									// returned with isPost 0.
									singleObject = supplierGroupService.selectByUserId(user.getUserid());
								}
							}
						}
						jo.put("groupInfoList",singleObject);
					} catch (Exception e) {
						log.error("modifyGroupInfo:",e);
						isPost = -1;
					}
			}else {
				isPost = -1;
			}
			jo.put("isPost", isPost);
			log.info("/groupInfoList  success !!!");
			return ResponseEntity.ok().body(jo);
		}catch (Exception e) {
			e.printStackTrace();
			log.info("/groupInfoList error !!!"+e.getMessage());
			return ResponseEntity.badRequest().body(null);
		}
	}
	
	/**
	 * @Title: shareGroup 分享邮箱
	 * @param groupId
	 * @param emails
	 * @return
	 * @throws Exception
	 * @ReturnType ResponseEntity<JSONObject>
	 */
	@Timed
	@RequestMapping("/shareGroup")
	public ResponseEntity<JSONObject> shareGroup(
			@RequestParam(value = "groupId") String groupId,
			@RequestParam(value = "emails") String emails
			) throws Exception {
		try {
			int isPost = 0;
			String msg = "";
			JSONObject jo = new JSONObject();
			User user = securityService.getCurrentUser();
			if(user!=null){
					try {
						// sUser collects found user ids, and errorEmail collects unknown
						// addresses; each entry is prefixed with a comma.
						StringBuffer sUser = new StringBuffer();
						StringBuffer errorEmail = new StringBuffer();
						// Only the group's creator may share it; any other caller gets isPost -1
						// with an empty msg, and no lookup or change is made.
						if(!isGroupOwner(user.getUserid(), Integer.valueOf(groupId.toString()))) {
							isPost = -1;
						} else if(null!=emails) {
							if(!"".equals(emails.toString())) {
								String []eArray= emails.toString().split(",");
								for(String email:eArray) {
									User shareU = userService.loadByEmail4Gardevik(email);
									if(null!=shareU) {
										sUser.append(","+shareU.getUserid());
										//如果对方没有分包商分组，强制增加一个
										addDefaultGroup(shareU.getUserid());
									}else {
										errorEmail.append(","+email);
										isPost = -1;
									}
								}
							}
							// The share is written only if every address resolved. A single
							// unknown address sets isPost -1, and shareGroup is never called for
							// the rest.
							if(isPost==0) {
								// An empty emails value skips the loop, so sUser is "" and the
								// service receives an empty share list; the group is then marked
								// unshared with shareState "0".
								supplierGroupService.shareGroup(sUser.toString(), Integer.valueOf(groupId.toString()));
								if("".equals(emails.toString())) {
									SupplierGroup sg = new SupplierGroup();
									sg.setId(Integer.valueOf(groupId.toString()));
									sg.setShareState("0");
									supplierGroupService.updateByPrimaryKey(sg);
								}
							}else {
								isPost = -1;
								msg = "以下邮箱不存在："+errorEmail.toString().substring(1);
							}
						} 
					} catch (Exception e) {
						log.error("shareGroup:",e);
						isPost = -1;
					}
			}else {
				isPost = -1;
			}
			jo.put("isPost", isPost);
			jo.put("msg", msg);
			log.info("/shareGroup  success !!!");
			return ResponseEntity.ok().body(jo);
		}catch (Exception e) {
			e.printStackTrace();
			log.info("/shareGroup error !!!"+e.getMessage());
			return ResponseEntity.badRequest().body(null);
		}
	}
	
	
	/**
	 * Gives a user their first group, named "分包商" with shareState "0", only when selectByUserId
	 * finds none, then links the user to it. Errors are printed and swallowed, so a failure here
	 * does not stop shareGroup.
	 */
	public void addDefaultGroup(String userId) {
		try {
			List<SupplierGroup> singleObject = supplierGroupService.selectByUserId(userId);
			if(null==singleObject || singleObject.size()<=0) {
				SupplierGroup record = new SupplierGroup();
				record.setName("分包商");
				record.setShareState("0");
				record.setCreateBy(userId);
				int id = supplierGroupService.insertSelective(record);
				if(id>0) {
					supplierGroupService.addBelongToGroup(userId, record.getId());
				}
			}
		}catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Ownership means the stored createBy equals the given user id; a missing group or a null user
	 * id yields false, and service exceptions propagate to the caller's catch.
	 */
	private boolean isGroupOwner(String userId, Integer groupId) throws Exception {
		SupplierGroup group = supplierGroupService.selectByPrimaryKey(groupId);
		return group != null && userId != null && userId.equals(group.getCreateBy());
	}

	/**
	 * Scans the user's groups from selectByUserId for a matching id. Integer.equals compares by
	 * value, so boxed ids above the small-integer cache still match, and a null or empty list
	 * yields false.
	 */
	private boolean canAccessGroup(String userId, Integer groupId) throws Exception {
		List<SupplierGroup> groups = supplierGroupService.selectByUserId(userId);
		if (groups != null) {
			for (SupplierGroup g : groups) {
				if (groupId.equals(g.getId())) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * @Title: cancelShareGroup 取消分享分组
	 * @param groupId
	 * @return
	 * @throws Exception
	 * @ReturnType ResponseEntity<JSONObject>
	 */
	@Timed
	@RequestMapping("/cancelShareGroup")
	public ResponseEntity<JSONObject> cancelShareGroup(@RequestParam(value = "groupId") String groupId) throws Exception {
		try {
			int isPost = 0;
			String msg = "";
			JSONObject jo = new JSONObject();
			User user = securityService.getCurrentUser();
			if(user!=null){
				try {
					// With a groupId present, the service removes the link between the session
					// user and that group; no ownership check is done because the user id always
					// comes from the session.
					if(null==groupId) {
						isPost = -1;
						msg = "获取参数失败：groupId";
					}else {
						// A non-numeric groupId throws inside the inner try and is reported as
						// isPost -1 with HTTP 200.
						supplierGroupService.delBelongToGroup(user.getUserid(), Integer.valueOf(groupId.toString()));
					}	
				} catch (Exception e) {
					log.error("modifyGroupInfo:",e);
					isPost = -1;
				}
			}else {
				isPost = -1;
			}
			jo.put("isPost", isPost);
			jo.put("msg", msg);
			log.info("/cancelShareGroup  success !!!");
			return ResponseEntity.ok().body(jo);
		}catch (Exception e) {
			e.printStackTrace();
			log.info("/cancelShareGroup error !!!"+e.getMessage());
			return ResponseEntity.badRequest().body(null);
		}
	}
	
	/**
	 * @Title: moveToGroup 移动分包商到其他组{分包商移动组}
	 * @param request
	 * @return
	 * @throws Exception
	 * @ReturnType ResponseEntity<JSONObject>
	 */
	@Timed
	@RequestMapping("/moveToGroup")
	public ResponseEntity<JSONObject> moveToGroup(HttpServletRequest request) throws Exception {
		try {
			int isPost = 0;
			String msg = "";
			String names = "";
			JSONObject jo = new JSONObject();
			User user = securityService.getCurrentUser();
			if(user!=null){
				try {
					// The service reads the supplier ids and target group straight from the raw
					// request. A result of zero or less means failure, 999 means duplicates were
					// found, and any other positive value leaves isPost 0.
					int ret = supplierGroupService.moveBelongToGroup(request);
					if(ret<=0) {
						isPost = -1;
						msg = "数据库处理失败";
					}else if(ret ==999) {
						// isPost 1 marks a partial result, not a failure: the duplicate supplier
						// names are reported back to the client.
						isPost = 1;
						msg = "复制失败，数据已存在";
						// The service is expected to put the names in the supplier_names request
						// attribute with a leading separator, which substring(1) strips. If the
						// attribute is absent, the resulting exception is caught below and the
						// reply becomes isPost -1.
						names = (String) request.getAttribute("supplier_names");
						jo.put("names", names.substring(1));
					}
				} catch (Exception e) {
					log.error("modifyGroupInfo:",e);
					isPost = -1;
				}
			}else {
				isPost = -1;
			}
			jo.put("isPost", isPost);
			jo.put("msg", msg);
			log.info("/moveToGroup  success !!!");
			return ResponseEntity.ok().body(jo);
		}catch (Exception e) {
			e.printStackTrace();
			log.info("/moveToGroup error !!!"+e.getMessage());
			return ResponseEntity.badRequest().body(null);
		}
	}
	
	/**
	 * @Title: copyToGroup 复制分包商到其他组{分包商复制组}
	 * @param request
	 * @return
	 * @throws Exception
	 * @ReturnType ResponseEntity<JSONObject>
	 */
	@Timed
	@RequestMapping("/copyToGroup")
	public ResponseEntity<JSONObject> copyToGroup(HttpServletRequest request) throws Exception {
		try {
			int isPost = 0;
			String msg = "";
			JSONObject jo = new JSONObject();
			User user = securityService.getCurrentUser();
			String names = "";
			if(user!=null){
				try {
					// Uses the same return codes as moveToGroup: zero or less is a failure, 999
					// returns duplicate names from the supplier_names attribute with isPost 1, and
					// any other positive value is success.
					int ret = supplierGroupService.copyToGroup(request);
					if(ret<=0) {
						isPost = -1;
						msg = "数据库处理失败";
					}else if(ret ==999) {
						isPost = 1;
						msg = "复制失败，数据已存在";
						names = (String) request.getAttribute("supplier_names");
						jo.put("names", names.substring(1));
					}
				} catch (Exception e) {
					log.error("modifyGroupInfo:",e);
					isPost = -1;
				}
			}else {
				isPost = -1;
			}
			jo.put("isPost", isPost);
			jo.put("msg", msg);
			log.info("/copyToGroup  success !!!");
			return ResponseEntity.ok().body(jo);
		}catch (Exception e) {
			e.printStackTrace();
			log.info("/copyToGroup error !!!"+e.getMessage());
			return ResponseEntity.badRequest().body(null);
		}
	}
	
	/**
	 * @Title: batchOrSingleDel 删除被分享的分包商
	 * @param groupId
	 * @return
	 * @throws Exception
	 * @ReturnType ResponseEntity<JSONObject>
	 */
	@Timed
	@RequestMapping("/batchOrSingleDel")
	public ResponseEntity<JSONObject> batchOrSingleDel(@RequestParam(value = "groupId") String groupId) throws Exception {
		try {
			int isPost = 0;
			String msg = "";
			JSONObject jo = new JSONObject();
			User user = securityService.getCurrentUser();
			if(user!=null){
				try {
					if(null==groupId) {
						isPost = -1;
						msg = "获取参数失败：groupId";
					}else {
						// Calls the same service method as cancelShareGroup, so it removes only
						// the session user's link to the group and leaves other members and the
						// group itself in place.
						supplierGroupService.delBelongToGroup(user.getUserid(), Integer.valueOf(groupId.toString()));
					}	
				} catch (Exception e) {
					log.error("modifyGroupInfo:",e);
					isPost = -1;
				}
			}else {
				isPost = -1;
			}
			jo.put("isPost", isPost);
			jo.put("msg", msg);
			log.info("/batchOrSingleDel  success !!!");
			return ResponseEntity.ok().body(jo);
		}catch (Exception e) {
			e.printStackTrace();
			log.info("/batchOrSingleDel error !!!"+e.getMessage());
			return ResponseEntity.badRequest().body(null);
		}
	}
	
	/**
	 * @Title: getSharePerson 查找某个组的共享人员
	 * @param groupId
	 * @return
	 * @throws Exception
	 * @ReturnType ResponseEntity<JSONObject>
	 */
	@Timed
	@RequestMapping("/getSharePerson/{groupId}")
	public ResponseEntity<JSONObject> getSharePerson(@PathVariable Integer groupId) throws Exception {
		try {
			int isPost = 0;
			JSONObject jo = new JSONObject();
			User user = securityService.getCurrentUser();
			if(user!=null){
					try {
						// Non-owners get null without a lookup, so shareEmails is left out while
						// isPost stays 0; an owner's empty list is still returned.
						List<String> emails = isGroupOwner(user.getUserid(), groupId) ? supplierGroupService.getSharePerson(groupId) : null;
						if(null!=emails) {
							jo.put("shareEmails",emails);
						}
					} catch (Exception e) {
						log.error("modifyGroupInfo:",e);
						isPost = -1;
					}
			}else {
				isPost = -1;
			}
			jo.put("isPost", isPost);
			log.info("/getSharePerson/{groupId}  success !!!");
			return ResponseEntity.ok().body(jo);
		}catch (Exception e) {
			e.printStackTrace();
			log.info("/getSharePerson/{groupId} error !!!"+e.getMessage());
			return ResponseEntity.badRequest().body(null);
		}
	}
	
	
	/**
	 * 
	 * @Title: batchDelete 批量删除
	 * @param data
	 * @param groupId
	 * @return
	 * @throws Exception
	 * @ReturnType ResponseEntity<JSONObject>
	 */
	@Timed
	@RequestMapping(value = "/batchDelete", method = RequestMethod.POST)
	public ResponseEntity<JSONObject> batchDelete(@RequestParam("data") String data, @RequestParam("groupId") String groupId) throws Exception {
		try {
		User user = securityService.getCurrentUser();
		// Unlike the other endpoints, isPost here is a boolean: true for success, false for
		// failure or no session.
		boolean isPost = true;
		String msg = "";
		JSONObject jo = new JSONObject();
		if (user != null) {
			// When StringUtil.isNull treats data as empty, nothing is deleted and the reply is
			// isPost true.
			if(!StringUtil.isNull(data)){
				// The ids are copied into an ArrayList because the list from Arrays.asList is
				// fixed-size, and the removeAll call below would throw
				// UnsupportedOperationException on it.
				List<String> ids = new ArrayList<String>(Arrays.asList(data.split(",")));
				//根据供应商ID 过滤出被项目关联的供应商
				List<String> notDels = supplierGroupMapper.filterMustDelete(ids);
				//从所有ids中剔除不用删除的供应商
				if(notDels.size()>0) {
					// Suppliers still referenced by projects are only taken out of this group
					// rather than deleted. For example, ids [1,2,3] with notDels [2] moves 2 out
					// of the group and logically deletes 1 and 3.
					supplierGroupMapper.moveOutGroupForDelete(notDels, groupId);
					ids.removeAll(notDels);
				}
				if(ids.size()>0) {
					int ret = supplierService.batchDeleteSupplierByLogic(user.getUserid(), ids);
					// Only the service's -9 result is treated as failure; any other return counts
					// as success.
					if(ret==-9) {
						isPost = false;
					}
				}
			}
		}else {
			isPost = false;
			msg= "Login status expired, please login again.";
		}
        jo.put("isPost", isPost);
        jo.put("msg", msg);
        log.info("/batchDelete success !!!");
		return ResponseEntity.ok().body(jo);
	}catch (Exception e) {
		e.printStackTrace();
		log.info("/batchDelete error !!!"+e.getMessage());
		return ResponseEntity.badRequest().body(null);
	}
}
	
	
	/**
	 * @Title: batchEdit 批量修改
	 * @param data
	 * @return
	 * @throws Exception
	 * @ReturnType ResponseEntity<JSONObject>
	 */
	@Timed
	@RequestMapping(value = "/batchEdit", method = RequestMethod.POST)
	public ResponseEntity<JSONObject> batchEdit(@RequestParam("data") String data) throws Exception {
		try {
		int isPost = 0;
		String msg = "";
		JSONObject jo = new JSONObject();
		User user = securityService.getCurrentUser();
		if(user!=null){
			String userid = user.getUserid();
			log.info(data);
			StringBuffer sb = new StringBuffer();
			// data must be a JSON array of supplier objects, and each element is handled on its
			// own. isPost and msg hold the last failure in order, and a later success does not
			// reset them: for example, a failure on element 1 and a success on element 2 still
			// reply with element 1's failure.
			JSONArray ja = JSON.parseArray(data);
			int size = ja.size();
			for (int i = 0; i < size; i++) {
				JSONObject js = ja.getJSONObject(i);
				// getIntValue yields 0 when supplierid is absent, which sends the element down the
				// add path below instead of edit.
				int id = js.getIntValue("supplierid");
				String name = js.getString("name");
				String email = js.getString("email");
				// An email with no local user is checked against CloudAuthService; if that service
				// knows it, a validated local user is created with the cloud id, the supplier name
				// as name and nickname, a DES-encrypted default password and a random UUID token.
				if(!Objects.isNull(email)){
					User subUser = userService.loadByEmail4Gardevik(email);
					if(Objects.isNull(subUser)) {
						// 查找邮箱是否已经注册
						String userInfo = cloudAuthService.getUserInfoByEmail(email);
						if(!Objects.isNull(userInfo) ){
							JSONObject infoResult = JSON.parseObject(userInfo);
							String userID = infoResult.getString("id");
							// 用户信息存入 user表
							User addUser = new User();
							addUser.setUserid(userID);
							addUser.setNickname(name);
							DES des = new DES();
							addUser.setPassword(des.strEnc("DEFAULT_PASSWORD_PLACEHOLDER", "DES_KEY_1_PLACEHOLDER", "DES_KEY_2_PLACEHOLDER", "DES_KEY_3_PLACEHOLDER"));
							addUser.setEmail(email);
							addUser.setName(name);
							UUID uuid = UUID.randomUUID();
							addUser.setToken(uuid.toString());
							addUser.setValidate(true);
							userService.saveUser(addUser);
						}
					}
				}
				String trade = js.getString("trade");
				String level = js.getString("level"); 
				String address = js.getString("address");
				String contacts = js.getString("contacts"); 
				String telephone = js.getString("tel");
				String hp = js.getString("hp");
				String fax = js.getString("fax");
				String remark = js.getString("remarks");
				String groupId = js.getString("groupId");
				
				//判断是否是邮箱操作
				if(!Objects.isNull(id)&&!Objects.isNull(js.getString("modifyType"))&&js.getString("modifyType").equals("addEmail")) {
					Supplier supplierEdit = supplierService.loadSupplier(id);
					if(!Objects.isNull(supplierEdit)) {
						name = supplierEdit.getName();
						trade  =  supplierEdit.getTrade();
						level = supplierEdit.getLevel();
						address = supplierEdit.getAddress();
						contacts = supplierEdit.getContacts();
						telephone = supplierEdit.getTelephone();
						hp = supplierEdit.getHp();
						fax = supplierEdit.getFax();
						remark  = supplierEdit.getRemark();
						groupId = supplierEdit.getGroupIds();
					}
				}
				// A blank name skips this element with isPost -1, while the loop goes on with the
				// rest.
				if(StringUtil.isNull(name)) {
					isPost = -1;
					msg = "Sub con names cannot be null.";
					log.error("Sub con names cannot be null");
				}else {
					Supplier supplier = new Supplier();
					supplier.setName(name);
					supplier.setEmail(email);
					supplier.setTrade(trade);
					supplier.setLevel(level);
					supplier.setAddress(address);
					supplier.setContacts(contacts);
					supplier.setTelephone(telephone);
					supplier.setUserid(userid);
					supplier.setHp(hp);
					supplier.setFax(fax);
					supplier.setRemark(remark);
					supplier.setGroupIds(groupId);
					int supplierID =0;
					try {
						// A positive id updates that supplier and stamps the editor's nickname and
						// time; otherwise a new supplier is created under the session user.
						if(id>0){
							supplier.setSupplierid(id);
							supplier.setUpdateby(user.getNickname());
							supplier.setUpdatetime(new Date());
							supplierID = supplierService.editSupplier(userid, supplier);
						}else{
							supplier.setUserid(user.getUserid());
							supplier.setCreateby(user.getNickname());
							supplierID = supplierService.addSupplier(supplier);
						}
						// Service codes map to replies: -2 is a duplicate name, -3 is a duplicate
						// email, and any other non-positive value is a generic failure with isPost
						// -1.
						if(supplierID <= 0){
							if(supplierID == -2){
								isPost = -2;
								msg = "The sub con name already exists.";
							}else if(supplierID == -3){
								isPost = -3;
								msg = "The email already exists.";
								// For a duplicate email, the mapper looks up the caller's group
								// that already holds the address so the message can name it; an
								// empty result falls back to the plain message.
								String groupName = supplierGroupMapper.getGroupNameForSamEmail(user.getUserid(),email);
								if("".equals(groupName)) {
									msg = "The email already exists.";
								}else {
									msg = "The e-mail address already exists in "+groupName;
								}
							}else{
								isPost = -1;
								msg = "Operation failed. Please try again later.";
							}
						}
					} catch (Exception e) {
						// An exception on one element is logged, its name is appended to sb, and
						// the loop moves on to the next element instead of aborting the batch.
						log.error("batchEdit:",e);
						isPost = -1;
						sb.append(name).append(",");
						msg = "Operation failed. Please try again later.";
					}
				}
			}
			
			if(sb.length()>0) {
			
			}
		}else {
			isPost = -1;
			msg = "Login status expired, please login again.";
		}

		jo.put("isPost", isPost);
        jo.put("msg", msg);
        log.info("/batchEdit success !!!");
		return ResponseEntity.ok().body(jo);
	}catch (Exception e) {
		e.printStackTrace();
		log.info("/batchEdit error !!!"+e.getMessage());
		return ResponseEntity.badRequest().body(null);
	}
		
	}
	
	
	@Timed
	@RequestMapping(value = "/uploadExcelFileNew", method = RequestMethod.POST)
	public void uploadExcelFileNew(MultipartHttpServletRequest request,HttpServletResponse response) throws IOException {
		// Reads the target group from the multipart form and hands the request, response and
		// session user to the importer, which writes the reply itself. Errors are only logged
		// here, and the user may be null.
		try {
			String groupId = request.getParameter("groupId"); //分包商分组
			User user = securityService.getCurrentUser();						//登入用户信息
			importInfoNew.importExcel(request,response,user,groupId);
		} catch (Exception e) {
			e.printStackTrace();
			log.info("/uploadExcelFileNew error !!!"+e.getMessage());
		}
	}


	
	/**
	 * @Title: downTemplate 下载模版
	 * @param request
	 * @param response
	 * @throws IOException
	 * @ReturnType void
	 */
	@Timed
	@RequestMapping(value = "/downTemplate", method = RequestMethod.POST)
    public void downTemplate(HttpServletRequest request,HttpServletResponse response) throws IOException{
		try {
			// The attachment headers are set before any byte is written, because headers can no
			// longer change once the response is committed.
			OutputStream out = response.getOutputStream();
			// The file name's bytes in the platform charset are reread as ISO-8859-1, which leaves
			// an ASCII name like this one unchanged.
			response.addHeader("Content-Disposition", "attachment; filename=" + new String("subcontractors.xlsx".getBytes(), "iso-8859-1"));
			response.setContentType("application/vnd.ms-excel;charset=GBK");
			// The template is served from the storage service's "config" folder; if it cannot be
			// loaded, the error is only logged and the client gets no file content.
			InputStream in = this.fileSystemStorageService.loadFile("subcontractors.xlsx", "config"+File.separator).getInputStream();
					// 缓冲区至少为1，避免零长度读取导致死循环
					byte[] b = new byte[Math.max(in.available(), 4096)];
					int len = -1;
					// Copies in chunks until read returns -1, writing only the len bytes actually
					// read each time.
					while ((len = in.read(b)) > -1) 
					out.write(b, 0, len);
					in.close();
					out.close();
		}catch (Exception e) {
			e.printStackTrace();
			log.info("/downTemplate error !!!"+e.getMessage());
		}
    }

	/**
	 * @Title: downFailData 下载错误数据
	 * @param request
	 * @param response
	 * @throws IOException
	 * @ReturnType void
	 */
	@Timed
	@RequestMapping(value = "/downFailData", method = RequestMethod.POST)
    public void downFailData(HttpServletRequest request,HttpServletResponse response) throws IOException{
		try {
			// Each user's failed rows are read from "Failed data.xlsx" in their own folder,
			// supplierImport/<userid>. Without a session user the lookup throws, and the error is
			// only logged.
			File file = this.fileSystemStorageService.loadFile("Failed data.xlsx", "supplierImport"+File.separator+securityService.getCurrentUser().getUserid()).getFile();
			OutputStream out = response.getOutputStream();
			response.addHeader("Content-Disposition", "attachment; filename=" + new String("Failed data.xlsx".getBytes(), "iso-8859-1"));
			response.setContentType("application/vnd.ms-excel;charset=GBK");
			
			// The file is opened only after the headers are set, and the copy below follows the
			// same chunked loop as downTemplate.
			InputStream in = new FileInputStream(file);
		    // 缓冲区至少为1，避免零长度读取导致死循环
		    byte[] b = new byte[Math.max(in.available(), 4096)];
		    int len = -1;
		    while ((len = in.read(b)) > -1) 
		        out.write(b, 0, len);
		    
		    in.close();
		    out.close();
		}catch (Exception e) {
			e.printStackTrace();
			log.info("/downFailData error !!!"+e.getMessage());
		}
    }
}
