/*
 * Serves tender inquiry projects to both sides of a tender: projects a main contractor sent out,
 * and projects a supplier was invited to quote on, read through injected MyBatis-style mappers,
 * DAOs and helper services. Version lists label each change of a project as an addendum or the
 * original version, and a status byte is derived from each subproject's send, deadline and review
 * records. Deletions are logical: inquiry projects are archived into a per-GUID history row first,
 * while supplier-side deletes remove only that supplier's links. autoSendPrevData runs a fixed
 * sequence that copies a previous version's deadlines, supplier links, inquiry records and stored
 * files into the new version, then mails suppliers of newly added subprojects and clears file
 * caches. The instance holds no mutable state beyond its collaborators, so every call works only
 * through the database and the external services.
 */
package com.gardevik.etender.contractor_quoted.service.imp;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.gardevik.etender.config.Constants;
import com.gardevik.etender.config.EtenderMailConfigration;
import com.gardevik.etender.config.InquiryConfigration;
import com.gardevik.etender.contractor_evaluation.service.i.FileCacheService;
import com.gardevik.etender.contractor_quoted.service.i.ProjectService;
import com.gardevik.etender.contractor_quoted.service.i.TBQClientService;
import com.gardevik.etender.contractor_quoted.util.S3Signer;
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
import com.gardevik.etender.dto.Project_Quote;
import com.gardevik.etender.evaluation.dao.ProjectDao;
import com.gardevik.etender.evaluation.domain.Project;
import com.gardevik.etender.system.security.SecurityService;
import com.gardevik.etender.system.web.rest.util.StringUtil;
import com.gardevik.paas.colibri.bean.EmailMessage;
import com.google.common.base.Objects;
import com.google.common.collect.ComparisonChain;
import com.google.common.collect.Lists;
import com.google.common.collect.Ordering;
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
import java.util.regex.Pattern;

import javax.transaction.Transactional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;
import org.springframework.util.StringUtils;
import org.springframework.web.util.HtmlUtils;

@Service
public class ProjectServiceImp implements ProjectService {
	private Logger logger = LoggerFactory.getLogger(getClass());

	private final Project_QueryMapper projectQueryMapper;
	private final ProjectDao projectDao;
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
	/**
	 * File cache used by the evaluation module; it is a different type from the quote-side cache
	 * below, which shares its simple name and so is written with its full package.
	 */
	private final FileCacheService contractorEvaluationFileCacheService;
	/**
	 * Quote-side file cache; autoSendPrevData clears both caches for the new project so that
	 * neither serves files from before the copy.
	 */
	private final com.gardevik.etender.contractor_quoted.service.i.FileCacheService contractorQuotedFileCacheService;
	private final SubprojectAddendumMapper subprojectAddendumMapper;

    public ProjectServiceImp(Project_QueryMapper projectQueryMapper,
                             SubprojectMapper subprojectMapper,
                             Supplier_SubprojectMapper supplierSubprojectMapper,
                             UserMapper userMapper,
							 SecurityService securityService,
                             InquiryMapper inquiryMapper,
                             InquiryConfigration inquiryConfigration,
                             EtenderMailConfigration etenderMailConfigration,
                             S3Signer s3Signer,
							 TBQClientService tBQClientService,
							 ProjectDeleteHistoryMapper projectDeleteHistoryMapper,
                             SubprojectAddendumMapper subprojectAddendumMapper,
							 ProjectDao projectDao,
                             FileCacheService contractorEvaluationFileCacheService,
                             com.gardevik.etender.contractor_quoted.service.i.FileCacheService contractorQuotedFileCacheService) {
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
        this.subprojectAddendumMapper = subprojectAddendumMapper;
        this.projectDao = projectDao;
        this.contractorQuotedFileCacheService = contractorQuotedFileCacheService;
        this.contractorEvaluationFileCacheService = contractorEvaluationFileCacheService;
    }

