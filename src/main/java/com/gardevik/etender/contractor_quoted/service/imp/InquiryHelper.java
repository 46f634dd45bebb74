/*
 * Builds and sends the email traffic for subcontractor inquiries, and turns stored inquiry records
 * into data for display. Each Inquiry holds a JSON "meta" array with one entry per sub-project;
 * the lookup and merge helpers read that array, and feedContact adds supplier contact details and
 * response times to it. For an invitation, notify and getNoticeEmail turn the invitee list into
 * NoticeEmail records and write sub-project and supplier rows. sendNoticeEmail then creates or
 * looks up each recipient's account and calls sendEmailInit, which fills the HTML template and
 * sends it over SMTP. The static sub-project service is set only by the constructor, so the static
 * helpers that use it depend on this bean having been built first.
 */
package com.gardevik.etender.contractor_quoted.service.imp;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.gardevik.etender.common.storage.FileSystemStorageService;
import com.gardevik.etender.common.util.DES;
import com.gardevik.etender.common.util.DateUtil;
import com.gardevik.etender.config.EtenderMailConfigration;
import com.gardevik.etender.config.InquiryConfigration;
import com.gardevik.etender.consultants_quoted.util.InviteHelper;
import com.gardevik.etender.contractor_quoted.service.i.SubProjectService;
import com.gardevik.etender.dao.InquiryMapper;
import com.gardevik.etender.dao.Project_QueryMapper;
import com.gardevik.etender.dao.SupplierMapper;
import com.gardevik.etender.domain.Inquiry;
import com.gardevik.etender.domain.Invitation;
import com.gardevik.etender.domain.Project_Query;
import com.gardevik.etender.domain.Subproject;
import com.gardevik.etender.domain.Supplier;
import com.gardevik.etender.domain.Supplier_Subproject;
import com.gardevik.etender.domain.User;
import com.gardevik.etender.dto.InviteUserDomain;
import com.gardevik.etender.dto.InvitedUser;
import com.gardevik.etender.dto.NoticeEmail;
import com.gardevik.etender.system.service.CloudAuthService;
import com.gardevik.etender.system.service.UserService;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;

import javax.activation.DataHandler;
import javax.activation.FileDataSource;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.internet.MimeUtility;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.scheduling.annotation.Async;
import org.springframework.stereotype.Component;

@Component
public class InquiryHelper  {
    /**
     * Public and held per instance; the instance findInquiryBySID overload and sendEmailInit use
     * it to match a supplier id list against an email address.
     */
    public SupplierMapper supplierMapper;
	public OthersForEvaluationService othersForEvaluationService;
	private CloudAuthService cloudAuthService;
	static Logger logger = LoggerFactory.getLogger(InquiryHelper.class);
	private EtenderMailConfigration etednerMailConfigration;
	private InquiryConfigration inquiryConfigration;
	private UserService userService;
	private FileSystemStorageService fileSystemStorageService;
	private InquiryMapper inquiryMapper;
	private Project_QueryMapper projectQueryMapper;
	/**
	 * Static so that the static sendNotifyAddEmail can reach it. It is assigned in the
	 * constructor, so it stays null until Spring creates this component.
	 */
	private static SubProjectService subProjectService;

	/**
	 * Spring constructor injection. Unlike the other dependencies, the sub-project service goes
	 * into a static field, so every instance shares the one most recently set.
	 */
	public InquiryHelper(EtenderMailConfigration etednerMailConfigration, InquiryConfigration inquiryConfigration, UserService userService, SupplierMapper supplierMapper,
						 OthersForEvaluationService othersForEvaluationService, CloudAuthService cloudAuthService, FileSystemStorageService fileSystemStorageService, InquiryMapper inquiryMapper, Project_QueryMapper projectQueryMapper, SubProjectService subProjectService) {
		this.etednerMailConfigration = etednerMailConfigration;
		this.inquiryConfigration = inquiryConfigration;
		this.userService = userService;
		this.supplierMapper = supplierMapper;
		this.othersForEvaluationService = othersForEvaluationService;
		this.cloudAuthService = cloudAuthService;
		this.fileSystemStorageService = fileSystemStorageService;
		this.inquiryMapper = inquiryMapper;
		this.projectQueryMapper = projectQueryMapper;
		InquiryHelper.subProjectService = subProjectService;
	}

	/**
	 * Copies every element of arr1 and then every element of arr2 into a new array and keeps
	 * duplicates. For example, [a,b] and [b,c] give [a,b,b,c]. Neither input is changed.
	 */
	public static JSONArray concatArray(JSONArray arr1, JSONArray arr2) {
		JSONArray result = new JSONArray();
		for (int i = 0; i < arr1.size(); i++) {
			result.add(arr1.get(i));
		}
		for (int i = 0; i < arr2.size(); i++) {
			result.add(arr2.get(i));
		}
		return result;
	}
	/**
	 * Scans each inquiry's meta array in list order and returns the first inquiry that has an
	 * entry whose subProjectID string equals the argument. Returns null, after an error log, when
	 * none matches. An entry with no subProjectID key makes sid null and throws at the equals
	 * call.
	 */
	public static Inquiry findInquiryBySID(List<Inquiry> iL, String subProjectID) {
		for (Inquiry i : iL) {
			String meta = i.getMeta();
			JSONArray ja = JSON.parseArray(meta);
			for (int j = 0; j < ja.size(); j++) {
				JSONObject jo = ja.getJSONObject(j);
				String sid = jo.getString("subProjectID");
				if (sid.equals(subProjectID)) {
					logger.info("meta of findInquiryBySID={}:{}", subProjectID, meta);
					return i;
				}
			}
		}
		logger.error("No inquiry history found for subProjectID={}", subProjectID);
		return null;
	}
	/**
	 * Like the static overload, but an entry matches only when a supplier with the given email is
	 * among that entry's subcontractor ids and that supplier's id also appears in the raw
	 * subcontractList text. This makes one mapper query per meta entry until a match is found.
	 */
	public  Inquiry findInquiryBySID(List<Inquiry> iL, String subProjectID,String subConEmail) {
		for (Inquiry i : iL) {
			String meta = i.getMeta();
			JSONArray ja = JSON.parseArray(meta);
			for (int j = 0; j < ja.size(); j++) {
				JSONObject jo = ja.getJSONObject(j);
				String sid = jo.getString("subProjectID");
				String subcons=jo.getString("subcontractList");
				// Turns the JSON text of the id list into plain strings by removing quotes and
				// brackets and then splitting on commas. For example, ["12","7"] gives the list 12
				// and 7.
				List<String> supplierList= new ArrayList<String>(
						Arrays.asList(subcons.replaceAll("\"","").replace("[","").replace("]","").split(",")));
				Supplier supplier=supplierMapper.selectBySupplierIdAndEmail(supplierList,subConEmail);
				// The id test is a substring search on the raw list text. With a supplier id of 1,
				// a list holding only "12" also passes this test.
				if (null!= supplier&&sid.equals(subProjectID)&&subcons.indexOf(supplier.getSupplierid().toString())!=-1) {
					logger.debug("meta of findInquiryBySID={}:{}", subProjectID, meta);
					return i;
				}

			}
		}
		logger.error("No inquiry history found for subProjectID={}", subProjectID);
		return null;
	}
	/**
	 * Merges the two arrays in order and skips any element already in the result, using the
	 * element's equals. For example, [a,b,a] and [b,c] give [a,b,c]. The contains call walks the
	 * result, so the cost grows with the square of the size.
	 */
	public static JSONArray concatArrayNoDup(JSONArray arr1, JSONArray arr2) {
		JSONArray result = new JSONArray();
		for (int i = 0; i < arr1.size(); i++) {
			Object o=arr1.get(i);
			if (!result.contains(o))
				result.add(o);
		}
		for (int i = 0; i < arr2.size(); i++) {
			Object o=arr2.get(i);
			if (!result.contains(o))
			result.add(arr2.get(i));
		}
		return result;
	}

