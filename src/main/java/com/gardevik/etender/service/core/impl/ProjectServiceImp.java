/*
 * Manages a contractor's inquiry projects and a subcontractor's quote projects through the
 * injected mappers and the current user from SecurityService. It labels stored change records as
 * "Addendum N" and "Original Version", and derives a project status code from each sub-project's
 * send count, deadline and review count. Deleting a project is done logically, and the removed
 * rows are archived in a per-GUID history entry. autoSendPrevData copies an earlier version onto a
 * new addendum project in one transaction, in this order: deadlines, supplier links, inquiry type,
 * inquiry records, stored files and signatures, then it emails every affected subcontractor and
 * evicts the file cache.
 */
package com.gardevik.etender.service.core.impl;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.gardevik.etender.config.Constants;
import com.gardevik.etender.config.EtenderMailConfigration;
import com.gardevik.etender.config.InquiryConfigration;
import com.gardevik.etender.dao.InquiryMapper;
import com.gardevik.etender.dao.ProjectDeleteHistoryMapper;
import com.gardevik.etender.dao.Project_QueryMapper;
import com.gardevik.etender.dao.SubprojectAddendumMapper;
import com.gardevik.etender.dao.SubprojectMapper;
import com.gardevik.etender.dao.Supplier_SubprojectMapper;
import com.gardevik.etender.dao.UserMapper;
import com.gardevik.etender.domain.Inquiry;
import com.gardevik.etender.domain.ProjectDeleteHistory;
import com.gardevik.etender.domain.Project_Query;
import com.gardevik.etender.domain.Subproject;
import com.gardevik.etender.domain.SubprojectAddendum;
import com.gardevik.etender.domain.Supplier_Subproject;
import com.gardevik.etender.domain.User;
import com.gardevik.etender.security.SecurityService;
import com.gardevik.etender.service.core.i.FileCacheService;
import com.gardevik.etender.service.core.i.ProjectService;
import com.gardevik.etender.service.core.i.TBQClientService;
import com.gardevik.etender.service.dto.Project_Quote;
import com.gardevik.etender.web.rest.util.S3Signer;
import com.gardevik.etender.web.rest.util.StringUtil;
import com.gardevik.paas.colibri.bean.EmailMessage;
import com.google.common.base.Objects;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

import javax.transaction.Transactional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;
import org.springframework.util.StringUtils;
import org.springframework.web.util.HtmlUtils;

/**
 * Spring service bean; every collaborator comes in through the single constructor, so none of the
 * fields is ever null after construction.
 */
@Service
public class ProjectServiceImp implements ProjectService{

	private Logger logger = LoggerFactory.getLogger(this.getClass());

	private final Project_QueryMapper projectQueryMapper;
	private final SubprojectMapper subprojectMapper;
	private final Supplier_SubprojectMapper supplierSubprojectMapper;
	private final UserMapper userMapper;
	private final SecurityService securityService;
	private InquiryMapper inquiryMapper;
	private InquiryConfigration inquiryConfigration;
	private EtenderMailConfigration etenderMailConfigration;
	private S3Signer s3Signer;
	private final TBQClientService tBQClientService;
	private final ProjectDeleteHistoryMapper projectDeleteHistoryMapper;
	private final FileCacheService fileCacheService;
	private final SubprojectAddendumMapper subprojectAddendumMapper;


	public ProjectServiceImp(Project_QueryMapper projectQueryMapper, SubprojectMapper subprojectMapper, Supplier_SubprojectMapper supplierSubprojectMapper
			, UserMapper userMapper, SecurityService securityService, InquiryMapper inquiryMapper, InquiryConfigration inquiryConfigration, EtenderMailConfigration etenderMailConfigration, S3Signer s3Signer, TBQClientService tBQClientService, ProjectDeleteHistoryMapper projectDeleteHistoryMapper, FileCacheService fileCacheService, SubprojectAddendumMapper subprojectAddendumMapper){
		this.subprojectMapper = subprojectMapper;
		this.supplierSubprojectMapper = supplierSubprojectMapper;
		this.userMapper = userMapper;
		this.projectQueryMapper = projectQueryMapper;
		this.securityService = securityService;
		this.inquiryMapper = inquiryMapper;
		this.inquiryConfigration = inquiryConfigration;
		this.etenderMailConfigration = etenderMailConfigration;
		this.s3Signer = s3Signer;
		this.tBQClientService = tBQClientService;
		this.projectDeleteHistoryMapper = projectDeleteHistoryMapper;
		this.fileCacheService = fileCacheService;
		this.subprojectAddendumMapper = subprojectAddendumMapper;
	}
	/**
	 * Builds the list of versions for a contractor. With three stored records, the head entry is
	 * named "Addendum 3", followed by the records named "Addendum 2", "Addendum 1" and "Original
	 * Version". With no records, the result is a single head entry named "Original Version". The
	 * labels follow the mapper's order, and the last record is taken as the original.
	 */
	@Override
	public List<Project_Query> getAllChangeVersion(int queryProjectId) {
		logger.info("function :获取所有变更记录");
		List<Project_Query> result = Lists.newArrayList();
		// 获取所有的 当前索引工程的 变更记录
		List<Project_Query> ps = projectQueryMapper.getAllChangeVersion(queryProjectId, null);
		
		// When the list is non-empty, the loop just below overwrites these numeric names.
		int row = 1;
		for (Project_Query p : ps) {
			p.setName(String.valueOf(row++));
		}
		// The head entry carries only a name and queryProjectId, and it stands for the project as
		// it is now.
		Project_Query pq = new Project_Query();
		if (ps != null && ps.size() > 0) {
			// The counter starts at n-1 and drops by one per record, so the last record briefly
			// gets "Addendum 0" before the next line renames it.
			int size = ps.size() - 1;
			for (int i = 0; i < ps.size(); i++) {
				ps.get(i).setName("Addendum " + size--);
			}
			ps.get(ps.size() - 1).setName("Original Version");
			
			// The head label is one higher than the highest stored addendum number.
			pq.setName("Addendum " + ps.size());
			pq.setQueryprojectid(queryProjectId);
			result.add(pq);
			result.addAll(ps);
		}else{
			ps = Lists.newArrayList();
			pq.setName("Original Version");
			pq.setQueryprojectid(queryProjectId);
			result.add(pq);
		}

		return result;
	}