	/**
	 * Builds the selectable version list for an inquiry project, with a new, not yet saved entry
	 * in front that carries only the project id. With three stored rows, the loop names them
	 * Addendum 2, Addendum 1 and Addendum 0, the last is renamed Original Version, and "Addendum
	 * 3" is put in front. So the list's last row is always treated as the original.
	 */
	@Override
	public List<Project_Query> getAllChangeVersion(int queryProjectId) {
		logger.debug("function :获取所有变更记录");
		List<Project_Query> result = Lists.newArrayList();
		
		List<Project_Query> ps = projectQueryMapper.getAllChangeVersion(queryProjectId, null);
		int row = 1;
		// These numeric names are overwritten by the labelling loop below whenever the list is not
		// empty.
		for (Project_Query p : ps) {
			p.setName(String.valueOf(row++));
		}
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
		} else {
			ps = Lists.newArrayList();
			pq.setName("Original Version");
			pq.setQueryprojectid(queryProjectId);
			result.add(pq);
		}
		return result;
		
	}
	/**
	 * Groups every Project that shares the stored project's tender GUID, newest first, and labels
	 * them the way getAllChangeVersion does, but with no extra placeholder in front. Two matches
	 * give Addendum 1 and then Original Version. An unknown id gives an empty list.
	 */
	@Override
	public List<Project> getAllTenderChangeVersion(int queryProjectId) {
		logger.debug("function :获取所有变更记录");
		List<Project> result = Lists.newArrayList();
		
		List<Project> ps = Lists.newArrayList();
		Set<Integer> pids = Sets.newHashSet();
		Project project = this.projectDao.findOne(queryProjectId);
		if(project != null){
			List<Project> pss = this.projectDao.findByProjectGuid(project.getTbqProjectGUID());
			if(pss != null && pss.size() > 0){
				// sortedCopy leaves the DAO's list as it is and returns a new list sorted by the
				// creation-time ordering below.
				pss = byProjectCreateTimeOrdering.sortedCopy(pss);
				for(Project p : pss){
					// Drops repeated ids so that each project appears once even if the DAO returns
					// it twice, and keeps the first, newest copy.
					if(!pids.contains(p.getId())){
						ps.add(p);
						pids.add(p.getId());
					}
				}
			}
			int row = 1;
			for (Project p : ps) {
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
		}
		
		return result;
		
	}

	/**
	 * Compares right to left on creation time, so the newest project sorts first.
	 */
	private Ordering<Project> byProjectCreateTimeOrdering = new Ordering<Project>(){
		@Override
		public int compare(Project left, Project right) {
			return ComparisonChain.start()
					.compare(right.getCreateTime(), left.getCreateTime())
					.result();
		}
	};
	
	/**
	 * Counts stored change versions for the project, filtered by the user's email. A null user
	 * filters with an empty string, not null, and an empty or null result counts as zero.
	 */
	public int getAllChangeVersionCount(int queryProjectId, User user) {
		String email = "";
		if (user != null) {
			email = user.getEmail();
		}
		List<Project_Query> ps = projectQueryMapper
				.getAllChangeVersion(queryProjectId, email);
		if (ps != null && ps.size() > 0) {
			return  ps.size();
		}
		return 0;

	}

	/**
	 * Same labelling as getAllChangeVersion, but only when a user is logged in; without one it
	 * returns an empty list.
	 */
	@Override
	public List<Project_Query> getAllSubChangeVersion(int queryProjectId) {
		logger.debug("function :获取所有变更记录");
		User user = securityService.getCurrentUser();
		List<Project_Query> result = Lists.newArrayList();
		if (user != null) {
			List<Project_Query> ps = projectQueryMapper.getAllChangeVersion(
					queryProjectId, null);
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
			} else {
				ps = Lists.newArrayList();
				pq.setName("Original Version");
				pq.setQueryprojectid(queryProjectId);
				result.add(pq);
			}
		}
		return result;
	}
	
	
	@Override
	public int loadOldProjectCount(String projectGUID) {
		return projectQueryMapper.loadOldProjectCount(projectGUID);
	}
	
	/**
	 * Adds a live status and a change-version count to each project the user sent out. Both cost
	 * further queries per project, so the work grows with the number of projects.
	 */
	@Override
	public List<Project_Query> loadQueryProject(User user) { // 我发出的

		List<Project_Query> queryProjects = projectQueryMapper.loadQueryProject(user.getUserid());
		for (Project_Query queryProject : queryProjects) {
			int queryProjectID = queryProject.getQueryprojectid();
			queryProject.setStatus(getQueryProjectStatus(queryProjectID));
			queryProject.setChangeVersion(getAllChangeVersionCount(queryProjectID, null));
		}
		return queryProjects;
	}
	

	/**
	 * Builds the supplier-side list of projects sent to this user's email. Projects are
	 * deduplicated by tender GUID, or by the numeric TBQ id when the GUID is null or empty, so
	 * only the first row of each tender remains.
	 */
	@Override
	public List<Project_Quote> loadQuoteProject(User user) {
		List<Project_Quote> project_Quotes = new ArrayList<Project_Quote>();
		List<Project_Query> queryProjects = projectQueryMapper.selectByUserEmail(user.getEmail());//'邮件接收方邮箱'
		List<Project_Query> projects = Lists.newArrayList();
		Set<String> ids = Sets.newHashSet();
		if(queryProjects != null && queryProjects.size() > 0){
			queryProjects.forEach(p -> {
				if(p != null){
					// The fallback key for a row without a GUID is its numeric id turned into
					// text, so rows with a GUID and rows without one never collide by accident.
					String id = p.getTbqProjectGUID() != null && !p.getTbqProjectGUID().equals("") ? p.getTbqProjectGUID() : String.valueOf(p.getTbqprojectid());
					if(!ids.contains(id)){
						projects.add(p);
						ids.add(id);
					}
				}
			});
		}
		if (projects.size() > 0) {
			for (Project_Query project_Query : projects) {
				// A row is skipped if it has no owner id, if that owner no longer exists, or if
				// there is no subproject for this supplier's email, so the result can be shorter
				// than the deduplicated list.
				if (project_Query == null || StringUtils.isEmpty(project_Query.getUserid())) {
					continue;
				}
				User mainCon = userMapper.selectByPrimaryKey(project_Query.getUserid());
				if (mainCon == null) {
					continue;
				}
				Subproject subproject = subprojectMapper.getSubProjectInfoForSubcon(project_Query.getQueryprojectid(),
						user.getEmail());
				if (subproject == null) {
					continue;
				}
				Project_Quote project_Quote = new Project_Quote();
				if (mainCon != null) {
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
				project_Quote.setChangeVersion(getAllChangeVersionCount(project_Query.getQueryprojectid(), user));
				// The status is read through the supplier-subproject id that is found for this
				// project and this email.
				project_Quote.setStatus(supplierSubprojectMapper.getQuotedProjectState(supplierSubprojectMapper
						.getSupplierSubprojectID(project_Query.getQueryprojectid(), user.getEmail())));
				// For type "1" projects, the contractor details, status and due time are hidden:
				// text fields are set to "--" and the due time is cleared.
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
		

		return project_Quotes;
	}

	/**
	 * Marks the supplier's received time on each subproject of the project, one update per
	 * subproject, each passing a one-element id list. It returns true in every case that
	 * completes.
	 */
	@Override
	public boolean updateSupplierReceivedTime(String email, Integer queryprojectid) {
		List<Integer> subProjectIDs = subprojectMapper.loadSubProjectIDs(queryprojectid);
		for (int i = 0; i < subProjectIDs.size(); i++) {
			List<Integer> sid = new ArrayList<Integer>();
			sid.add(subProjectIDs.get(i));
			HashMap<String, Object> selectCondition = new HashMap<String, Object>();
			selectCondition.put("subProjectIDs", sid);
			selectCondition.put("email", email);
			supplierSubprojectMapper.updateSupplierReceivedTime(selectCondition);
		}
		return true;
	}

	// 执行了逻辑删除
	@Override
	public boolean deleteInquireProjectByLogic(Integer queryprojectid) {
		User user = securityService.getCurrentUser();
		Project_Query project = projectQueryMapper.selectByPrimaryKey(queryprojectid);
		// Only projects with a tender GUID are deleted. Otherwise nothing changes and true is
		// still returned.
		if(project != null && project.getTbqProjectGUID() != null){//'工程GUID' -> 多引用项目
			// Collects every project row of this user under the same GUID, so that all of them are
			// archived together.
			List<Project_Query> projects = projectQueryMapper.loadTBQProject(user.getUserid(), project.getTbqProjectGUID());
			if(projects != null && projects.size() > 0){
				//去查历史记录表
				ProjectDeleteHistory projectDeleteHistory = projectDeleteHistoryMapper.findOne(project.getTbqProjectGUID());
				// The history is keyed by GUID: a first delete creates the row, and later deletes
				// add their projects to the JSON list already stored there.
				if(projectDeleteHistory == null){//没有则新建
					projectDeleteHistory = new ProjectDeleteHistory();
					projectDeleteHistory.tbqProjectGUID = project.getTbqProjectGUID();
					ProjectDeleteHistory.ExtendObject extendObject = new ProjectDeleteHistory.ExtendObject();
					extendObject.projects = Lists.newArrayList();
					extendObject.projects.addAll(projects);
					projectDeleteHistory.extendObjectToStr(extendObject);
					projectDeleteHistoryMapper.save(projectDeleteHistory);
				}else{//有则取出并更新
					ProjectDeleteHistory.ExtendObject extendObject = projectDeleteHistory.extendStrToObject().get();
					extendObject.projects.addAll(projects);
					projectDeleteHistory.extendObjectToStr(extendObject);
					projectDeleteHistoryMapper.update(projectDeleteHistory);
				}
			}
			//逻辑删除
			projectQueryMapper.deleteByProjectGUIDAndUserid(user.getUserid(), project.getTbqProjectGUID());
		}
		return true;
	}

	// 执行了逻辑删除
	@Override
	public boolean deleteQuoteProjectByLogic(Integer queryprojectid, String email) {
		// Removes this supplier's links to every subproject of the project, all in one mapper call
		// keyed by email and id list.
		List<Integer> subProjectIDs = subprojectMapper.loadSubProjectIDs(queryprojectid);
		HashMap<String, Object> selectCondition = new HashMap<String, Object>();
		selectCondition.put("email", email);
		selectCondition.put("subProjectIDs", subProjectIDs);
		supplierSubprojectMapper.deleteSupplierSubProject(selectCondition);
		Project_Query project = loadProject(queryprojectid);
		User user = securityService.getCurrentUser();
		// For types "1" and "3", the project's addendum rows are deleted as well, and then the
		// whole project is soft-deleted through deleteInquireProjectByLogic, which uses the
		// current user's id, not the given email.
		if (project != null && (Objects.equal(project.getType(), "1") || Objects.equal(project.getType(), "3"))) {
			if (subProjectIDs != null) {
				subProjectIDs.forEach(subProjectID -> {
					subprojectAddendumMapper.delete(new SubprojectAddendum(user.getUserid(), project.getTbqProjectGUID(), 1, 1));
				});
			}
			deleteInquireProjectByLogic(queryprojectid);
		}

		return true;
	}

	// 执行了逻辑删除
	@Override
	public boolean deleteAllQuoteProjectsByLogic(User user) {
		// Bulk delete runs only when the user's email matches this fixed pattern; for any other
		// user the method does nothing and returns true.
		String pattern = "^test_.*@163\\.com$";
		// 给所有test_*****@163.com邮箱特权进行一键删除所有记录的功能
		if (Pattern.matches(pattern, user.getEmail())) {
			// Both lists are loaded before any delete, so the deletes below do not change what
			// gets iterated.
			List<Project_Query> queryProjects = loadQueryProject(user);
			List<Project_Quote> quoteProjects = loadQuoteProject(user);
			if (queryProjects != null && queryProjects.size() > 0) {
				queryProjects.forEach(p -> {
					if (p != null) {
						Integer id = p.getQueryprojectid();
						deleteInquireProjectByLogic(id);
					}
				});
			}
			if (quoteProjects != null && quoteProjects.size() > 0) {
				quoteProjects.forEach(p -> {
					if (p != null) {
						Integer id = p.getQueryprojectid();
						deleteQuoteProjectByLogic(id, user.getEmail());
					}
				});
			}

		}
		return true;
	}

	@Override
	public Project_Query loadProject(Integer projectID) {
		return projectQueryMapper.selectByPrimaryKey(projectID);
	}

	/**
	 * Returns -2 when the new name matches, ignoring case, any name the mapper returns for the
	 * owner. Otherwise it performs a selective update and returns the project id.
	 */
	@Override
	public int editProject(Project_Query project) {
		String name = project.getName();
		String userid = project.getUserid();
		// When the caller leaves the owner id empty, the owner is read from the stored project.
		if (StringUtil.isNull(userid)) {
			userid = projectQueryMapper.selectByPrimaryKey(project.getQueryprojectid()).getUserid();
		}
		List<String> projectNames = projectQueryMapper.selectProjectNameByUserID(userid);
		for (String projectName : projectNames) {
			if (projectName.equalsIgnoreCase(name)) {
				return -2;
			}
		}
		projectQueryMapper.updateByPrimaryKeySelective(project);
		return project.getQueryprojectid();
	}

	/**
	 * Writes status 3 alone; the selective update leaves every other column unchanged.
	 */
	@Override
	public int updateInquireProjectStatus2Evaluating(int queryProjectID) {
		Project_Query project_Query = new Project_Query();
		project_Query.setQueryprojectid(queryProjectID);
		project_Query.setStatus(Byte.parseByte(String.valueOf(3)));
		return projectQueryMapper.updateByPrimaryKeySelective(project_Query);
	}

	/**
	 * Derives the status from the non-deleted quote subprojects. It returns 0 when there are none
	 * or when any has no send record. Otherwise the smallest value seen wins: 1 if any subproject
	 * is still before its deadline, 2 if one is past it with no review, and 3 if past it and
	 * reviewed. For example, subprojects rated 3, 2 and 1 give 1.
	 */
	@Override
	public byte getQueryProjectStatus(int queryProjectID) {
		HashMap<String, Object> selectCondition = new HashMap<String, Object>();
		selectCondition.put("queryProjectID", queryProjectID);
		selectCondition.put("logicDelete", 0);
		List<Integer> quoteSubProjectIDs = subprojectMapper.loadQuoteSubProjectIDs(selectCondition);

		if (quoteSubProjectIDs.size() == 0) {
			return 0;
		}

		byte status = 4;
		for (Integer quoteSubProjectID : quoteSubProjectIDs) {
			int sendRecordCount = supplierSubprojectMapper.loadSendRecordCount(quoteSubProjectID);
			if (sendRecordCount == 0) {
				status = 0;
				break;
			}
			Subproject subproject = subprojectMapper.selectByPrimaryKey(quoteSubProjectID);
			if (isEndQuote(subproject)) {
				int reviewTimeCount = supplierSubprojectMapper.loadReviewTimeCount(quoteSubProjectID);
				if (reviewTimeCount == 0) {
					// These checks only ever lower the status, so the order of the subprojects
					// does not change the result.
					if (2 < status) {
						status = 2;
					}
				} else {
					if (3 < status) {
						status = 3;
					}
				}
			} else {
				if (1 < status) {
					status = 1;
				}
			}
		}

		return status;
	}

	/**
	 * A subproject with no end time counts as still open.
	 */
	private boolean isEndQuote(Subproject subproject) {
		Date endtime = subproject.getEndtime();

		if (endtime != null && endtime.before(new Date())) {
			return true;
		}

		return false;
	}

	/**
	 * Evaluation needs at least one non-deleted quote subproject. For inquiry type "1", it then
	 * needs at least one evaluation subproject. For other types, it needs at least one subproject
	 * that was sent and is past its deadline.
	 */
	@Override
	public boolean canEvaluation(int queryProjectID, String inquiryType) {

		HashMap<String, Object> selectCondition = new HashMap<String, Object>();
		selectCondition.put("queryProjectID", queryProjectID);
		selectCondition.put("logicDelete", 0);

		List<Integer> quoteSubProjectIDs = subprojectMapper.loadQuoteSubProjectIDs(selectCondition);
		if (quoteSubProjectIDs.size() == 0) {
			return false;
		}

		if (null != inquiryType && "1".equals(inquiryType)) {
			List<Integer> subProjectIDs = subprojectMapper.loadEvaluationSubProjectIDs(queryProjectID);
			if (subProjectIDs.size() == 0) {
				return false;
			} else {
				return true;
			}
		} else {
			for (Integer quoteSubProjectID : quoteSubProjectIDs) {

				// Subprojects never sent to any supplier are ignored rather than blocking
				// evaluation.
				int sendRecordCount = supplierSubprojectMapper.loadSendRecordCount(quoteSubProjectID);
				if (sendRecordCount == 0) {
					continue;
				}

				Subproject subproject = subprojectMapper.selectByPrimaryKey(quoteSubProjectID);
				if (isEndQuote(subproject)) {
					return true;
				}
			}
		}

		return false;
	}

	@Override
	public List<Map<String, Object>> getPrevProjectSendSupplier(Integer projectID, String userId) {

		return supplierSubprojectMapper.getRecodFroAddendum(projectID, userId);
	}

	@Override
	public String getPrevSidBynewSid(String sid, String userId) {
		return subprojectMapper.getPrevSidBynewSid(sid, userId);
	}

	@Override
	public int getProjectType(Integer projectID) {
		return projectQueryMapper.getProjectType(projectID);
	}

	@Override
	public String getRecodByPid(Integer projectID) {
		return supplierSubprojectMapper.getRecodByPid(projectID);
	}
	
	/**
	 * Returns how many subprojects the new version has more than its previous version; for
	 * example, 4 old and 6 new give 2. It returns 0 when no user is logged in or when any lookup
	 * throws.
	 */
	@Override
	public int compareSubProjectCount(Integer newPid) {
		try {
			User user = securityService.getCurrentUser();
			if(user == null){
				return 0;
			}
			Project_Query oldProject = this.projectQueryMapper.loadPrevProjectInfo(newPid.toString());
			List<Integer> oldSubId = this.subprojectMapper.getPrevAllSubProject(oldProject.getQueryprojectid());
			List<Integer> newSubId = this.subprojectMapper.getPrevAllSubProject(newPid);
			return newSubId.size() - oldSubId.size();
		} catch (Exception e) {
			e.printStackTrace();
			return 0;
		}
	}
	
	
	/**
	 * Copies the previous version's data into addendum pid. The steps run in order: deadlines are
	 * copied before supplier links, and links before inquiry records, files, TBQ sign records,
	 * emails and cache eviction. Any failure is rethrown unchecked, which makes the javax
	 * transaction roll back.
	 */
	@Override
	@Transactional
	public void autoSendPrevData(Integer pid, String userId) {
		try {
			
			List<String> oldSidList = new ArrayList<String>();
			List<String> newSidList = new ArrayList<String>();
			List<Map<String, Object>> resultList = this.projectQueryMapper.getOldSidandNewSid(pid, userId);
			// The previous version's id is kept as text because most helpers below take it that
			// way, and it is parsed back to int where needed.
			String oldProjectID = this.projectQueryMapper.loadPrevProjectInfo(pid.toString()).getQueryprojectid().toString();

			// Fills the old and new subproject id lists in pairs from the mapper rows;
			// createSuppSub uses the old ids.
			this.createRecordForPrev(oldSidList, newSidList, resultList);

			// 1.改变新工程所有的项目的截止时间和status字段 oldSubProject.status   oldSubProject.endTime
			this.updateNewSubP(oldProjectID);
			// 2.创建分包商和分工程对应关系
			this.createSuppSub(Integer.parseInt(oldProjectID), oldSidList);
			// 3.修改工程询价类型
			this.updateProjectInquireType(pid, oldProjectID);
			// 4.生成询价记录 
			this.createInquireForPrev(pid, oldProjectID);
			// 5.生成附件 
			this.createFile(pid, Integer.parseInt(oldProjectID));
			// 6.subprojectSign数据生成创建的数据
			this.createSubProjectSign(pid, userId);
			// 发送变更邮件
			this.sendEmailForChange(pid);
			// The caches are evicted only after every copy step has succeeded.
			this.contractorQuotedFileCacheService.removeSubProjectFileFromCache(pid);
			this.contractorEvaluationFileCacheService.removeProjectFileFromCache(pid);
		} catch (Exception e) {
			e.printStackTrace();
			throw new RuntimeException(e);
		}
		
	}

	//创建TBQ的subProjectSign记录
	@Override
	public void createSubProjectSign(Integer pid, String userId) {
		List<Integer> newSidList = this.subprojectMapper.getPrevAllSubProject(pid);
		if(newSidList.size() > 0){
			Project_Query projectQuery = this.projectQueryMapper.selectByPrimaryKey(pid);
			newSidList.forEach(newSid -> {
				Subproject subproject = this.subprojectMapper.selectByPrimaryKey(newSid);
				HashMap<String, Object> selectSub = new HashMap<String, Object>();
				selectSub.put("subProjectID", newSid);
				//该子项目所拥有的供应商
				List<String> suppliers = this.supplierSubprojectMapper.getAllSubConFroSubPro(newSid);
				if(suppliers != null && suppliers.size() > 0 ){
					suppliers.forEach(supplier -> {
						this.tBQClientService.compareSubprjectForSupplier(projectQuery.getTbqProjectGUID(), subproject, userId, supplier);
					});
				}
			});
		}
	}
	
	/**
	 * Writes the inquiry type read from the old project onto the new project id, through a mapper
	 * call that updates only that column.
	 */
	public void updateProjectInquireType(Integer newId, String oldId) {
		logger.info("修改工程询价类型........start");
		Project_Query projectObject = this.projectQueryMapper.selectByPrimaryKey(Integer.parseInt(oldId));
		projectObject.setInquiryType(projectObject.getInquiryType());
		projectObject.setQueryprojectid(newId);
		//只修改询价类型的类型
		this.projectQueryMapper.updateInquiryType(projectObject);
		logger.info("修改工程询价类型........end");
	}

	/**
	 * Expects every map to hold non-null "oldsid" and "newsid" values; a missing key throws. Index
	 * i of both lists forms one pair.
	 */
	public void createRecordForPrev(List<String> sidList, List<String> newSidList, List<Map<String, Object>> resultList) {
		for(Map<String, Object> objMap : resultList){
			sidList.add(objMap.get("oldsid").toString());
			newSidList.add(objMap.get("newsid").toString());
		}
		
	}
	
	/**
	 * Copies each historical inquiry of the old project onto the new one. The subProjectID inside
	 * each JSON meta entry is replaced by the value the mapper gives for the new subproject.
	 */
	public void createInquireForPrev(Integer pid, String queryProjectID) {
		logger.info("生成询价记录数据........start");
		List<Inquiry> inquirys = this.inquiryMapper.findHistroyFroTbq(Integer.parseInt(queryProjectID));
		Date date = new Date();
		for(Inquiry i : inquirys) {
			//修改每个对应i的Meta里面    对应的subprojectID 变成新的
			JSONArray ja = JSON.parseArray(i.getMeta());
			for (int j = 0; j < ja.size(); j++) {
				JSONObject jo = (JSONObject) ja.get(j);
				jo.put("subProjectID", this.subprojectMapper.getNewSubProject(Integer.parseInt(jo.getString("subProjectID"))));
			}
			i.setMeta(ja.toJSONString());
		}
		// Every copy gets a fresh UUID, the new project id, and one shared send time, and is
		// flagged as a history record.
		for(Inquiry inquiry : inquirys){
			inquiry.setId(StringUtil.getUUID());
			inquiry.setPid(pid);
			inquiry.setSendtime(date);
			inquiry.setHisRecord(1);
			this.inquiryMapper.insert(inquiry);
		}
		logger.info("生成询价记录数据........end");
	}
	
	/* 把旧分包工程的时区、截止时间和类型复制到对应的新分包工程 */
	public void updateNewSubP(String oldProjectId) {
		logger.info("修改分包工程截止时间和状态........start");
		HashMap<String, Object> selectCondition = new HashMap<String, Object>();
		selectCondition.put("queryProjectID", oldProjectId);
		List<Integer> subProjectIDs = this.subprojectMapper.loadQuoteSubProjectIDs(selectCondition);
		for (int i = 0; i < subProjectIDs.size(); i++) {
			String newSubId = this.subprojectMapper.getNewSubProject(subProjectIDs.get(i));
			if(null == newSubId || "".equals(newSubId)){
				continue;
			}
			newSubId = newSubId.substring(newSubId.indexOf("/")+1, newSubId.length());
			Subproject oldSubproject = this.subprojectMapper.selectByPrimaryKey(subProjectIDs.get(i));
			// A fresh object is used so the selective update writes only the time zone, end time
			// and type.
			Subproject subproject = new Subproject();
			subproject.setSubprojectid(Integer.parseInt(newSubId));
			subproject.setTimezone(oldSubproject.getTimezone());
			subproject.setEndtime(oldSubproject.getEndtime());
			subproject.setType(oldSubproject.getType());
			this.subprojectMapper.updateByPrimaryKeySelective(subproject);
		}
		logger.info("修改分包工程截止时间和状态........end");
	}
	
	/** 创建关联关系supplier_subProject */
	public void createSuppSub(Integer oldProjectId, List<String> sidList) {
		logger.info("生成分包商和分工程对应表数据........start");
		HashMap<String, Object> selectCondition = new HashMap<String, Object>();
		selectCondition.put("queryProjectID", oldProjectId);
		List<Integer> subProjectIDs = this.subprojectMapper.loadQuoteSubProjectIDs(selectCondition);
		Date date = new Date();
		for(int i=0;i<subProjectIDs.size();i++) {
			HashMap<String, Object> selectSub = new HashMap<String, Object>();
			selectSub.put("subProjectID", subProjectIDs.get(i));
			List<Supplier_Subproject> supplier_Subprojects = this.supplierSubprojectMapper.loadSupplierSubProject(selectSub);
			String newSubId = this.subprojectMapper.getNewSubProject(subProjectIDs.get(i));
			if(null == newSubId || "".equals(newSubId)){
				continue;
			}
			newSubId = newSubId.substring(newSubId.indexOf("/")+1, newSubId.length());
			for(Supplier_Subproject ss :  supplier_Subprojects){
				logger.info("-------分包工程：" + newSubId + "  完成");
				ss.setSubprojectid(Integer.parseInt(newSubId));
				ss.setSuppliersubprojectid(null);
				// Copies from subprojects listed in sidList restart their timeline: creation time
				// is now, and received, submit and first-save times are cleared. Other copies keep
				// their old times.
				if(sidList.indexOf(subProjectIDs.get(i).toString()) > -1){
					ss.setCreatetime(date);
					ss.setReceivedtime(null);
					ss.setSubmittime(null);
					ss.setFirstsavetime(null);
				}
				this.supplierSubprojectMapper.insertSelective(ss);
			}
		}
		logger.info("生成分包商和分工程对应表数据........end");
	}

	
	/* 给新工程中新增分包工程的供应商发送变更通知邮件 */
	public void sendEmailForChange(Integer projectId) throws Exception{
		logger.info("发送变更邮件.......start");		
		User user = this.securityService.getCurrentUser();
		Project_Query oldProject = this.projectQueryMapper.loadPrevProjectInfo(projectId.toString());
		HashMap<String, Object> selectCondition = new HashMap<String, Object>();
		selectCondition.put("queryProjectID", projectId);
		List<Integer> quoteSubProjectIDs = this.subprojectMapper.loadQuoteSubProjectIDs(selectCondition);
		
		for (int i=0; i<quoteSubProjectIDs.size(); i++) {
			// The added ids come back as one string split on runs of non-digits, so "[12,15]"
			// gives "", "12" and "15", and membership is tested on the text of each id.
			String newSubId = this.projectQueryMapper.getAllAddSid(projectId);
			if(Arrays.asList(newSubId.split("\\D+")).contains(quoteSubProjectIDs.get(i).toString())) {
				List<Supplier_Subproject> supplier_SubprojectList = this.supplierSubprojectMapper.selectSubBysubProjectId(quoteSubProjectIDs.get(i).toString());
				for (Supplier_Subproject subProject : supplier_SubprojectList) {
					// The link carries the project id, the supplier email, the subproject id, and
					// the supplier's stored token, or an empty token when no user has that email.
					String returnTo = inquiryConfigration.getEtender_base() + "/server/api/validate"+ "/autoLoginCloud/" 
									+ projectId + "?sendEmail="+  subProject.getEmail() +"&SubProjectId=" + subProject.getSubprojectid()
									+ "&token=" + Optional.ofNullable(userMapper.loadByEmail4Gardevik(subProject.getEmail())).map(User::getToken).orElse("");
					this.doSendNoticeForChange(subProject.getName(), subProject.getEmail(), user.getName(),
								user.getCompany(), returnTo, oldProject.getName());
				}
			}
		}
		logger.info("发送变更邮件........end");
	}
	
	/**
	 * Builds the notice body as HTML and sends it through the shared mail client under a fixed
	 * template id. Every value put into the markup, the link included, is escaped first. It
	 * returns the client's result, which sendEmailForChange does not check.
	 */
	private boolean doSendNoticeForChange(String subName, String subEmail, String mainName, String mainCom, String returnTo, String projectName) {
		String subject = "Notice of addendum";
		StringBuffer content = new StringBuffer();
		content.append("<p style='font-weight: bold;margin-top: 30px;padding-left: 25px;padding-right:25px;'>Dear Mr./Ms. " 
				+  escapeHtml(subName)).append(",</p><br>");
		content.append("<p style='padding-left: 25px;padding-right:25px;'>").append("Mr./Ms. ")
		.append(escapeHtml(mainName)).append(" from Company ").append(escapeHtml(mainCom)).append(" is inquiring about Project ")
		.append(escapeHtml(projectName)).append("(<font style='background-color:yellow'>Addendum</font>) by using E-tender. You are invited to tender for the contract. </p>")
		.append("<p style='margin-top: 30px;padding-left: 25px;padding-right:25px;'>Please check on time and submit quotations by visiting：<br> ")
		.append(" <a  style='font-weight: bold;' href='"+escapeHtml(returnTo)+"' target='_blank'>").append(escapeHtml(returnTo)).append("</a>")
		.append("</p>");
		
		content.append("<br><p style='padding-left: 25px;padding-right:25px;'>").append("Here is your login account info: <br>")
				.append("<span style='font-weight: bold;margin-top: 30px;padding-right:25px;'>Username:</span> <a style='text-decoration: underline;font-weight: bold;'>"+ escapeHtml(subEmail) + "</a><br>")
				.append("<span style='font-weight: bold;margin-top: 30px;padding-right:25px;'>Password:</span> <a style='text-decoration: none;font-weight: bold;'>The password you modified on 1st time login </a><br>")
				.append("<br><span style='margin-top: 60px;font-weight: bold;'>Please click the link below in case you forget the password:<a  href='https://account.vendor.example/forgetInit' target='_blank'> Modify password </a>")
				.append("</span></p>");
		content.append("<p style='margin-top: 30px;padding-left: 25px;padding-right:25px;'>Thank you for using E-tender and we wish you the best of luck in your quotation.</p>")
		   .append("<p style='padding-left: 25px;padding-right:25px;'>Sincerely,<br>").append("Example Corp E-tender</p><br>");
		
		EmailMessage msg = new EmailMessage();
		msg.setAppKey(Constants.SERVICE_KEY);
		msg.setSubject(subject);// email subject
		msg.setTo(new String[]{ subEmail });
		msg.setTemplateId("etender_quoted_email");
		Map<String, Object> params = new HashMap<>();
		params.put("emailContent", content.toString());
		msg.setParams(params);
		msg.setSentDate(new Date());
		msg.setFrom(etenderMailConfigration.getFromEmail());
		boolean ret = Constants.client.sendEmail(msg, true);
		logger.info(mainName +" send email to " + subEmail + " finish.");
		return ret;
			
	}

	/* 转义写入邮件HTML的文本 */
	private String escapeHtml(String value) {
		// String.valueOf turns null into the text "null", so null values appear in the mail
		// instead of throwing.
		return HtmlUtils.htmlEscape(String.valueOf(value));
	}
	
	
	/*生成附件*/
	public void createFile(Integer newProjectId, Integer oldProjectId) throws Exception{
		logger.info("生成附件.......start");
		List<Integer> subProjectIDs = this.subprojectMapper.getPrevAllSubProject(oldProjectId);
		subProjectIDs.stream().forEach(pSid -> {
			List<String> subConLists = this.supplierSubprojectMapper.getAllSubConFroSubPro(pSid);
			subConLists.stream().forEach(pSubCon -> {
				String newSubId = this.subprojectMapper.getNewSubProject(pSid);
				// Old subprojects with no mapped new subproject get no files.
				if (null != newSubId) {
					try {
						JSONObject quoteJo = s3Signer.getRecord(pSubCon, oldProjectId, pSid.toString(),  "quote");
						s3Signer.save2File(pSubCon, newProjectId, newSubId, quoteJo, "quote");
						
						JSONObject evalJo = s3Signer.getRecord(pSubCon, oldProjectId, pSid.toString(), "evaluation");
						s3Signer.save2File(pSubCon,  newProjectId, newSubId, evalJo, "evaluation");
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});
		});
		logger.info("生成附件.......end");
	}

	@Override
	public Project loadQueryProjectByProjectGUIDAndGUID(String projectGUID, String guid) {
		AtomicReference<Project> pro = new AtomicReference<>(null);
		List<Project> projects = this.projectDao.findByProjectGuid(projectGUID);
		if(projects != null){
			projects.forEach(project -> {
				if(Objects.equal(project.getGuid(), guid)){
					pro.set(project);
				}
			});
		}
		return pro.get();
	}

}