	public static Inquiry combine(List<Subproject> subProjects, List<Inquiry> iL) {

		return null;
	}
	/**
	 * Collects the sub-project's attachments from every inquiry, in list order, through
	 * concatArrayNoDup, so an attachment listed in several inquiries appears once.
	 */
	public static JSONArray combineAttachments(int sid, List<Inquiry> iL) {
		JSONArray result = new JSONArray();
		for (Inquiry i : iL) {
			JSONArray j = i.retAttachments(sid);
			result = concatArrayNoDup(result, j);
		}
		return result;
	}
	/**
	 * Returns the attachment array of the first inquiry in the list only. An empty list returns an
	 * empty array.
	 */
	public static JSONArray retrieveAttachments(int sid, List<Inquiry> iL) {
		JSONArray result = new JSONArray();
		for (Inquiry i : iL) {
			return i.retAttachments(sid);
		}
		return result;
	}
	/**
	 * Returns 1 when any inquiry has status 1 and contains the sub-project, otherwise 0. It
	 * returns an int flag rather than a boolean.
	 */
	public static int ifSPSended(String sid, List<Inquiry> iL) {
		for (Inquiry i : iL) {
			if (i.getStatus()==1&&i.hasSubProject(sid)){
				return 1;
			}
		}
		return 0;
	}
	/**
	 * Like combineAttachments, but keeps duplicates and returns the attachments as a String array
	 * in the same order. An empty list gives a zero-length array.
	 */
	public static String[] combineAttas(int sid, List<Inquiry> iL) {
		JSONArray result = new JSONArray();
		for (Inquiry i : iL) {
			JSONArray j = i.retAttachments(sid);
			result = concatArray(result, j);
		}
		String[] sz=new String[result.size()];
		for (int k = 0; k < result.size(); k++) {
			sz[k] = result.getString(k);
		}
		return sz;
	}
	/**
	 * Compares each sub-project's id as a string with sid and returns the first match. Returns
	 * null, after an error log, when none matches.
	 */
	public static Subproject findSubProject(List<Subproject> subProjects, String sid) {
		for (Subproject sp : subProjects) {

			if (sp.getSubprojectid().toString().equals(sid))
				return sp;
		}
		logger.error("No subprojct was found for sid={}", sid);
		return null;
	}
	/**
	 * Adds display data to each meta entry of one inquiry and returns the changed array. The
	 * subcontractor id list becomes objects holding supplier contact fields, status 1, and, when a
	 * supplier_subproject row exists for that send time, the received, first-save and submit
	 * times. The entry also gets the sub-project end time, hisRecord, the send time as text and as
	 * epoch milliseconds, and seq.
	 */
	public JSONArray feedContact(String meta,int proID,InquiryService ps,Date sendTime, int hisRecord, int seq) {
		HashMap<String, Object> selCondition = new HashMap<String, Object>();
		selCondition.put("queryProjectID", proID);
		List<Subproject> subProjects = ps.subprojectMapper.loadQuoteSubProject(selCondition);
		JSONArray ja = JSON.parseArray(meta);
		for (int j = 0; j < ja.size(); j++) {
			JSONObject jo = ja.getJSONObject(j);
			String sid = jo.getString("subProjectID");
			String newSubId = "";
			// The project type is read again for every entry. For type 2 with a non-zero
			// hisRecord, only the sub-projects listed by getAllAddSid are kept.
			int type = projectQueryMapper.getProjectType(proID);
			if( type == 2 && 0 != hisRecord ){
				newSubId = projectQueryMapper.getAllAddSid(proID);
				// getAllAddSid's result is split on runs of non-digits, so a text such as "[3, 8]"
				// yields the tokens 3 and 8, plus an empty leading token, and sid must equal one
				// of them.
				if(!Arrays.asList(newSubId.split("\\D+")).contains(sid)){
					// Removes the entry while looping; j is stepped back so that the entry moved
					// into this index is not skipped.
					ja.remove(ja.get(j));
					j--;
					continue;
				}
			}
			// A sub-project missing from the quote list takes its name from getNewSubName instead;
			// sid must then be numeric or parseInt throws.
			Subproject sp = findSubProject(subProjects, sid);
			if (sp != null)
				jo.put("subContract", sp.getName());
			else {
				logger.error("no subproject found for sid={} of pid={}", sid, proID);
				jo.put("subContract", projectQueryMapper.getNewSubName(proID, Integer.parseInt(sid)));
			}
			// Suppliers that cannot be found are logged and left out, so the new list can be
			// shorter than the id list.
			JSONArray jaSub = jo.getJSONArray("subcontractList");
			JSONArray newSub = new JSONArray();
			for (int i = 0; i < jaSub.size(); i++) {
				JSONObject joSub = new JSONObject();
				String subConID = jaSub.getString(i);
				Supplier s = ps.supplierMapper.selectByPrimaryKey(Integer.valueOf(subConID));
				if (s == null)
					logger.error("no Supplier found with subConID={}", subConID);
				else {
					joSub.put("name", s.getName());
					joSub.put("email", s.getEmail());
					joSub.put("contacts", s.getContacts());
					joSub.put("id", subConID);
					joSub.put("tel", s.getTelephone());
					if(s.getHp()==null){
						joSub.put("hp","");
					}else {
						joSub.put("hp", s.getHp());
					}


					joSub.put("status", 1);
					// Response times are looked up by sub-project, supplier email and the
					// formatted send time. Only the first matching row is used.
					HashMap<String, Object> selectCondition = new HashMap<String, Object>();
					selectCondition.put("subProjectID", sid);
					selectCondition.put("email", s.getEmail());
					selectCondition.put("createTime", DateUtil.formatDate(sendTime));
					List<Supplier_Subproject> supplier_Subprojects = ps.supplier_SubprojectMapper.loadSupplierSubProject(selectCondition);
					if (supplier_Subprojects.size() > 0) {
						Supplier_Subproject supplier_Subproject = supplier_Subprojects.get(0);
						joSub.put("startTime", supplier_Subproject.getReceivedtime());
						joSub.put("editTime", supplier_Subproject.getFirstsavetime());
						joSub.put("submitTime", supplier_Subproject.getSubmittime());
						logger.debug("joSub={}", joSub.toJSONString());
					}
					newSub.add(joSub);
				}
			}
			// Fetches the sub-project by primary key for its end time. A missing row or a null end
			// time throws here and ends the whole call.
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			jo.put("endTime", sdf.format(ps.subprojectMapper.selectByPrimaryKey(Integer.parseInt(sid)).getEndtime()));
			jo.put("subcontractList", newSub);
			jo.put("hisRecord", hisRecord);
			jo.put("sendTime", DateUtil.formatDate(sendTime));
			jo.put("sendTimeNum", sendTime.getTime());
			jo.put("seq",seq);
		}

		return ja;
	}
	/**
	 * Convenience overload that takes the meta, send time, hisRecord and seq from the inquiry
	 * itself.
	 */
	public JSONArray feedContact(Inquiry i,int proID,InquiryService bs) {
		return feedContact(i.getMeta(), proID, bs, i.getSendtime(),i.getHisRecord(),i.getSeq());
	}