	/**
	 * Tender-side variant. It asks the mapper for type "3" versions, keeps only one record per
	 * queryprojectid, and labels them the same way as getAllChangeVersion but without a synthetic
	 * head entry. An empty mapper result gives an empty list.
	 */
	@Override
	public List<Project_Query> getAllTenderChangeVersion(int queryProjectId){
		logger.info("function :获取所有变更记录");
		List<Project_Query> result = Lists.newArrayList();
		List<Project_Query> ps = Lists.newArrayList();
		Set<Integer> pids = Sets.newHashSet();
		// 获取直接关联索引工程的所有版本
		List<Project_Query> pss = projectQueryMapper.getAllTenderChangeVersion(queryProjectId, null,"3");
		if(pss != null && pss.size() > 0){
			for(Project_Query p : pss){
				// The first record seen for each queryprojectid wins, and later duplicates are
				// dropped. For example, project ids 9, 9, 4 leave records 9 and 4.
				if(!pids.contains(p.getQueryprojectid())){
					ps.add(p);
					pids.add(p.getQueryprojectid()); // 去除索引工程ID 重复的记录
				}
			}
		}
		
		int row = 1;
		for (Project_Query p : ps) {
			p.setName(String.valueOf(row++));
		}


		if (ps != null && ps.size() > 0) {
			int size = ps.size() - 1;
			for (int i = 0; i < ps.size(); i++) {
				ps.get(i).setName("Addendum " + size--);
			}
			ps.get(ps.size() - 1).setName("Original Version");

			result.addAll(ps);
		}
		return result;
	}

	/**
	 * Counts the change records for a project. A null user passes an empty email string to the
	 * mapper rather than null, and a null or empty result counts as 0.
	 */
	public int getAllChangeVersionCount(int queryProjectId, User user){
		String email = "";
		if(user != null){
			email = user.getEmail();
		}
		List<Project_Query> ps = projectQueryMapper.getAllChangeVersion(queryProjectId, email);
		if(ps != null && ps.size() > 0){
			return ps.size();
		}
		return 0;
	}

	/**
	 * Same labelling as getAllChangeVersion, but it returns an empty list when no user is logged
	 * in.
	 */
	@Override
	public List<Project_Query> getAllSubChangeVersion(int queryProjectId) {
		logger.info("function :获取所有变更记录");
		User user = securityService.getCurrentUser();
		List<Project_Query> result = Lists.newArrayList();
		if(user != null){
			// 获取所有的 当前索引工程的 变更记录
			List<Project_Query> ps = projectQueryMapper.getAllChangeVersion(queryProjectId, null);
			Project_Query pq = new Project_Query();
			if (ps != null && ps.size() > 0) {
				int size = ps.size() - 1;
				for (int i = 0; i < ps.size(); i++) {
					ps.get(i).setName("Addendum " + size--);
				}
				ps.get(ps.size() - 1).setName("Original Version");
				
				pq.setName("Addendum " + ps.size());
				pq.setQueryprojectid(queryProjectId);
				result.add(pq);
				result.addAll(ps);
			}else{
				ps = Lists.newArrayList();
				pq.setName("Original Version");
				pq.setQueryprojectid(queryProjectId);
				result.add(pq);
			}
		}

		return result;
	}

	@Override
	public int loadOldProjectCount(String projectid) {
		return projectQueryMapper.loadOldProjectCount(projectid);
	}

	/**
	 * Adds two derived values to each of the user's projects: the status code from
	 * getQueryProjectStatus and the change count with no email filter. Each project costs several
	 * extra queries.
	 */
	@Override
	public List<Project_Query> loadQueryProject(User user){
		List<Project_Query> queryProjects = projectQueryMapper.loadQueryProject(user.getUserid());
		for(Project_Query queryProject:queryProjects){
			int queryProjectID = queryProject.getQueryprojectid();
			queryProject.setStatus(getQueryProjectStatus(queryProjectID));
			queryProject.setChangeVersion(getAllChangeVersionCount(queryProjectID, null));
		}
		return queryProjects;
	}