    /**
     * 编辑sub project 结束时间时发送邮件
     */
	public static void sendNotifyAddEmail(List<NoticeEmail> nes) {
        // The list of emails is filled but not read afterwards.
        List<String> inquireEmails = new ArrayList<>();
	    String endDate = "";
	    // Groups the notices by sub-project id, so that each sub-project gets one end-time update
	    // carrying all its subcontractor emails.
	    Map<Integer, SendNotifyEmail> sendSubs = new HashMap<Integer, SendNotifyEmail>();
	    for (NoticeEmail ne : nes) {
            inquireEmails.add(ne.getEmail());
            // endDate holds the current notice's end time. A sub-project's group keeps the end
            // time of its first notice, because later notices for it only add an email.
            endDate = ne.getEndTime();
            if (sendSubs.containsKey(ne.getSubProjectID())) {
                sendSubs.get(ne.getSubProjectID()).getSubCons().add(ne.getEmail());
            } else {
                SendNotifyEmail notifyEmail = new SendNotifyEmail();
                notifyEmail.setEndDate(endDate);
                notifyEmail.setSubProjectId(ne.getSubProjectID());
                notifyEmail.getSubCons().add(ne.getEmail());
                sendSubs.put(ne.getSubProjectID(), notifyEmail);
            }
        }

        // Passes the group's end date, the sub-project id as a string, an empty string and the
        // grouped emails to the service. This throws if the constructor has not set
        // subProjectService yet.
        Set<Integer> subProjects = sendSubs.keySet();
	    for (Integer subProjectId : subProjects) {
            SendNotifyEmail notifyEmail = sendSubs.get(subProjectId);
            subProjectService.updateEndTime(notifyEmail.getEndDate(), subProjectId + "", "", notifyEmail.getSubCons());
        }
    }

	/**
	 * Runs an invitation in order: it builds the notice list, then updates sub-project end times
	 * through the service, then for each invitee and each of its subcontractors writes the
	 * sub-project's timezone, end time and type, inserts a supplier_subproject row and updates the
	 * project's inquiry type. The notice list is returned so that the caller can send the emails.
	 */
	public static List<NoticeEmail> notify(Inquiry i, String inviteeSz, User user, int projectID, String returnTo,InquiryService ps) {
		Invitation[] is=InviteHelper.transform(inviteeSz);
		user.setIs(is);
		// getNoticeEmail parses inviteeSz again and sets the same invitations on the user.
		List<NoticeEmail> nes = getNoticeEmail(i,inviteeSz,user,projectID,returnTo,ps);

		// Sends the end-time updates before any sub-project or supplier row is written below.
		sendNotifyAddEmail(nes);
		// Each break leaves only the subcontractor loop of the current invitee, and the next
		// invitee is still processed. Rows already written are not rolled back here.
		for (Invitation invitee : is) {
			Object[] sub_cons = i.retSubcons(Integer.parseInt(invitee.getSubProjectID())).toArray();
			for (int j = 0; j < sub_cons.length; j++) {
				String subConId = sub_cons[j].toString();
				Integer subPid = Integer.parseInt(invitee.getSubProjectID());
				Subproject subproject=new Subproject();
				// The same sub-project update is repeated for each subcontractor of the invitee.
				// The due time read from the inquiry for this sub-project becomes the new end
				// time.
				subproject.setSubprojectid(subPid);
				// update timezone and endtime
				subproject.setTimezone(i.getTimezone());
				subproject.setEndtime(DateUtil.parseDate(i.retDueTime(subPid)));
				subproject.setType(i.getInquiryType());
				int ret=ps.subprojectMapper.updateByPrimaryKeySelective(subproject);
				// An update count of 0 (no row changed) or 1 is accepted. Any other count stops
				// this invitee.
				if (ret != 1&&ret!=0) {
					//subproject update end time error
					logger.error("subprojectMapper.updateByPrimaryKeySelective failed for subPID={} subConId={}",invitee.getSubProjectID(),subConId);
					break;
				}
				// Suppliers with no email are skipped: they get no supplier_subproject row and no
				// addendum.
				Supplier s = ps.supplierMapper.selectByPrimaryKey(Integer.valueOf(subConId));
				// if no subcon email found, no user inited
				if (s.getEmail() != null && !s.getEmail().isEmpty()) {
					Supplier_Subproject supplier_Subproject = Supplier_Subproject.createInstance(Integer.parseInt(invitee.getSubProjectID()), s.getName(),
							s.getEmail(), s.getTelephone(), s.getTrade(), s.getLevel(), s.getAddress(), s.getContacts(),user.getUserid(),i.getSendtime());
					// The addendum is set up before the supplier row is inserted, and it is called
					// once for each subcontractor with an email.
					ps.initSubprojectAddendum(user.getUserid(),projectID,subPid);
					int result = ps.supplier_SubprojectMapper.insertSelective(supplier_Subproject);
					if (result != 1) {
						logger.error("supplier_SubprojectMapper.insertSelective failed for subPID={} subConId={}",invitee.getSubProjectID(),subConId);
						break;
					}
					logger.info("supplier_SubprojectMapper.insertSelective successs for subPID={} subConId={}",invitee.getSubProjectID(),subConId);
					Project_Query projectObject = new Project_Query();
					projectObject.setInquiryType(i.getInquiryType());
					projectObject.setQueryprojectid(projectID);
					// The project's inquiry type is written again for every subcontractor
					// inserted, always with the same value.
					ret = ps.project_QueryMapper.updateInquiryType(projectObject);
					if(ret != 1 && ret != 0){
						logger.error("project_QueryMapper.updateInquiryType failed for subPID={} subConId={}",invitee.getSubProjectID(),subConId);
						break;
					}
				}
			}
		}

		return nes;
	}