	/**
	 * Subcontractor view. It takes the projects linked to the user's email and removes duplicate
	 * projects. A Project_Quote is built only when the project has an owner whose user row exists
	 * and a sub-project exists for this email.
	 */
	@Override
	public List<Project_Quote> loadQuoteProject(User user){
		List<Project_Quote> project_Quotes = new ArrayList<Project_Quote>();
		List<Project_Query> queryProjects = projectQueryMapper.selectByUserEmail(user.getEmail());
		List<Project_Query> projects = Lists.newArrayList();
		Set<String> ids = Sets.newHashSet();
		if(queryProjects != null && queryProjects.size() > 0){
			// 去除GUID 重复的项目
			queryProjects.forEach(project ->{
				if(project != null){
					String id = "";
					// The deduplication key is the TBQ GUID, or the tbqprojectid as a string when
					// the GUID is null or empty. For example, two rows with an empty GUID and
					// tbqprojectid 7 share the key "7", so the second is dropped.
					if(project.getTbqProjectGUID() == null || project.getTbqProjectGUID().equals("")){
						id = String.valueOf(project.getTbqprojectid());
					}else{
						id = project.getTbqProjectGUID();
					}

					if(!ids.contains(id)){
						projects.add(project);
						ids.add(id);
					}
				}
			});

		}
		if(projects.size() > 0) {
			for (Project_Query project_Query : projects) {
				// Rows without an owner userid are skipped, because the owner's company and
				// contact details fill the quote.
				if(project_Query != null && !StringUtils.isEmpty(project_Query.getUserid())){
					User mainCon = userMapper.selectByPrimaryKey(project_Query.getUserid());
					if(mainCon != null) {
						Subproject subproject = subprojectMapper.getSubProjectInfoForSubcon(project_Query.getQueryprojectid(),user.getEmail());
						if(subproject != null) {
							Project_Quote project_Quote = new Project_Quote();
							if (mainCon != null){
								project_Quote.setMainCon(mainCon.getCompany());
								project_Quote.setMainConUid(mainCon.getUserid());
								project_Quote.setContacts(mainCon.getName());
								project_Quote.setTelephone(mainCon.getTelephone());
							}
							project_Quote.setInquiryType(project_Query.getInquiryType());
							project_Quote.setQueryprojectid(project_Query.getQueryprojectid());
							project_Quote.setName(project_Query.getName());
							project_Quote.setCreateDate(project_Query.getCreatetime());
							project_Quote.setType(project_Query.getType());
							project_Quote.setDueTime(subproject.getEndtime());
							project_Quote.setTimeZone(subproject.getTimezone());
							// The change count here is filtered by this subcontractor's email,
							// unlike loadQueryProject.
							project_Quote.setChangeVersion(getAllChangeVersionCount(project_Query.getQueryprojectid(),user));
							// The status comes from the supplier-subproject row found by project
							// id and this email.
							project_Quote.setStatus(supplierSubprojectMapper.getQuotedProjectState(
									supplierSubprojectMapper.getSupplierSubprojectID(project_Query.getQueryprojectid(), user.getEmail())
							));


							// For type "1" projects, the owner contact fields and status are shown
							// as "--" and the due time is cleared.
							if ("1".equals(project_Quote.getType())) {
								project_Quote.setMainCon("--");
								project_Quote.setContacts("--");
								project_Quote.setTelephone("--");
								project_Quote.setStatus("--");
								project_Quote.setDueTime(null);
							}
							project_Quotes.add(project_Quote);
						}
					}
				}
			}
		}

		return project_Quotes;
	}

	/**
	 * Issues one update per sub-project, each with a one-element ID list and the email, and always
	 * returns true.
	 */
	@Override
	public boolean updateSupplierReceivedTime(String email, Integer queryprojectid){
		//step1. load subProjectIDs
		List<Integer> subProjectIDs = subprojectMapper.loadSubProjectIDs(queryprojectid);
		//step2. update supplier_subproject, set ReceivedTime=current time
		for(int i=0;i<subProjectIDs.size();i++) {
			List<Integer> sid = new ArrayList<Integer>();
			sid.add(subProjectIDs.get(i));
			HashMap<String,Object> selectCondition = new HashMap<String,Object>();
			selectCondition.put("subProjectIDs", sid);
			selectCondition.put("email",email);
			supplierSubprojectMapper.updateSupplierReceivedTime(selectCondition);
		}
		return true;
	}

	/**
	 * Works only when the project exists and has a TBQ GUID. Every row the current user holds for
	 * that GUID is appended to the delete-history entry for the GUID, and that entry is created on
	 * first use. The rows are then deleted through deleteByProjectGUIDAndUserid. The method
	 * returns true on every path, even when it does nothing.
	 */
	@Override
	public boolean deleteInquireProjectByLogic(Integer queryprojectid){
		User user = securityService.getCurrentUser();
		Project_Query project = projectQueryMapper.selectByPrimaryKey(queryprojectid);
		if (project != null && project.getTbqProjectGUID() != null) {
			List<Project_Query> projects = projectQueryMapper.loadTBQProject(user.getUserid(), project.getTbqProjectGUID());
			if (projects != null && projects.size() > 0) {
				ProjectDeleteHistory projectDeleteHistory = projectDeleteHistoryMapper.findOne(project.getTbqProjectGUID());
				if (projectDeleteHistory == null) {
					projectDeleteHistory = new ProjectDeleteHistory();
					projectDeleteHistory.tbqProjectGUID = project.getTbqProjectGUID();

					ProjectDeleteHistory.ExtendObject extendObject = new ProjectDeleteHistory.ExtendObject();
					extendObject.projects = Lists.newArrayList();
					extendObject.projects.addAll(projects);
					projectDeleteHistory.extendObjectToStr(extendObject);

					projectDeleteHistoryMapper.save(projectDeleteHistory);
				} else {
					// The stored extend string is parsed back into an ExtendObject, the new rows
					// are appended to its project list, and the result is serialised again before
					// the update.
					ProjectDeleteHistory.ExtendObject extendObject = (ProjectDeleteHistory.ExtendObject) projectDeleteHistory.extendStrToObject().get();
					extendObject.projects.addAll(projects);
					projectDeleteHistory.extendObjectToStr(extendObject);
					projectDeleteHistoryMapper.update(projectDeleteHistory);
				}
			}
			// This runs even when the user has no matching rows to archive.
			projectQueryMapper.deleteByProjectGUIDAndUserid(user.getUserid(), project.getTbqProjectGUID());
		}
		return true;
	}
	/**
	 * Removes this email's supplier rows across all sub-projects of the project. For type "1" or
	 * "3" projects, it also deletes addendum rows and logically deletes the inquiry project for
	 * the current user. Always returns true.
	 */
	@Override
	public boolean deleteQuoteProjectByLogic(Integer queryprojectid, String email){
		//step1. load subProjectIDs
		List<Integer> subProjectIDs = subprojectMapper.loadSubProjectIDs(queryprojectid);
		//step2. delete supplier_subproject
		HashMap<String, Object> selectCondition = new HashMap<>();
		selectCondition.put("email", email);
		selectCondition.put("subProjectIDs", subProjectIDs);
		supplierSubprojectMapper.deleteSupplierSubProject(selectCondition);
		Project_Query project = this.loadProject(queryprojectid);
		User user = securityService.getCurrentUser();
		if(project != null && (Objects.equal(project.getType(),"1")|| Objects.equal(project.getType(),"3"))){
			if(subProjectIDs != null ){
				subProjectIDs.forEach((subProjectID) -> {
					// Makes one delete call per sub-project ID, each built from the current user's
					// id, the project's GUID and the fixed values 1 and 1.
					subprojectAddendumMapper.delete(new SubprojectAddendum(user.getUserid(),project.getTbqProjectGUID(),1,1));
				});
			}

			this.deleteInquireProjectByLogic(queryprojectid);
		}

		return true;
	}

	@Override
	public Project_Query loadProject(Integer projectID){
		return projectQueryMapper.selectByPrimaryKey(projectID);
	}

	/**
	 * Returns -2 when another project of the same owner already has the new name, compared
	 * case-insensitively. Otherwise it applies a selective update and returns the project id.
	 * Renaming "Tower A" to "tower a" passes because it matches the current name, while renaming
	 * it to "Block B" fails when the owner already has "BLOCK B".
	 */
	@Override
	public int editProject(Project_Query project){
		String name = project.getName();
		String userid = project.getUserid();
		// When the caller omits the owner, it is read from the stored row.
		if(StringUtil.isNull(userid)){
			userid = projectQueryMapper.selectByPrimaryKey(project.getQueryprojectid()).getUserid();
		}
		//step 1.检查当前用户下是否有同名的INQUIRY DOCUMENT
		List<String> projectNames = projectQueryMapper.selectProjectNameByUserID(userid);
		Project_Query current = projectQueryMapper.selectByPrimaryKey(project.getQueryprojectid());
		for(String projectName:projectNames){
			if(projectName.equalsIgnoreCase(name) && (current == null || !projectName.equalsIgnoreCase(current.getName()))){
				return -2;
			}
		}
		//step 2. 修改
		projectQueryMapper.updateByPrimaryKeySelective(project);
		return project.getQueryprojectid();
	}

	@Override
	public int updateInquireProjectStatus2Evaluating(int queryProjectID){
		Project_Query  project_Query= new Project_Query();
		project_Query.setQueryprojectid(queryProjectID);
		// This resolves to the byte 3, the same "evaluated" code that getQueryProjectStatus
		// yields. The selective update touches only the status.
		project_Query.setStatus(Byte.parseByte(String.valueOf(3)));
		return projectQueryMapper.updateByPrimaryKeySelective(project_Query);
	}