	/**
	 * 组装数据
	 */
	public static List<NoticeEmail> getNoticeEmail(Inquiry i, String inviteeSz, User user, int projectID, String returnTo,InquiryService ps) {
		// Builds one NoticeEmail for each subcontractor of each invitee and writes nothing to the
		// database. The invitations parsed here are also stored on the user, which the
		// InviteHelper.find call below reads.
		Invitation[] is=InviteHelper.transform(inviteeSz);
		user.setIs(is);
		List<NoticeEmail> nes = new ArrayList<>();
		for (Invitation invitee : is) {
			Object[] sub_cons = i.retSubcons(Integer.parseInt(invitee.getSubProjectID())).toArray();
			for (int j = 0; j < sub_cons.length; j++) {
				String subConId = sub_cons[j].toString();
				Supplier s = ps.supplierMapper.selectByPrimaryKey(Integer.valueOf(subConId));

				NoticeEmail ne = new NoticeEmail();
				Integer subPid = Integer.parseInt(invitee.getSubProjectID());
				SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				// The due time stored in the inquiry for this sub-project is parsed and then
				// reformatted to yyyy-MM-dd HH:mm:ss. The start time is the time of this call.
				ne.setEndTime(df.format(DateUtil.parseDate(i.retDueTime(subPid))));
				ne.setStartTime(df.format(new Date()));
				ne.setSubProjectID(Integer.parseInt(invitee.getSubProjectID()));
				ne.setUser(user);
				// The project row is read again for every notice. When it is missing, subContract
				// stays unset on the notice.
				Project_Query pq=ps.project_QueryMapper.selectByPrimaryKey(projectID);
				if(pq==null)
					logger.error("No project found with projectID={}",projectID);
				else{
					ne.setSubContract(pq.getName());
				}
				ne.setEmail(s.getEmail());
				ne.setProjectId(projectID);
				// Searches the invitations just set on the user for this sub-project to take its
				// offer, description and checklist ids.
				Invitation t=InviteHelper.find(user.getIs(),Integer.parseInt(invitee.getSubProjectID()));
				if(t!=null){
					ne.setOffer(t.getOffer());
					ne.setDesc(t.getDescribe());
					String checklist_ids=t.getChecklist_ids();
					if(null!=checklist_ids){
						// Maps each checklist id from 0 to 3 to its configured enclosure text and
						// joins the results, each followed by a comma. For example, "0,2" gives
						// the texts for 0 and 2, each with a comma after it.
						String[] ids = checklist_ids.split(",");
						StringBuffer buf= new StringBuffer();
						for(String idz :ids){
							if(idz!=null&&!idz.isEmpty()){
								String value = "";
								// Any other id leaves value as the empty string, which is not
								// null, so it still adds a lone comma.
								switch (idz){
									case "0":
										value=ps.inquiryConfigration.invite_enclosure_0;
										break;
									case "1":
										value=ps.inquiryConfigration.invite_enclosure_1;
										break;
									case "2":
										value=ps.inquiryConfigration.invite_enclosure_2;
										break;
									case "3":
										value=ps.inquiryConfigration.invite_enclosure_3;
										break;
								}
								// Skips only a configured enclosure text that is null.
								if(null!=value){
									buf.append(value);
									buf.append(",");
								}
							}
						}
						ne.setCheckIDs( buf.toString() );
					}
				}
				// The greeting name is the supplier's contact person, or the supplier name when
				// the contact is null or empty.
				if(s.getContacts() != null && !s.getContacts().isEmpty()){
					ne.setName(s.getContacts());
				}else{
					ne.setName(s.getName());
				}
				ne.setReturnTo(returnTo);
				nes.add(ne);
			}
		}

		return nes;
	}

	@Async
	public void sendEmailInit(int projectId, User user, String toEmail, String onePart, String twoPart, String options, String  subContract, String returnTo, int type, String startTime, String endTime, String password) {
		try {
			String templateFile = "invitation.html";
			String temporaryFile = "";
			// Loads invitation.html from the storage's config location as text with one newline
			// after each line.
			String filContent = inputStream(templateFile);
			Supplier supplier = new Supplier();
			// Finds the supplier among the subcontractors of this project's inquiry by matching
			// the email. When no entry matches, the empty Supplier created above is used, so its
			// fields are blank in the template and body.
			Inquiry i = inquiryMapper.findInquiryByPID(projectId);
			// 子项信息
			JSONArray ja = JSON.parseArray(i.getMeta());
			for (int j = 0; j < ja.size(); j++) {
				JSONObject jo = ja.getJSONObject(j);
				String subcons=jo.getString("subcontractList");
				List<String> supplierList= new ArrayList<>(
						Arrays.asList(subcons.replaceAll("\"","").replace("[","").replace("]","").split(",")));
				Supplier found = supplierMapper.selectBySupplierIdAndEmail(supplierList, toEmail);
				if (found != null) {
					supplier = found;
					break;
				}
			}
			// Fills the template placeholders, then builds the greeting body that matches the
			// account type: 1 normal, 2 existing cloud account, 3 new account with password.
			filContent = getFinalContent(filContent, user, supplier, onePart, twoPart, options, subContract, returnTo, startTime, endTime);
			String body = getContent(type, user, subContract, supplier, returnTo, password);
			// getHead opens a body element, so a closing tag is added here. An empty temporary
			// file path is passed, so there is no attachment.
			sendEmailInvitationNew(supplier, temporaryFile, body, user.getCompany(), filContent + "</body>");
		} catch (Exception e) {
			logger.debug(user.getUserid() + "-----" + toEmail);
			e.printStackTrace();
		}

	}
	/**
	 * Sends a single HTML part made of the body, a line break and the filled template to the
	 * supplier's email. Failures in connecting or sending are logged at debug level and not
	 * rethrown, but an invalid address or setup error before the try block is thrown to the
	 * caller.
	 */
	public void sendEmailInvitationNew(Supplier supplier,String filePath,String body,String company,String filContent) throws Exception {

		// These settings are written into the JVM-wide system properties.
		// Session.getDefaultInstance returns the one shared default session, which is created from
		// the properties given on the first call.
		Properties props = System.getProperties();
		props.put("mail.transport.protocol", etednerMailConfigration.mail_protocol);
		props.put("mail.smtp.port", etednerMailConfigration.mail_port);
		props.setProperty("mail.smtp.starttls.enable", "true");
		props.setProperty("mail.smtp.auth", "true");
		Session session = Session.getDefaultInstance(props);
		MimeMessage msg = new MimeMessage(session);
		msg.setFrom(new InternetAddress(etednerMailConfigration.mail_from, etednerMailConfigration.mail_name));
		msg.setRecipient(Message.RecipientType.TO, new InternetAddress(supplier.getEmail()));
		msg.setSubject("Inquiry from Company " + company);
		MimeMultipart msgMultipart = new MimeMultipart();
		MimeBodyPart html = new MimeBodyPart();
		// The message is multipart with one text/html part in UTF-8.
		html.setContent(body + "<br>" + filContent, "text/html; charset=utf-8");
		msgMultipart.addBodyPart(html);
		msg.setContent(msgMultipart);
		Transport transport = session.getTransport();
		try {
			logger.debug("Sending...");
			transport.connect(etednerMailConfigration.mail_host, etednerMailConfigration.smtp_username, etednerMailConfigration.smtp_password);
			transport.sendMessage(msg, msg.getAllRecipients());
			logger.debug("Email sent!");
		} catch (Exception ex) {
			logger.debug("The email was not sent.");
			logger.debug("Error message: " + ex.getMessage());
		} finally {
			transport.close();
			File file = new File(filePath);
			if (file.exists() && file.isFile()) {
				file.delete();
			}
		}
	}