	/**
	 * Status codes: 0 means no quoted sub-projects, or at least one was never sent. Otherwise the
	 * result is the minimum over all sub-projects of 1 (deadline not passed), 2 (deadline passed,
	 * nothing reviewed) and 3 (deadline passed, reviewed). For example, one reviewed closed
	 * sub-project and one open one give 1.
	 */
	@Override
	public byte getQueryProjectStatus(int queryProjectID){
		HashMap<String,Object> selectCondition = new HashMap<>();
		selectCondition.put("queryProjectID",queryProjectID);
		selectCondition.put("logicDelete",0);
		//select quoted subProjectIDs
		List<Integer> quoteSubProjects = subprojectMapper.loadQuoteSubProjectIDs(selectCondition);
		if(quoteSubProjects.size()==0){
			return 0;
		}

		//starts at 4 and keeps the lowest status found over all sub projects
		byte status = 4;
		for(Integer quoteSubProjectID:quoteSubProjects){
			int sendRecordCount = supplierSubprojectMapper.loadSendRecordCount(quoteSubProjectID);
			// A single unsent sub-project forces 0 and ends the scan.
			if(sendRecordCount==0){
				status = 0;
				break;
			}
			//quoted or UNQUOTED
			Subproject subproject = subprojectMapper.selectByPrimaryKey(quoteSubProjectID);
			//judege is end quoted
			if(isEndQuote(subproject)){
				int reviewTimeCount = supplierSubprojectMapper.loadReviewTimeCount(quoteSubProjectID);
				if(reviewTimeCount == 0){
					if(2 < status){
						status = 2;
					}
				}else{
					if(3 < status){
						status = 3;
					}
				}
			}else{
				if(1 < status){
					status = 1;
				}
			}
		}
		return status;
	}


	/**
	 * True only when an end time is set and lies before the present moment, so a null end time
	 * counts as still open.
	 */
	private boolean isEndQuote(Subproject subproject) {
		Date endtime = subproject.getEndtime();
		if(endtime != null && endtime.before(new Date()))
			return true;
		else return false;
	}

	/**
	 * Needs at least one quoted sub-project that is not logically deleted; otherwise it returns
	 * false before the type check.
	 */
	@Override
	public boolean canEvaluation(int queryProjectID, String inquiryType){
		HashMap<String,Object> selectCondition = new HashMap<>();
		selectCondition.put("queryProjectID",queryProjectID);
		selectCondition.put("logicDelete",0);
		//select quoted subProjectIDs
		List<Integer> quoteSubProjectIDs = subprojectMapper.loadQuoteSubProjectIDs(selectCondition);
		if(quoteSubProjectIDs.size()==0)
			return false;
		//inquiryType "1": evaluable when any sub project is ready for evaluation; otherwise: when a sent sub project has ended quoting
		if(null != inquiryType && "1".equals(inquiryType)){
			List<Integer> subProjectIDs = subprojectMapper.loadEvaluationSubProjectIDs(queryProjectID);
			if(subProjectIDs.size()==0){
				return false;
			}else{
				return true;
			}
		}else{
			boolean flag = false;
			for(Integer quoteSubProjectID:quoteSubProjectIDs){
				int sendRecordCount = supplierSubprojectMapper.loadSendRecordCount(quoteSubProjectID);
				//quoted or UNQUOTED
				if(sendRecordCount==0){
					continue;
				}
				Subproject subproject = subprojectMapper.selectByPrimaryKey(quoteSubProjectID);
				//judege is end quoted
				if(isEndQuote(subproject)){
					flag = true;
					break;
				}
			}
			return flag;
		}
	}

	/**
	 * Thin pass-through to the mapper; the map keys are set by its query.
	 */
	@Override
	public List<Map<String, Object>> getPrevProjectSendSupplier(
			Integer projectID,String userId) {
		return supplierSubprojectMapper.getRecodFroAddendum(projectID,userId);
	}
	
	@Override
	public String getPrevSidBynewSid(String sid,String userId){
		return subprojectMapper.getPrevSidBynewSid(sid,userId);
	}
	
	@Override
	public int getProjectType(Integer projectID){
		return projectQueryMapper.getProjectType(projectID);
	}
	
	@Override
	public String getRecodByPid(Integer projectID){
		return supplierSubprojectMapper.getRecodByPid(projectID);
	}
	
	/**
	 * Returns the new project's sub-project count minus the previous version's. For example, 3 old
	 * and 5 new give 2, and a shrink gives a negative value. It returns 0 when no one is logged in
	 * or when any step throws, for instance when loadPrevProjectInfo finds no previous project.
	 */
	@Override
	public int compareSubProjectCount(Integer newPid){
		try{
			User user = securityService.getCurrentUser();
			if(user == null)
				return 0;
			Project_Query oldProject = projectQueryMapper.loadPrevProjectInfo(newPid.toString());
			List<Integer> oldSubId = subprojectMapper.getPrevAllSubProject(oldProject.getQueryprojectid());
			List<Integer> newSubId = subprojectMapper.getPrevAllSubProject(newPid);
			return (newSubId.size() - oldSubId.size());
		}catch(Exception e){
			e.printStackTrace();
			
		}
		return 0;
	}
	
	/**
	 * Any exception is printed and rethrown as a RuntimeException, so the transaction rolls back.
	 * The steps depend on one another: step 1 fills oldSidList for step 3, and the supplier rows
	 * from step 3 exist before the signatures and emails in steps 7 and 8.
	 */
	@Transactional
	@Override
	public void autoSendPrevData(Integer pid,String userId){
		try{
			List<String> oldSidList = new ArrayList<>();
			List<String> newSidList = new ArrayList<>();
			//获取old sid和new sid 
			List<Map<String,Object>> resultList = projectQueryMapper.getOldSidandNewSid(pid,userId);
			// The previous version's id is kept as a string and parsed back to an int for steps 3
			// and 6.
			String oldProjectID = projectQueryMapper.loadPrevProjectInfo(pid.toString()).getQueryprojectid().toString();
			//step1 生成记录
			createRecordForPrev(oldSidList,newSidList,resultList);
			//step2 修改分包工程下的截止时间
			updateNewSubP(oldProjectID);
			//step3 生成分包商和分工程关联表数据
			createSuppSub(Integer.parseInt(oldProjectID),oldSidList);
			//step4 修改project的inquireyType
			updateProjectInquireType(pid, oldProjectID);
			// step5 生成询价记录
			createInquireForPrev(pid,oldProjectID);
			//step6 生成附件
			createFile(pid,Integer.parseInt(oldProjectID));
			// step7 生成分包商签章数据
			createSubProjectSign(pid,userId);
			// step8 发送变更邮件
			sendEmailForChange(pid);
			// The cache is evicted last, after the new files have been written.
			fileCacheService.removeAllProjectFileFromCache(pid);
		}catch(Exception e){
			e.printStackTrace();
			throw new RuntimeException(e);
		}

	}

	/**
	 * For every sub-project of the project and every subcontractor on it, passes the project GUID,
	 * the sub-project and both users to compareSubprjectForSupplier.
	 */
	@Override
	public void createSubProjectSign(Integer pid,String userId){
		List<Integer> newSidList = subprojectMapper.getPrevAllSubProject(pid);
		if(newSidList.size() > 0){
			Project_Query projectQuery = projectQueryMapper.selectByPrimaryKey(pid);
			newSidList.forEach((newSid) -> {
				Subproject subproject = subprojectMapper.selectByPrimaryKey(newSid);
				HashMap<String,Object> selectSub = new HashMap<String,Object>();
				selectSub.put("subProjectID", newSid);
				List<String> suppliers = supplierSubprojectMapper.getAllSubConFroSubPro(newSid);
				if(suppliers != null && suppliers.size() > 0){
					suppliers.forEach((supplier) -> {
						tBQClientService.compareSubprjectForSupplier(projectQuery.getTbqProjectGUID(),subproject,userId, supplier);
					});
				}
			});
		}

	}

	/**
	 * Loads the old project, gives the object the new id, and passes it to updateInquiryType, so
	 * the new row receives the old project's inquiry type. The old row itself is not written.
	 */
	public void updateProjectInquireType(Integer newId,String oldId){
		logger.info("修改工程询价类型........start");
		Project_Query projectObject = projectQueryMapper.selectByPrimaryKey(Integer.parseInt(oldId));
		projectObject.setInquiryType(projectObject.getInquiryType());
		projectObject.setQueryprojectid(newId);
		projectQueryMapper.updateInquiryType(projectObject);
		logger.info("修改工程询价类型........end");
	}
	
	/**
	 * Fills the two lists in step, so index i in both lists refers to the same old and new
	 * sub-project pair from the result map's "oldsid" and "newsid" keys.
	 */
	public void createRecordForPrev(List<String> sidList,List<String> newSidList,List<Map<String,Object>> resultList){
		for(Map<String,Object> objMap : resultList){
			sidList.add(objMap.get("oldsid").toString());
			newSidList.add(objMap.get("newsid").toString());
		}
	}
	
	/**
	 * Copies the old project's history inquiries to the new project. In each meta JSON array,
	 * every element's subProjectID is replaced with the mapped new id, for example 12 becomes
	 * getNewSubProject(12). Each copy is then inserted with a fresh UUID, the new pid, one shared
	 * send time and hisRecord 1.
	 */
	public void createInquireForPrev(Integer pid,String queryProjectID){
		logger.info("生成询价记录数据........start");
		List<Inquiry> inquirys = inquiryMapper.findHistroyFroTbq(Integer.parseInt(queryProjectID));
		Date date = new Date();
		for(Inquiry i: inquirys){
			JSONArray ja = JSON.parseArray(i.getMeta());
			for(int j=0;j<ja.size();j++){
				JSONObject jo = (JSONObject) ja.get(j);
				jo.put("subProjectID", subprojectMapper.getNewSubProject(Integer.parseInt(jo.getString("subProjectID"))));
			}
			i.setMeta(ja.toJSONString());
		}
		for(Inquiry inquiry : inquirys){
			inquiry.setId(StringUtil.getUUID());
			inquiry.setPid(pid);
			inquiry.setSendtime(date);
			inquiry.setHisRecord(1);
			inquiryMapper.insert(inquiry);
		}
		logger.info("生成询价记录数据........end");
	}
	