	/**
	 * Sends one notification containing the confirmation link in body to every address in mails.
	 * Each step from getting the transport to sending is inside the try block, so any failure,
	 * including a bad address, is only logged.
	 */
	public void sendEmail2Boss(JSONArray mails, String body, String userName, String projectName){
		Properties props = System.getProperties();
		props.put("mail.transport.protocol", etednerMailConfigration.mail_protocol);
		props.put("mail.smtp.port", etednerMailConfigration.mail_port);
		props.setProperty("mail.smtp.starttls.enable", "true");
		props.setProperty("mail.smtp.auth", "true");
		Session session = Session.getDefaultInstance(props);
		Transport transport = null;
		MimeMessage msg = new MimeMessage(session);
		try {
			transport = session.getTransport();
			msg.setFrom(new InternetAddress(etednerMailConfigration.mail_from, etednerMailConfigration.mail_name));
			// All addresses go in the To field of a single message. One unparsable address stops
			// the send for all of them.
			for (int i = 0; i < mails.size(); i++) {
				msg.addRecipient(Message.RecipientType.TO, new InternetAddress(mails.getString(i)));
			}
			msg.setSubject("Notification: Your QS is inquiring");
			MimeMultipart msgMultipart = new MimeMultipart();
			MimeBodyPart html = new MimeBodyPart();
			StringBuffer content = new StringBuffer();
			content.append("<p style='padding-left: 25px;padding-right:25px;'>").append("Your QS " + userName + " is inquiring the following subcons about Project " + projectName + ".</p>")
					.append("<p style='margin-top: 30px;padding-left: 25px;padding-right:25px;'>Please click the following link to confirm it：<br> ")
					.append(" <a href='" + body + "' target='_blank'>").append(body).append("</a>").append("</p>")
					.append("<p style='margin-top: 30px;padding-left: 25px;padding-right:25px;'>If the link is invalid, please copy and paste the above link into the address bar of your browser. </p>")
					.append("<p style='margin-top: 30px;padding-left: 25px;padding-right:25px;'>Wish you the best of luck in all of your future endeavors! </p>")
					.append("<p style='padding-left: 25px;padding-right:25px;'>Sincerely,</p>")
					.append("<p style='margin-top: 30px;padding-left: 25px;padding-right:25px;'>Sample E-tender</p><br><br>");
			// getHead supplies the opening body tag and styles, and the closing tag is added here.
			html.setContent(getHead() + content.toString() + "</body>", "text/html; charset=utf-8");
			msgMultipart.addBodyPart(html);
			msg.setContent(msgMultipart);

			logger.info("Sending...");
			transport.connect(etednerMailConfigration.mail_host, etednerMailConfigration.smtp_username, etednerMailConfigration.smtp_password);
			transport.sendMessage(msg, msg.getAllRecipients());
			logger.info("Email sent!");
		} catch (Exception ex) {
			logger.error("The email was not sent:{}", ex.getMessage());
		} finally {
			// The transport is still null when getTransport itself failed, so it is closed only
			// when it was obtained.
			if(transport != null){
				try {
					transport.close();
				} catch (MessagingException e) {
					e.printStackTrace();
				}
			}
		}
	}
	/**
	 * Reads a named file from the storage service's config location line by line using the
	 * platform default charset. Each line is followed by a newline, so the result ends with one
	 * even when the file does not.
	 */
	public  String inputStream(String fileName) throws Exception{
		InputStream is =fileSystemStorageService.loadIndexFile(fileName,"config").getInputStream();
		BufferedReader br = new BufferedReader(new InputStreamReader(is));
		StringBuffer sb = new StringBuffer();
		String str = "";
		// readLine strips the line endings, so a CRLF file comes back with LF endings only.
		while((str=br.readLine())!= null){
			sb.append(str+"\n");
		}
		br.close();
		return sb.toString();
	}
	//云账户已有公司的邀请内容
	public static String contentForCloud(User user,String subContract,String email,String name,String returnTo){
		// Builds the body for a recipient who already has a cloud account. It shows the email as
		// the username and no password, and links to a page for resetting a forgotten password.
		StringBuffer content = new StringBuffer();
		content.append("<p style='font-weight: bold;margin-top: 30px;padding-left: 25px;padding-right:25px;'>Dear Mr./Ms. "+name).append(",</p><br>");
		content.append("<p style='padding-left: 25px;padding-right:25px;'>").append("Mr./Ms. ").append(user.getName()).append(" from Company ").append(user.getCompany()).append( "  is inviting you to extend your quote for Project  ").append(subContract).append(" by using E-tender.  </p>")
				.append("<p style='margin-top: 30px;padding-left: 25px;padding-right:25px;'>Please login and submit your quotation on time by clicking the following link: <br> ")
				.append(" <a style='font-weight: bold;' href='"+returnTo+"' target='_blank'>").append(returnTo).append("</a>").append("</p><br>");
		content.append("<p style='padding-left: 25px;padding-right:25px;'>")
				.append("Here is your login account info: <br>")
				.append("<span style='font-weight: bold;margin-top: 30px;padding-right:25px;'>Username:</span> <a style='text-decoration: underline;font-weight: bold;'>"+email+"</a><br>")
				.append("<span style='font-weight: bold;margin-top: 30px;padding-right:25px;'>Password:</span> <a style='text-decoration: none;font-weight: bold;'>The password you modified on 1st time login </a><br>")
				.append("<br><span style='margin-top: 60px;font-weight: bold;'>Please click the link below in case you forget the password:" +
						"<a  href='https://account.example/forgetInit' target='_blank'> Modify password </a>").append("</span></p>");
		content.append("<p style='margin-top: 30px;padding-left: 25px;padding-right:25px;'>Thank you for using E-tender and we wish you the best of luck in your quotation.</p>").append("<p style='padding-left: 25px;padding-right:25px;'>Sincerely,<br>").append("Sample E-tender</p><br>");
		return content.toString();
	}
	//一体化账户创建公司和新公司的邀请内容
	public static String contentForDefault(User user,String subContract,String email,String name,String returnTo,String password){
		// Builds the body for a newly created account. The plain generated password is written
		// into the email next to the username.
		StringBuffer content = new StringBuffer();
		content.append("<p style='font-weight: bold;margin-top: 30px;padding-left: 25px;padding-right:25px;'>Dear Mr./Ms. "+name);
		content.append(",</p><br>");
		content.append("<p style='padding-left: 25px;padding-right:25px;'>").append("Mr./Ms. ").append(user.getName()).append(" from Company ").append(user.getCompany()).append( " is inviting you to extend your quote for Project  ").append(subContract).append(" by using E-tender. ").append("</p>");
		content.append("<p style='margin-top: 30px;padding-left: 25px;padding-right:25px;'>Please login and submit your quotation on time by clicking the following link:<br> ")
				.append(" <a style='font-weight: bold;' href='"+returnTo+"' target='_blank'>").append(returnTo).append("</a>").append("</p>");
		content.append("<p style='margin-top: 30px;padding-left: 25px;padding-right:25px;'>")
				.append("We have created and registered an account for you. Here is your login account info: <br>")
				.append("<span style='font-weight: bold;margin-top: 30px;padding-right:25px;'>Username:</span> <a style='text-decoration: underline;font-weight: bold;'>"+email+"</a><br>")
				.append("<span style='font-weight: bold;margin-top: 30px;padding-right:25px;'>Password:</span> <a style='text-decoration: none;font-weight: bold;'>"+password+" </a><br>").append("</p>");
		content.append("<p style='margin-top: 30px;padding-left: 25px;padding-right:25px;'>Thank you for using E-tender and we wish you the best of luck in your quotation.</p>").append("<p style='padding-left: 25px;padding-right:25px;'>Sincerely,<br>").append("Sample E-tender</p><br>");
		return content.toString();
	}
	/**
	 * Picks the body builder by account type, each led by getHead: 1 normal invite, 2 existing
	 * cloud account, 3 new account. Any other type returns an empty string without a header.
	 */
	public static String getContent(int type,User user,String subContract,Supplier supplier,String returnTo,String password){
		switch (type){
			case 1:
				return getHead()+contentForNormal(user, subContract, supplier.getEmail(), supplier.getName(),returnTo);
			case 2:
				return getHead()+ contentForCloud(user,subContract,supplier.getEmail(),supplier.getName(),returnTo);
			case 3:
				return getHead() + contentForDefault(user, subContract, supplier.getEmail(), supplier.getName(), returnTo, password);
		}
		return "";
	}
	/**
	 * Builds the plain inquiry body that has no account details, with the returnTo link shown as
	 * both target and text.
	 */
	public static String contentForNormal(User user, String subContract, String email, String name, String returnTo) {
		StringBuffer content = new StringBuffer();
		content.append("<p style='font-weight: bold;margin-top: 30px;padding-left: 25px;padding-right:25px;'>Dear Mr./Ms. "+name);
		content.append(",</p><br>");
		content.append("<p style='padding-left: 25px;padding-right:25px;'>").append("Mr./Ms. ").append(user.getName()).append(" from Company ").append(user.getCompany()).append( " is inquiring about Project ").append(subContract).append(" by using E-tender. You are invited to tender for the contract. </p>")
				.append("<p style='margin-top: 30px;padding-left: 25px;padding-right:25px;'>Please check on time and submit quotations by visiting：<br> ")
				.append(" <a href='" + returnTo + "' target='_blank'>").append(returnTo).append("</a>").append("</p>");
		content.append("<p style='margin-top: 30px;padding-left: 25px;padding-right:25px;'>Wish you the best of luck in all of your future endeavors! </p>")
				.append("<p style='padding-left: 25px;padding-right:25px;'>Sincerely,</p>")
				.append("<p style='margin-top: 30px;padding-left: 25px;padding-right:25px;'>Sample E-tender</p><br><br>");
		return content.toString();
	}
	/**
	 * Returns the opening body tag, the inline styles and the banner image but no closing tag, so
	 * every caller must append the closing body tag after the content.
	 */
	public static String getHead() {
		return "<body tabindex='0' role='listitem' style='width: 680px;height:90%;border: 1px solid #dbdbdb;'>" +
				"<style type='text/css'>" +
					"    body {" +
					"        font-size: 16px;" +
					"        font-family: arial, verdana, sans-serif;" +
					"        line-height: 1.666;" +
					"        padding: 0;" +
					"        margin: 0;" +
					"        overflow: auto;" +
					"        white-space: normal;" +
					"        word-wrap: break-word;" +
					"        min-height: 100px" +
					"    }" +
					"    p{" +
					"        padding-left: 25px;" +
					"        padding-right:25px;" +
					"    }" +
					"    td, input, button, select, body {" +
					"        font-family: Helvetica, 'Microsoft Yahei', verdana" +
					"    }" +
					"    pre {" +
					"        white-space: pre-wrap; -10 xcZcvbnm'4" +
					"       white-space: -moz-pre-wrap;" +
					"        white-space: -pre-wrap;" +
					"        white-space: -o-pre-wrap;" +
					"        word-wrap: break-word;" +
					"        width: 95%" +
					"    }" +
					"    th, td {" +
					"        font-family: arial, verdana, sans-serif;" +
					"        line-height: 1.666" +
					"    }" +
					"    img {" +
					"        border: 0" +
					"    }" +
					"    header, footer, section, aside, article, nav, hgroup, figure, figcaption {" +
					"        display: block" +
					"    }" +
					"    blockquote {" +
					"        margin-right: 0px" +
					"    }" +
				"</style>" +
				"<style id='ntes_link_color' type='text/css'>" +
					"a, td a {color: #064977}" +
				"</style>" +
				"<img src='http://etender.example/static/Html/mailboxTemplates/emailMessageTitle.jpg' width='100%' />";
	}