	/**
	 * For each quoted sub-project of the old project, copies the time zone, end time and type onto
	 * its mapped new sub-project. Sub-projects with no mapping are skipped, and the selective
	 * update leaves all other columns alone.
	 */
	public void updateNewSubP(String oldProjectId){
		logger.info("修改分包工程截止时间和状态........start");
		HashMap<String,Object> selectCondition = new HashMap<>();
		selectCondition.put("queryProjectID",oldProjectId);
		//获取quoted的子工程
		List<Integer> subProjectIDs = subprojectMapper.loadQuoteSubProjectIDs(selectCondition);
		for(int i=0;i<subProjectIDs.size();i++){
			String newSubId = subprojectMapper.getNewSubProject(subProjectIDs.get(i));
			if(null == newSubId || "".equals(newSubId)){
				continue;
			}
			Subproject oldSubproject = subprojectMapper.selectByPrimaryKey(subProjectIDs.get(i));
			Subproject subproject = new Subproject();
			subproject.setSubprojectid(Integer.parseInt(newSubId));
			subproject.setTimezone(oldSubproject.getTimezone());
			subproject.setEndtime(oldSubproject.getEndtime());
			subproject.setType(oldSubproject.getType());
			subprojectMapper.updateByPrimaryKeySelective(subproject);
		}
		logger.info("修改分包工程截止时间和状态........end");
	}
	
	/**
	 * Clones the supplier rows of each quoted old sub-project onto its mapped new sub-project.
	 */
	public void createSuppSub(Integer oldProjectId,List<String> sidList){
		logger.info("生成分包商和分工程对应表数据........start");
		HashMap<String,Object> selectCondition = new HashMap<>();
		selectCondition.put("queryProjectID",oldProjectId);
		//获取quoted的子工程
		List<Integer> subProjectIDs = subprojectMapper.loadQuoteSubProjectIDs(selectCondition);
		Date createDate = new Date();
		for(int i=0;i<subProjectIDs.size();i++){
			HashMap<String,Object> selectSub = new HashMap<String,Object>();
			selectSub.put("subProjectID", subProjectIDs.get(i));
			List<Supplier_Subproject> supplier_Subprojects = supplierSubprojectMapper.loadSupplierSubProject(selectSub);
			String newSubId = subprojectMapper.getNewSubProject(subProjectIDs.get(i));
			if(null != newSubId && !"".equals(newSubId) ){
				// Keeps the text after the first "/", so "5/42" becomes "42". A value without "/"
				// gives indexOf -1, plus 1 is 0, and the whole string is kept.
				newSubId = newSubId.substring(newSubId.indexOf("/")+1, newSubId.length());
				for(Supplier_Subproject ss : supplier_Subprojects){
					logger.info("-------分包工程："+newSubId+"  完成");
					ss.setSubprojectid(Integer.parseInt(newSubId));
					// The id is cleared so that each copy is inserted as a new row instead of
					// reusing the old key.
					ss.setSuppliersubprojectid(null);
					// Sub-projects listed as old sids get a fresh create time and cleared
					// received, submit and first-save times; other copies keep their old
					// timestamps.
					if(sidList.indexOf(subProjectIDs.get(i).toString()) > -1){
						ss.setCreatetime(createDate);
						ss.setReceivedtime(null);
						ss.setSubmittime(null);
						ss.setFirstsavetime(null);
					}
					supplierSubprojectMapper.insertSelective(ss);
				}
			}
		}
		logger.info("生成分包商和分工程对应表数据........end");
	}
	
	/**
	 * For each quoted sub-project of the new project whose ID appears in getAllAddSid's text,
	 * emails every subcontractor row with an auto-login link. The previous version's name is used
	 * as the project name.
	 */
	public void sendEmailForChange(Integer projectId) throws Exception{
		logger.info("发送变更邮件.......start");
		User user = securityService.getCurrentUser();
		Project_Query oldProject = projectQueryMapper.loadPrevProjectInfo(projectId.toString());

		HashMap<String, Object> selectCondition = new HashMap<>();
		selectCondition.put("queryProjectID",projectId);
		List<Integer> quoteSubProjectIDs = subprojectMapper.loadQuoteSubProjectIDs(selectCondition);

		for(int i=0;i<quoteSubProjectIDs.size();i++){
			String newSubId = projectQueryMapper.getAllAddSid(projectId);
			// The ID text is split on runs of non-digits, so "3,17;20" gives "3", "17" and "20". A
			// leading separator adds an empty first element, which never matches an ID.
			if(Arrays.asList(newSubId.split("\\D+")).contains(quoteSubProjectIDs.get(i).toString())){
				//循环找到subcon
				List<Supplier_Subproject> supplier_SubprojectList = supplierSubprojectMapper.selectSubBysubProjectId(quoteSubProjectIDs.get(i).toString());
				for(Supplier_Subproject subProject : supplier_SubprojectList){
					// The link carries the project id, the recipient email, the sub-project id and
					// the recipient's token, or an empty string when no user is found for that
					// email.
					String returnTo = inquiryConfigration.getEtender_base() + "/server/api/validate"
							+ "/autoLoginCloud/" + projectId + "?sendEmail=" + subProject.getEmail() + "&SubProjectId=" + subProject.getSubprojectid()
							+ "&token=" + Optional.ofNullable(userMapper.loadByEmail4Gardevik(subProject.getEmail())).map(User::getToken).orElse("");
					doSendNoticeForChange(subProject.getName(), subProject.getEmail(), user.getName(), user.getCompany(), returnTo, oldProject.getName());
				}
			}
		}
		logger.info("发送变更邮件........end");
	}