	//根据模板生成文件
	public static String getFinalContent(String fileContent,User user,Supplier supplier,String onePart,String twoPart,String options,String subContract,String returnTo,String startTime,String endTime) throws Exception {

		// Each placeholder is replaced literally, every time it occurs. getValue turns null fields
		// into empty text so that the replace calls do not receive null.
		fileContent = fileContent.replace("${add}", getValue(user.getAddress()));
		fileContent = fileContent.replace("${company}", getValue(user.getCompany()));
		fileContent = fileContent.replace("${tel}", getValue(user.getTel()));
		fileContent = fileContent.replace("${hp}", getValue(user.getTelephone()));
		fileContent = fileContent.replace("${fax}", getValue(user.getFax()));
		fileContent = fileContent.replace("${to}", getValue(supplier.getName()));
		fileContent = fileContent.replace("${subTel}", getValue(supplier.getTelephone()));
		fileContent = fileContent.replace("${subFax}", getValue(supplier.getFax()));
		fileContent = fileContent.replace("${attn}", getValue(supplier.getContacts()));
		fileContent = fileContent.replace("${from}", getValue(user.getName()));
		fileContent = fileContent.replace("${email}",getValue(user.getEmail()));
		// startTime and endTime are not passed through getValue, so both must be non-null.
		fileContent = fileContent.replace("${startTime}",startTime);
		fileContent = fileContent.replace("${endTime}",endTime);
		// A non-empty onePart is wrapped in a titled, bordered table. Otherwise the placeholder is
		// removed.
		if(!"".equals(getValue(onePart))){
			String one = "<p style='padding-left: 25px;font-size: 14px;font-weight: bold;margin-top: 30px;margin-bottom: 10px;'>INVITATION TO QUOTE FOR：</p>" +
					"      <table style='margin: 0 auto;width: 90%;border:1px solid #000000'>" +
					"          <tr>" +
					"              <td style='display: block;width: 90%;margin-top: 5px;'>" + onePart + "</td>" +
					"          </tr>" +
					"      </table>";
			fileContent = fileContent.replace("${onePart}",one);
		}else{
			fileContent = fileContent.replace("${onePart}","");
		}
		if(!"".equals(getValue(twoPart))){
			String two = "<p style='padding-left: 25px;font-size: 14px;font-weight: bold;margin-top: 20px;margin-bottom: 10px;'>You attention is to be given to the following terms and conditions of your Offer</p>" +
					"<table style='margin:0 auto;width: 90%;border:1px solid #000000'>" +
					"    <tr>" +
					"        <td style='display: block;width: 90%;margin-top: 5px;'>" + twoPart + "</td>" +
					"    </tr>" +
					"</table>";
			fileContent = fileContent.replace("${twoPart}",two);
		}else{
			fileContent = fileContent.replace("${twoPart}","");
		}
		// Each comma-separated option becomes a checked list item. For example, "A,B" gives two li
		// elements, and a null options value gives an empty list.
		String optValue = "";
		if (options != null) {
			for(String option : options.split(",")){
				optValue = optValue + "<li><i class='fa fa-check-square-o'></i> " + option + "</li>";
			}
		}
		// Any placeholder not listed here is left in the content unchanged.
		fileContent = fileContent.replace("${options}",getValue(optValue));
		return fileContent;
	}

	/**
	 * Returns the argument, or the empty string when it is null.
	 */
	public static String getValue(String Obj){
		if(null == Obj){
			Obj = "";
		}
		return Obj;
	}


	/**
	 * For each notice, it makes sure the recipient has an account and sends the matching
	 * invitation. There are three cases: no local user and an email not yet registered, which
	 * creates a cloud account with a new password; no local user but an email already registered,
	 * which copies the cloud account locally; and an existing local user. Each notice is handled
	 * in its own try block, so one failure is logged and the rest still go out.
	 */
	public void sendNoticeEmail(List<NoticeEmail> nes, String access_token) {
		List<String> inquireEmails = new ArrayList<>();
		for (NoticeEmail ne : nes) {
			try {
				String email=ne.getEmail();
				inquireEmails.add(email);
				String returnTo = ne.getReturnTo();
				String name = ne.getName();
				User currentUser = ne.getUser();
				String subContract = ne.getSubContract();
				// Looks up a local user by email. Its token is reused in the link; otherwise a
				// random UUID becomes the token for the new local user.
				User subUser = userService.loadByEmail4Gardevik(email);
				String token = Objects.isNull(subUser) ? UUID.randomUUID().toString() : subUser.getToken();
				if (Objects.isNull(subUser)) {
	                // validEmail returning 0 is the case in which a new cloud account is invited
	                // for this email.
	                if( userService.validEmail(email) == 0 ){
                        // 根据邮箱查询用户信息中不存在该邮箱邀请用户
                        // 获取邀请信息
                        InviteUserDomain inviteUserDomain = new InviteUserDomain();
                        inviteUserDomain.setMessage("Join etender");
                        inviteUserDomain.setReturnTo(returnTo);
                        List<InvitedUser> invitedUserList = new ArrayList<InvitedUser>();
                        InvitedUser invitedUser = new InvitedUser();
                        invitedUser.setIdentity(email);
                        // The new password is the first eight characters of a random UUID string,
                        // which is the first hex block.
                        String password = UUID.randomUUID().toString().substring(0, 8);
                        invitedUser.setPassword(password);
                        invitedUser.setNickname(name);
                        invitedUserList.add(invitedUser);
                        inviteUserDomain.setInvitedUserList(invitedUserList);
                        inviteUserDomain.setSendNotifyEmail(false);
                        // The invite is sent with the caller's access token, and sendNotifyEmail
                        // is false, so the account service does not send its own email.
                        String res = cloudAuthService.invite(inviteUserDomain, access_token);
                        logger.info("Invite user:",res);

                        JSONObject jo = JSON.parseObject(res);
                        // A ret value of "valid" counts as success. A reply without ret throws
                        // here, and the catch below skips this notice.
                        if (jo.getString("ret").equalsIgnoreCase("valid")) {
                            // 开通成功
                            JSONArray ja = jo.getJSONArray("inviteUser");
                            // Saves a local user under the id of the first returned invitee,
                            // storing the password in encrypted form with the new token. The email
                            // is then marked as registered.
                            if (ja.size() > 0) {
                                User user = new User();
                                user.setUserid(ja.getJSONObject(0).getString("id"));
                                user.setNickname(name);
                                DES des = new DES();
                                user.setPassword(des.strEnc(password, "<des-key-1>", "<des-key-2>", "<des-key-3>"));
                                user.setEmail(email);
                                user.setName(name);
                                user.setToken(token);
                                user.setValidate(true);
                                userService.saveUser(user);
                            }
                            // 记录已开通邮箱
                            userService.registerEmail(email);
                        }
                        // The link for a new account goes through the validate quote path with the
                        // email and token. It is sent even when the invite reply was not valid.
                        returnTo = returnTo + "/server/api/validate" + "/quote/" + ne.getProjectId() + "?sendEmail=" + email + "&token=" + token;
                        sendEmailInit(ne.getProjectId(), currentUser, email, ne.getDesc(), ne.getOffer(), ne.getCheckIDs(), subContract, returnTo, 3, ne.getStartTime(), ne.getEndTime(), password);
                    }else{
	                    // 此邮箱为云账户并且已开通 直接免登录进入二次报价流程(自动注册)
                        String userInfo = cloudAuthService.getUserInfoByEmail(email);
                        // When the account service returns user info, a local user is saved under
                        // the cloud id with a fixed encrypted password and the new token.
                        if (!Objects.isNull(userInfo)) {
                            JSONObject infoResult = JSON.parseObject(userInfo);
                            String userID = infoResult.getString("id");
                            User addUser = new User();
                            addUser.setUserid(userID);
                            addUser.setNickname(name);
                            DES des = new DES();
                            // The fixed password text is encrypted before saving, so the stored
                            // value is not the plain text.
                            addUser.setPassword(des.strEnc("etender", "<des-key-1>", "<des-key-2>", "<des-key-3>"));
                            addUser.setEmail(email);
                            addUser.setName(name);
                            addUser.setToken(token);
                            addUser.setValidate(true);
                            userService.saveUser(addUser);
                        }
                        // Registered cloud users get the auto-login path with type 2, which shows
                        // no password.
                        returnTo = returnTo + "/server/api/validate" + "/autoLoginCloud/" + ne.getProjectId() + "?sendEmail=" + email + "&token=" + token;
                        sendEmailInit(ne.getProjectId(), currentUser, email, ne.getDesc(), ne.getOffer(), ne.getCheckIDs(), subContract,  returnTo, 2, ne.getStartTime(), ne.getEndTime(), null);
                        userService.registerEmail(email);
                    }
				} else {
					// 此邮箱为云账户并且已开通 直接免登录进入二次报价流程
					returnTo = returnTo + "/server/api/validate" + "/autoLoginCloud/" + ne.getProjectId() + "?sendEmail=" + email + "&token=" + token;
					// An existing local user goes straight to the auto-login link and is marked as
					// registered again.
					sendEmailInit(ne.getProjectId(), currentUser, email, ne.getDesc(), ne.getOffer(), ne.getCheckIDs(), subContract, returnTo, 2,ne.getStartTime(), ne.getEndTime(), null);
					// 记录已开通邮箱
                    userService.registerEmail(email);
				}
				logger.debug("quote email :" + returnTo);
				//开启【others》区域是否和【billItem】区域内容一致时】：
				if("1".equals(inquiryConfigration.others)){
					othersForEvaluationService.sameWithBillItemTable(email,ne.getSubProjectID());
				}
			} catch (Exception e) {
				logger.error("SendNoticeEmail:",e);
			}
		}
	}
	/**
	 * Sends the HTML body with the file at filePath attached under the name invitation.html. The
	 * file is deleted afterwards whether or not sending worked.
	 */
	public void sendEmailInvitation(Supplier supplier,String filePath,String body,String company) throws Exception {

		Properties props = System.getProperties();
		props.put("mail.transport.protocol", etednerMailConfigration.mail_protocol);
		props.put("mail.smtp.port", etednerMailConfigration.mail_port);
		props.setProperty("mail.smtp.starttls.enable", "true");
		props.setProperty("mail.smtp.auth", "true");
		Session session = Session.getDefaultInstance(props);
		MimeMessage msg = new MimeMessage(session);
		msg.setFrom(new InternetAddress(etednerMailConfigration.mail_from, etednerMailConfigration.mail_name));
		msg.setRecipient(Message.RecipientType.TO, new InternetAddress(supplier.getEmail()));
		msg.setSubject("Inquiry from Company " + company);
		MimeMultipart msgMultipart = new MimeMultipart();
		MimeBodyPart html = new MimeBodyPart();
		html.setContent(body, "text/html; charset=utf-8");
		msgMultipart.addBodyPart(html);
		//附件
		MimeBodyPart bodyPart = new MimeBodyPart();
		// The attachment is read from filePath when the message is written, so the file must still
		// exist when the message is sent.
		FileDataSource fds = new FileDataSource(filePath);
		bodyPart.setDataHandler(new DataHandler(fds));
		// The file name is encoded with MimeUtility, so non-ASCII characters in the name are kept.
		bodyPart.setFileName(MimeUtility.encodeText("invitation.html"));
		msgMultipart.addBodyPart(bodyPart);
		msg.setContent(msgMultipart);
		Transport transport = session.getTransport();
		try {
			logger.debug("Sending...");
			transport.connect(etednerMailConfigration.mail_host, etednerMailConfigration.smtp_username, etednerMailConfigration.smtp_password);
			transport.sendMessage(msg, msg.getAllRecipients());
			logger.debug("Email sent!");
		} catch (Exception ex) {
			logger.debug("The email was not sent.");
			logger.debug("Error message: " + ex.getMessage());
		} finally {
			// As in sendEmailInvitationNew, send failures are only logged at debug level, and the
			// temporary file is always removed.
			transport.close();
			File file = new File(filePath);
			if (file.exists() && file.isFile()) {
				file.delete();
			}
		}
	}
	
	/**
	 * Holds one sub-project's notification group in sendNotifyAddEmail: its id, the end date taken
	 * from the first notice, and the subcontractor emails gathered.
	 */
	public static class SendNotifyEmail {
	    int subProjectId;
	    String endDate;
	    /**
	     * Starts as an empty list, so the no-argument constructor can be followed directly by
	     * getSubCons().add.
	     */
	    List<String> subCons = new ArrayList<>();

		public SendNotifyEmail() {
		}

		/**
		 * Stores the given list as it is, so later additions through getSubCons change the
		 * caller's list.
		 */
		public SendNotifyEmail(int subProjectId, String endDate, List<String> subCons) {
			this.subProjectId = subProjectId;
			this.endDate = endDate;
			this.subCons = subCons;
		}

		public int getSubProjectId() {
			return subProjectId;
		}

		public void setSubProjectId(int subProjectId) {
			this.subProjectId = subProjectId;
		}

		public String getEndDate() {
			return endDate;
		}

		public void setEndDate(String endDate) {
			this.endDate = endDate;
		}

		public List<String> getSubCons() {
			return subCons;
		}

		public void setSubCons(List<String> subCons) {
			this.subCons = subCons;
		}
	}
}