	/**
	 * Builds the HTML body with the names escaped and passes it as the "emailContent" parameter of
	 * the "etender_quoted_email" template. Returns the boolean from the send call.
	 */
	private boolean doSendNoticeForChange(String subName, String subEmail, String mainName, String mainCom, String returnTo,String projectName) {
		String subject = "Notice of addendum";

		StringBuffer content = new StringBuffer();
		content.append("<p style='font-weight: bold;margin-top: 30px;padding-left: 25px;padding-right:25px;'>Dear Mr./Ms. " + escapeHtml(subName)).append(",</p><br>");
		content.append("<p style='padding-left: 25px;padding-right:25px;'>")
				.append("Mr./Ms. ").append(escapeHtml(mainName)).append(" from Company ").append(escapeHtml(mainCom)).append(" is inquiring about Project ").append(escapeHtml(projectName)).append("(<font style='background-color:yellow'>Addendum</font>) by using E-tender. You are invited to tender for the contract. ").append("</p>");
		content.append("<p style='margin-top: 30px;padding-left: 25px;padding-right:25px;'>Please check on time and submit quotations by visiting：<br> ").append(" <a href='"+ returnTo +"' target='_blank'>").append(returnTo).append("</a>").append("</p>");
		content.append("<p style='padding-left: 25px;padding-right:25px;'>")
				.append("You can use your account (" + escapeHtml(subEmail) + ") and the password to log in for use.<br>")
				.append("Please click the link below in case you forget the password：<a href='"+ etenderMailConfigration.getResetPassword() +"' target='_blank'> Modify password </a>").append("</p>");
		content.append("<p style='margin-top: 30px;padding-left: 25px;padding-right:25px;'>Wish you the best of luck in all of your future endeavors! </p>")
				.append("<p style='padding-left: 25px;padding-right:25px;'>Sincerely,</p>")
				.append("<p style='margin-top: 30px;padding-left: 25px;padding-right:25px;'>Acme E-tender</p><br><br>");
		EmailMessage msg = new EmailMessage();
		msg.setAppKey(Constants.SERVICE_KEY);
		msg.setSubject(subject);
		msg.setTo(new String[] { subEmail });
		msg.setTemplateId("etender_quoted_email");
		Map<String, Object> params = new HashMap<>();
		params.put("emailContent", content.toString());
		msg.setParams(params);
		msg.setSentDate(new Date());
		msg.setFrom(etenderMailConfigration.getFromEmail());

		boolean ret = Constants.client.sendEmail(msg, true);

		logger.info(mainName + " send email to " + subEmail + " finish.");
		return ret;
	}

	// escapes user-supplied text placed into the mail HTML; null stays null
	private String escapeHtml(String value) {
		return value == null ? null : HtmlUtils.htmlEscape(value);
	}
	
	/**
	 * For every old sub-project and every subcontractor on it, reads the "quote" and "evaluation"
	 * records through s3Signer and saves them under the new project and mapped sub-project.
	 */
	public void createFile(Integer newProjectId,Integer oldProjectId) throws Exception{
		logger.info("生成附件.......start");
		//根据oldSubid获取分包商ID
		List<Integer> subProjectIDs = subprojectMapper.getPrevAllSubProject(oldProjectId);
		subProjectIDs.stream().forEach((subId) ->{
			List<String> subConLists = supplierSubprojectMapper.getAllSubConFroSubPro(subId);
			subConLists.stream().forEach((userId) -> {
				//根据oldsubid获取新的subid
				String newSubId = subprojectMapper.getNewSubProject(subId);
				// Only a null mapping is skipped here, and the mapped value is used as returned,
				// with no "/" stripping.
				if(null != newSubId){
					try {
						JSONObject quoteJo = s3Signer.getRecord(userId,oldProjectId,subId.toString(),"quote");
						s3Signer.save2File(userId,newProjectId,newSubId,quoteJo,"quote");
						JSONObject evalJo = s3Signer.getRecord(userId,oldProjectId,subId.toString(),"evaluation");
						s3Signer.save2File(userId,newProjectId,newSubId,evalJo,"evaluation");
					} catch (Exception e) {
						// A failure for one subcontractor is printed and the loop moves on, so it
						// does not roll back autoSendPrevData.
						e.printStackTrace();
					}
				}
			});
		});
		logger.info("生成附件.......end");
	}

	/**
	 * Scans the type "3" versions for the project GUID and returns the one whose extend md5 equals
	 * guid, or null when none matches. If several match, the last one wins. The AtomicReference
	 * exists because a lambda cannot assign a local variable.
	 */
	@Override
	public  Project_Query loadQueryProjectByProjectGUIDAndGUID(String projectGUID, String guid){
		AtomicReference<Project_Query> pro = new AtomicReference<>();
		pro.set(null);
		List<Project_Query> projects = projectQueryMapper.loadPrevTBQEvaluationProjectByGUID(projectGUID, "3");
		if (projects != null) {
			projects.forEach((project) -> {
				Project_Query.ExtendObject extend = (Project_Query.ExtendObject) project.extendStrToObject().get();
				if(Objects.equal(extend.md5, guid)){
					pro.set(project);
				}
			});
		}
		return pro.get();
	}


}
