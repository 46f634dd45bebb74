/*
 * Builds inquiry metadata views and sends supplier invitation emails for a tendering project. The
 * static helpers search and merge inquiries whose meta is a fastjson array of entries, each
 * holding a subProjectID and a subcontractList of supplier ids. feedContact turns that raw meta
 * into display rows enriched with subproject names, supplier contacts and timestamps. notify
 * writes the subproject, supplier-subproject and project rows and returns NoticeEmail objects;
 * sendNoticeEmail then takes those, registers or invites each recipient and calls sendEmailInit.
 * sendEmailInit fills the HTML template and sends it over SMTP with the injected mail settings, so
 * notify's output must exist before sendNoticeEmail runs.
 */
package com.gardevik.etender.web.rest.util;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.gardevik.etender.common.storage.FileSystemStorageService;
import com.gardevik.etender.common.util.DES;
import com.gardevik.etender.common.util.DateUtil;
import com.gardevik.etender.config.EtenderMailConfigration;
import com.gardevik.etender.config.InquiryConfigration;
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
import com.gardevik.etender.service.CloudAuthService;
import com.gardevik.etender.service.InquiryService;
import com.gardevik.etender.service.OthersForEvaluationService;
import com.gardevik.etender.service.UserService;
import com.gardevik.etender.service.dto.InviteUserDomain;
import com.gardevik.etender.service.dto.InvitedUser;
import com.gardevik.etender.service.dto.NoticeEmail;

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
import java.util.Objects;
import java.util.Properties;
import java.util.UUID;

import javax.activation.DataHandler;
import javax.activation.FileDataSource;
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

/**
 * Spring bean whose collaborators all arrive through the constructor; instance methods depend on
 * them, while the static helpers use only their arguments and the shared logger.
 */
@Component
public class InquiryHelper {
    /**
     * Resolves a supplier from a list of ids plus an email, in the three-argument findInquiryBySID
     * and in sendEmailInit.
     */
    public SupplierMapper supplierMapper;
    public OthersForEvaluationService othersForEvaluationService;
    /**
     * Read only by sendNoticeEmail, to invite an unknown recipient or to fetch an existing cloud
     * account by email.
     */
    private CloudAuthService cloudAuthService;
    static Logger logger = LoggerFactory.getLogger(InquiryHelper.class);
    /**
     * Supplies protocol, port, sender address and name, SMTP host and credentials to each of the
     * three send methods.
     */
    private EtenderMailConfigration etednerMailConfigration;
    /**
     * Its others flag decides in sendNoticeEmail whether the evaluation copy step runs for each
     * notice.
     */
    private InquiryConfigration inquiryConfigration;
    /**
     * Used by sendNoticeEmail to look up, validate, save and register recipient accounts.
     */
    private UserService userService;
    /**
     * Loads the email template from the "config" storage area in inputStream.
     */
    private FileSystemStorageService fileSystemStorageService;
    /**
     * sendEmailInit uses it to fetch the project's inquiry, whose meta is searched for the
     * recipient supplier.
     */
    private InquiryMapper inquiryMapper;
    /**
     * feedContact reads the project type, the ids of added subprojects and names of subprojects
     * missing from the quote list through it.
     */
    private Project_QueryMapper projectQueryMapper;

    public InquiryHelper( EtenderMailConfigration etednerMailConfigration,
                          InquiryConfigration inquiryConfigration,
                          UserService userService,
                          SupplierMapper supplierMapper,
                          OthersForEvaluationService othersForEvaluationService,
                          CloudAuthService cloudAuthService,
                          FileSystemStorageService fileSystemStorageService,
                          InquiryMapper inquiryMapper,
                          Project_QueryMapper projectQueryMapper) {

        this.etednerMailConfigration=etednerMailConfigration;
        this.inquiryConfigration=inquiryConfigration;
        this.userService=userService;
        this.supplierMapper=supplierMapper;
        this.othersForEvaluationService=othersForEvaluationService;
        this.cloudAuthService=cloudAuthService;
        this.fileSystemStorageService=fileSystemStorageService;
        this.inquiryMapper=inquiryMapper;
        this.projectQueryMapper=projectQueryMapper;
    }

    /**
     * Returns a new array holding all of arr1 followed by all of arr2, duplicates kept; neither
     * input is changed, and a null input throws a NullPointerException.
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
     * Scans inquiries in list order and returns the first whose meta has any entry with a matching
     * subProjectID, or null after logging an error; each meta must parse to a JSON array and each
     * entry needs a subProjectID, otherwise sid.equals throws.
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
     * Like the static version but also requires the supplier with subConEmail to be listed on the
     * matching entry; one supplier query runs per meta entry, and null is returned when no entry
     * qualifies.
     */
    public Inquiry findInquiryBySID(List<Inquiry> iL, String subProjectID,String subConEmail) {
        for (Inquiry i : iL) {
            String meta = i.getMeta();
            JSONArray ja = JSON.parseArray(meta);
            for (int j = 0; j < ja.size(); j++) {
                JSONObject jo = ja.getJSONObject(j);
                String sid = jo.getString("subProjectID");
                String subcons= jo.getString("subcontractList");
                // Strips quotes and brackets before splitting, so the text ["12","15"] becomes the
                // list 12, 15 for the id-and-email query.
                List<String> supplierList = new ArrayList<String>(Arrays.asList(subcons.replaceAll("\"","").replace("[","").replace("]","").split(",")));
                Supplier supplier=supplierMapper.selectBySupplierIdAndEmail(supplierList,subConEmail);
                // All three tests must hold: a supplier was found, the subproject matches, and the
                // supplier's id appears somewhere in the raw subcontractList text.
                if(null!=supplier&&sid.equals(subProjectID)&& subcons.indexOf(supplier.getSupplierid().toString())!=-1){
                    logger.debug("meta of findInquiryBySID={}:{}", subProjectID, meta);
                    return i;
                }
            }
        }
        logger.error("No inquiry history found for subProjectID={}", subProjectID);
        return null;
    }


    /**
     * Merges both arrays in order of first appearance, dropping any element already present by
     * equals, including repeats inside arr1; for example [a,b,a] and [b,c] give [a,b,c].
     */
    public static JSONArray concatArrayNoDup(JSONArray arr1, JSONArray arr2) {
        JSONArray result = new JSONArray();
        for (int i = 0; i < arr1.size(); i++) {
            Object o = arr1.get(i);
            if (!result.contains(o)) {
                result.add(o);
            }
        }
        for (int i = 0; i < arr2.size(); i++) {
            Object o = arr2.get(i);
            if (!result.contains(o)) {
                result.add(arr2.get(i));
            }
        }
        return result;
    }

    public static  Inquiry combine(List<Subproject> subProjects, List<Inquiry> iL){
        return null;
    }

    /**
     * Folds each inquiry's attachments for one subproject into a single list without duplicates,
     * keeping the order in which inquiries and attachments appear.
     */
    public static JSONArray combineAttachments(int sid, List<Inquiry> iL) {
        JSONArray result = new JSONArray();
        for (Inquiry i : iL) {
            JSONArray j1 = i.retAttachments(sid);
            result = InquiryHelper.concatArrayNoDup(result, j1);
        }
        return result;
    }

    /**
     * The loop returns on its first pass, so the result is the first inquiry's attachments for
     * sid, or an empty array when the list is empty.
     */
    public static JSONArray retrieveAttachments(int sid, List<Inquiry> iL) {
        JSONArray result = new JSONArray();
        for (Inquiry i : iL) {
            return i.retAttachments(sid);
        }
        return result;
    }

    /**
     * Returns 1 when any inquiry has status 1 and includes the subproject, otherwise 0, including
     * for an empty list.
     */
    public static int ifSPSended(String sid, List<Inquiry> iL) {
        for (Inquiry i : iL) {
            if (i.getStatus() == 1 && i.hasSubProject(sid)) {
                return 1;
            }
        }
        return 0;
    }

    /**
     * Same merge as combineAttachments but duplicates are kept and the result is copied into a
     * String array; every attachment element must be a String or toArray throws
     * ArrayStoreException.
     */
    public static String[]  combineAttas(int sid, List<Inquiry> iL) {
        JSONArray result = new JSONArray();
        for (Inquiry i : iL) {
            JSONArray j1 = i.retAttachments(sid);
            result = InquiryHelper.concatArray(result, j1);
        }
        return result.toArray(new String[result.size()]);
    }

    /**
     * Matches by the string form of each subproject id, so sid "7" finds id 7; returns the first
     * match, or null after logging an error.
     */
    public static Subproject findSubProject(List<Subproject> subProjects,
                                            String sid) {
        for (Subproject sp : subProjects) {
            if (sp.getSubprojectid().toString().equals(sid)) {
                return sp;
            }
        }
        logger.error("No subprojct was found for sid={}", sid);
        return null;
    }

    /**
     * Builds display rows from one inquiry's meta: loads the project's quote subprojects, parses
     * meta into a fresh array, and for each entry drops, names, expands its supplier ids into
     * contact objects and stamps timing fields; the caller's meta string is left unchanged and the
     * enriched array is returned.
     */
    public JSONArray feedContact(String meta, int proID, InquiryService ps, Date sendTime, int hisRecord,
						 int seq) {
		HashMap<String, Object> selCondition = new HashMap<String, Object>();
		selCondition.put("queryProjectID", proID);
		// Looked up once per call, so findSubProject below searches memory instead of querying per
		// entry.
		List<Subproject> subProjects = ps.subprojectMapper.loadQuoteSubProject(selCondition);
		JSONArray ja = JSON.parseArray(meta);
		for (int j = 0; j < ja.size(); j++) {
			JSONObject jo = ja.getJSONObject(j);
			String sid = jo.getString("subProjectID");
            // Queried for every entry even though proID does not change inside the loop.
            int type = projectQueryMapper.getProjectType(proID);
            // On the first record (hisRecord 0), or for other project types, every entry is kept.
            if(2==type && 0!=hisRecord){// 不是第一次更新,SubCon
                // Splitting on runs of non-digits pulls the numbers out of whatever separators the
                // string uses: "[3, 7]" yields "", "3", "7", so sid "5" is dropped and sid "7"
                // kept.
                String newSubId = projectQueryMapper.getAllAddSid(proID);
                if (!Arrays.asList(newSubId.split("\\D+")).contains(sid)) {//不包含
                    // Removing element j shifts the next entry into slot j, and the decrement
                    // makes the loop visit that slot again instead of skipping it.
                    ja.remove(ja.get(j));
                    j--;// for removing the sub
                    continue;
                }
            }
			// Entries whose subproject is not in the quote list still get a name, from
			// getNewSubName, so sid must be numeric or parseInt throws.
			Subproject sp = findSubProject(subProjects, sid);
			if (sp != null) {
				jo.put("subContract", sp.getName());
			} else {
                logger.error("no subproject found for sid={} of pid={}",sid,proID);
                jo.put("subContract", projectQueryMapper.getNewSubName(proID,Integer.parseInt(sid)));
			}
			// subcontractList holds supplier ids; ids with no supplier row are logged and left
			// out, so newSub may be shorter than jaSub.
			JSONArray jaSub = jo.getJSONArray("subcontractList");
			JSONArray newSub = new JSONArray();

			for (int i = 0; i < jaSub.size(); i++) {
				JSONObject joSub = new JSONObject();
				String subConID = jaSub.getString(i);
                // Each id must be numeric, or Integer.valueOf throws NumberFormatException and the
                // whole call fails.
                Supplier s = ps.supplierMapper.selectByPrimaryKey(Integer.valueOf(subConID));
                if (s == null) {
                    logger.error("no Supplier found with subConID={}",subConID);
				} else {
					joSub.put("name", s.getName());
					joSub.put("email", s.getEmail());
					joSub.put("contacts",s.getContacts());
					joSub.put("id", subConID);
					joSub.put("tel", s.getTelephone());
					// A missing hp becomes an empty string so every contact object carries the
					// key.
					if(s.getHp() == null) {
						joSub.put("hp", "");
					}
					else {
						joSub.put("hp", s.getHp());	
					}
					// Every contact built here is marked with status 1.
					joSub.put("status", 1);


                    // 根据subprojectId, email 和sendtime 获取supplier_subproject
                    HashMap<String, Object> selectCondition = new HashMap<String, Object>();
                    selectCondition.put("subProjectID", sid);
                    selectCondition.put("email", s.getEmail());
                    // Rows are matched on subproject, email and the formatted send time; only the
                    // first match is used, and with none the three time fields are simply absent.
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
            //get subproject endTime
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            // The end time is read straight from the subproject row by id, not from the
            // subProjects list, so the row and its end time must exist.
            jo.put("endTime", sdf.format(ps.subprojectMapper.selectByPrimaryKey(Integer.parseInt(sid)).getEndtime()));
            // Replaces the list of ids with the contact objects built above, so callers receive
            // objects rather than ids.
            jo.put("subcontractList", newSub);
			jo.put("hisRecord", hisRecord);
			jo.put("sendTime", DateUtil.formatDate(sendTime));
			// Carries the same send time as epoch milliseconds next to the formatted text.
			jo.put("sendTimeNum", sendTime.getTime());
			jo.put("seq", seq);
		}
		
		return ja;
	}

	/**
	 * Convenience overload that takes meta, send time, history record and sequence from the
	 * inquiry itself.
	 */
	public JSONArray feedContact(Inquiry i, int proID,InquiryService bs) {
		return feedContact(i.getMeta(), proID, bs, i.getSendtime(), i.getHisRecord(), i.getSeq());
	}

	/**
	 * Applies an inquiry's invitations to the database and returns one NoticeEmail per supplier
	 * that has an email; nothing is sent here. A failed write stops the remaining suppliers of
	 * that invitation only, and the loop moves on to the next invitation.
	 */
	public static List<NoticeEmail> notify(Inquiry i, String inviteeSz
			, User user , int projectID , String returnTo, InquiryService ps) {
		Invitation[] is = InviteHelper.transform(inviteeSz);
		// Storing the parsed invitations on the user lets InviteHelper.find retrieve them again
		// for each notice below.
		user.setIs(is);
	    List<NoticeEmail> nes = new ArrayList<NoticeEmail>();
		for (Invitation invitee : is) {
			// Lists the supplier ids the inquiry holds for this subproject; each becomes one pass
			// of the inner loop.
			Object[] subCons = i.retSubcons(Integer.parseInt(invitee.getSubProjectID())).toArray();
				for (int j = 0; j < subCons .length; j++) {
					String subConId = subCons[j].toString();
					Integer subPid = Integer.parseInt(invitee.getSubProjectID());
					Subproject subproject = new Subproject();
					subproject.setSubprojectid(subPid);
					//update time zone
					subproject.setTimezone(i.getTimezone());
					subproject.setEndtime(DateUtil.parseDate(i.retDueTime(subPid)));
					subproject.setType(i.getInquiryType());

				    // The same time zone, end time and type are written again for every supplier
				    // of the subproject.
				    int ret = ps.subprojectMapper.updateByPrimaryKeySelective(subproject);
				   // Zero or one updated rows count as success; any other count logs and abandons
				   // this invitation's remaining suppliers.
				   if(!(ret == 1 || ret ==0)) {
					   logger.error("subprojectMapper.updateByPrimaryKeySelective failed for subPID={} subConId={}"
								, invitee.getSubProjectID(), subConId);
				    	break;					   
				   } 	
				    // Suppliers without an email are skipped after the subproject update but
				    // before any row is inserted or notice built.
				    Supplier s = ps.supplierMapper.selectByPrimaryKey(Integer.valueOf(subConId));
					if (s.getEmail()==null || s.getEmail().isEmpty()){
						continue;
					}
					// Also runs initSubprojectAddendum for this user, project and subproject once
					// per supplier before the insert.
					Supplier_Subproject supplier_Subproject = Supplier_Subproject.createInstance(Integer.parseInt(invitee.getSubProjectID())
						, s.getName(), s.getEmail(), s.getTelephone(), s.getTrade(), s.getLevel()
						, s.getAddress(), s.getContacts(), user.getUserid(), i.getSendtime());
					//初始化Addendum
					ps.initSubprojectAddendum(user.getUserid(), projectID, subPid);
					int result = ps.supplier_SubprojectMapper
						.insertSelective(supplier_Subproject);
				   // The insert must report exactly one row, otherwise the remaining suppliers of
				   // this invitation are skipped.
				   if(!(result == 1 )) {
					   logger.error("supplier_SubprojectMapper.insertSelective failed for subPID={} subConId={}"
								, invitee.getSubProjectID(), subConId);
				    	break;					   
				    } 
				   logger.info("supplier_SubprojectMapper.insertSelective successs for subPID={} subConId={}"
							, invitee.getSubProjectID(), subConId);
					//更新project_Query中的inquiryType
					Project_Query projectObject = new Project_Query();
					projectObject.setInquiryType(i.getInquiryType());
					projectObject.setQueryprojectid(projectID);
					// The project's inquiry type is rewritten per supplier; 0 or 1 rows is
					// accepted as success.
					ret = ps.project_QueryMapper.updateInquiryType(projectObject);
					if(!(ret == 1 || ret ==0)) {
						logger.error("project_QueryMapper.updateInquiryType successs for subPID={} subConId={}"
								, invitee.getSubProjectID(), subConId);
						break;
					}
					NoticeEmail ne = new NoticeEmail();
                    // The due date becomes the end time and the current moment, formatted to
                    // seconds, the start time.
                    ne.setEndTime(i.getDueDate());
                    SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");//设置日期格式

                    ne.setStartTime(df.format(new Date()));
                    ne.setSubProjectID(Integer.parseInt(invitee.getSubProjectID()));
					ne.setUser(user);
                    // subContract receives the project's name; if the project is missing the field
                    // stays unset and an error is logged.
                    Project_Query  pq = ps.project_QueryMapper.selectByPrimaryKey(projectID );
                    if(pq!=null){
						ne.setSubContract(pq.getName());
					}else logger.error("No project found with projectID={}",projectID);
					ne.setEmail(s.getEmail());
					ne.setProjectId(projectID);
					// Offer, description and checklist come from the invitation stored on the user
					// for this subproject; with no match they stay unset.
					Invitation t = InviteHelper.find(user.getIs(), Integer.parseInt(invitee.getSubProjectID())) ;
					if(t!=null){
						ne.setOffer(t.getOffer());
						ne.setDesc(t.getDescribe());
						String checklist_ids = t.getChecklist_ids();
						if(null!=checklist_ids){
							// Each id from 0 to 3 maps to a configured enclosure text and every
							// non-empty token appends its value and a comma; an unknown id leaves
							// value empty, so "0,9" gives the text for 0 followed by ",,".
							String[] ids = checklist_ids.split(",");
							StringBuffer buf = new StringBuffer();
							for(String idz:ids)
							{
								if(idz==null||idz.isEmpty()){
									continue;
								}
								String value="";
								switch (idz){
									case "0":
										value = ps.inquiryConfigration.invite_enclosure_0;
										break;
									case "1":
										value = ps.inquiryConfigration.invite_enclosure_1;
										break;
									case "2":
										value = ps.inquiryConfigration.invite_enclosure_2;
										break;
									case "3":
										value = ps.inquiryConfigration.invite_enclosure_3;
										break;
									default:
										break;
								}
								// Only a null configured value is left out; an empty value still
								// adds a bare comma.
								if(null!=value){
									buf.append(value);
									buf.append(",");
								}
							}
							ne.setCheckIDs(buf.toString());
						}
					}
					// 联系人为空时使用供应商名称
					if(s.getContacts() == null || s.getContacts().isEmpty() ) {
						// Falls back to the supplier's name as the greeting name when no contact
						// person is set.
						ne.setName(s.getName());
					}else {
						ne.setName(s.getContacts());
					};
					// This base address is extended by sendNoticeEmail with the validation path
					// and query.
					ne.setReturnTo(returnTo);	
					nes.add(ne);
				}	
			}
		return nes;
	}
	
	
    /**
     * Loads invitation.html, finds the supplier by matching toEmail against each meta entry's
     * supplier list, fills the template and sends it; any exception is logged with the user id and
     * email and printed, never rethrown.
     */
    @Async
    public void sendEmailInit(int projectId,
                                 User user, String toEmail, String onePart, String twoPart,String options, String subContract,
                                 String returnTo, int type,String startTime, String endTime, String password) {
		try {
			String  templateFile =  "invitation.html";
			String  temporaryFile =  "";
			// The template is read on every call rather than cached.
			String filContent =  inputStream(templateFile);
			Supplier supplier = new Supplier();

			// The inquiry must exist for the project and its meta must parse to an array.
			Inquiry i =inquiryMapper.findInquiryByPID(projectId);
			JSONArray ja = JSON.parseArray(i.getMeta());
			for (int j = 0; j < ja.size(); j++) {
				JSONObject jo = ja.getJSONObject(j);
				String subcons= jo.getString("subcontractList");
				// Same bracket and quote stripping as findInquiryBySID, so each entry's list
				// becomes plain id strings.
				List<String> supplierList = new ArrayList<String>(Arrays.asList(subcons.replaceAll("\"","").replace("[","").replace("]","").split(",")));
				Supplier found=supplierMapper.selectBySupplierIdAndEmail(supplierList,toEmail);
				// The first entry with a matching supplier wins; with none, the empty Supplier
				// created above is used.
				if (found != null) {
					supplier = found;
					break;
				}
			}

			// Template placeholders get the sender's and supplier's details; startTime and endTime
			// must not be null.
			filContent=getFinalContent(filContent,user,supplier,onePart,twoPart,options,subContract,returnTo,startTime,endTime);
			String body = getContent(type,user,subContract,supplier,returnTo,password);
			// getContent opens the body tag through getHead, so the closing tag is appended after
			// the filled template; the empty temporaryFile path names no file, so the cleanup
			// deletes nothing.
			sendEmailInvitationNew(supplier, temporaryFile, body,user.getCompany(),filContent+"</body>");
		} catch (Exception e) {
			logger.debug(user.getUserid()+"-----"+toEmail);
			e.printStackTrace();
		}
	}


    /**
     * Sends one HTML part made of body, a line break and the filled template to the supplier's
     * email; only failures while connecting or sending are caught and logged at debug level, while
     * errors building the message propagate.
     */
    public void sendEmailInvitationNew(Supplier supplier, String filePath, String body,
									   String company,String filContent) throws Exception, Exception {
		// These settings are written into the JVM-wide system properties, visible to all code in
		// the process.
		Properties props = System.getProperties();

		props.put("mail.transport.protocol", etednerMailConfigration.mail_protocol);

		// set the port

		props.put("mail.smtp.port", etednerMailConfigration.mail_port);
		props.put("mail.smtp.starttls.enable", "true");
		props.put("mail.smtp.auth", "true");

		// getDefaultInstance returns the process-wide default session, which keeps the properties
		// it was created with on its first call.
		Session session = Session.getDefaultInstance(props);

		MimeMessage msg = new MimeMessage(session);

		msg.setFrom(new InternetAddress(etednerMailConfigration.mail_from, etednerMailConfigration.mail_name));

		msg.setRecipient(MimeMessage.RecipientType.TO, new InternetAddress(supplier.getEmail()));
		msg.setSubject("Inquiry from Company " + company);


		// mimmultipart is like a container that contain the content of the
		// email

		MimeMultipart msgMultipart = new MimeMultipart();

		MimeBodyPart html = new MimeBodyPart();

		// The whole message is one HTML part in UTF-8 with no attachments.
		html.setContent(body+"<br>"+filContent, "text/html; charset=utf-8");

		msgMultipart.addBodyPart(html);

		// set content

		msg.setContent(msgMultipart);

		Transport transport = session.getTransport();
		// A failed connect or send is logged at debug level and not rethrown, so callers cannot
		// tell that no mail went out.
		try {
			logger.debug("Sending...");
			transport.connect(etednerMailConfigration.mail_host,etednerMailConfigration.smtp_username,etednerMailConfigration.smtp_password);
			transport.sendMessage(msg, msg.getAllRecipients());
			logger.debug("Email sent!");
		} catch (Exception ex) {
			logger.debug("The email was not sent.");
			logger.debug("Error message: " + ex.getMessage());
		} finally {
			// The transport is closed and a regular file at filePath is deleted whether or not
			// sending succeeded.
			transport.close();
			File file = new File(filePath);
			if (file.exists() && file.isFile()) {
				file.delete();
			}

		}
	}
    /**
     * Notifies every address in mails, all as TO recipients, that the named user is inquiring on a
     * project, with body used as the confirmation link; every failure is logged and swallowed.
     */
    public void sendEmail2Boss(JSONArray mails, String body, String userName, String projectName) {
		Properties props = System.getProperties();

		props.put("mail.transport.protocol", etednerMailConfigration.mail_protocol);

		// set the port

		props.put("mail.smtp.port", etednerMailConfigration.mail_port);
		props.put("mail.smtp.starttls.enable", "true");
		props.put("mail.smtp.auth", "true");

		Session session = Session.getDefaultInstance(props);

		// Declared outside the try so the finally block can close it even when getTransport itself
		// fails, hence the null check.
		Transport transport = null;
		MimeMessage msg = new MimeMessage(session);
		try {
			transport = session.getTransport();
			msg.setFrom(new InternetAddress(etednerMailConfigration.mail_from, etednerMailConfigration.mail_name));

			// Each element must be a valid address string, otherwise InternetAddress throws and
			// nothing is sent.
			for(int i=0;i<mails.size();i++){
				msg.addRecipient(MimeMessage.RecipientType.TO, new InternetAddress(mails.getString(i)));
			}
			msg.setSubject("Notification: Your QS is inquiring");

			// mimmultipart is like a container that contain the content of the
			// email

			MimeMultipart msgMultipart = new MimeMultipart();

			MimeBodyPart html = new MimeBodyPart();
			StringBuffer content=new StringBuffer();
			// body is placed both as the anchor target and as the visible link text.
			content.append("<p style='padding-left: 25px;padding-right:25px;'>").append("Your QS "+userName+" is inquiring the following subcons about Project "+projectName+".</p>")
					.append("<p style='margin-top: 30px;padding-left: 25px;padding-right:25px;'>Please click the following link to confirm it：<br> ").append(" <a href='"+body+"' target='_blank'>").append(body).append("</a>").append("</p>")
					.append("<p style='margin-top: 30px;padding-left: 25px;padding-right:25px;'>If the link is invalid, please copy and paste the above link into the address bar of your browser. </p>")
					.append("<p style='margin-top: 30px;padding-left: 25px;padding-right:25px;'>Wish you the best of luck in all of your future endeavors! </p>")
					.append("<p style='padding-left: 25px;padding-right:25px;'>Sincerely,</p>")
					.append("<p style='margin-top: 30px;padding-left: 25px;padding-right:25px;'>Example Bidding Portal</p><br><br>");

			html.setContent(getHead()+content.toString()+"</body>", "text/html; charset=utf-8");

			msgMultipart.addBodyPart(html);
			// set content

			msg.setContent(msgMultipart);

			logger.info("Sending...");
			// Uses the same host and credentials as the invitation senders.
			transport.connect(etednerMailConfigration.mail_host,etednerMailConfigration.smtp_username,etednerMailConfigration.smtp_password);

			transport.sendMessage(msg, msg.getAllRecipients());

			logger.info("Email sent!");
		} catch (Exception ex) {
			logger.error("The email was not sent:{}",ex.getMessage());
		} finally {
			// A failure while closing is printed and does not escape the method.
			if (transport != null) {
				try {
					transport.close();
				} catch (MessagingException e) {
					e.printStackTrace();
				}
			}
		}
	}

	//读取邮件正文部分
	public  String inputStream(String fileName) throws Exception {
		// Reads the stored file line by line with the platform default charset and appends a
		// newline after each line, so a non-empty result always ends with one.
		InputStream is = fileSystemStorageService.loadFile(fileName,"config").getInputStream();
		BufferedReader br = new BufferedReader(new InputStreamReader(is));
		StringBuffer sb = new StringBuffer();
		String str = "";
		while((str = br.readLine())!= null){
			// readLine strips line terminators, so CRLF files come back with plain newlines.
			sb.append(str+"\n");
		}
		br.close();
		return sb.toString();
	}


	/**
	 * Builds the greeting, inviter, project, quotation link and account paragraph for recipients
	 * who log in with an existing account; all values are concatenated into the markup as given.
	 */
	public static String contentForCloud(User user, String subContract, String email,
									String name, String returnTo){
		StringBuffer content=new StringBuffer();
		content.append("<p style='font-weight: bold;margin-top: 30px;padding-left: 25px;padding-right:25px;'>Dear Mr./Ms. "+name).append(",</p><br>");
		content.append("<p style='padding-left: 25px;padding-right:25px;'>").append("Mr./Ms. ").append(user.getName()).append(" from Company ").append(user.getCompany()).append(" is inquiring about Project ").append(subContract).append(" by using E-tender. You are invited to tender for the contract. </p>")
				.append("<p style='margin-top: 30px;padding-left: 25px;padding-right:25px;'>Please check on time and submit quotations by visiting：<br> ").append(" <a href='"+returnTo+"' target='_blank'>").append(returnTo).append("</a>").append("</p>");
		// Tells the recipient to use their email as account name and links to a password reset
		// page instead of sending a password.
		content.append("<p style='padding-left: 25px;padding-right:25px;'>").append("You can use your account (" + email + ") and the password to log in for use.")
				.append("Please click the link below in case you forget the password：<a href='https://" + "account.example/forgetInit' target='_blank'> Modify password </a>").append("</p>");
		content.append("<p style='margin-top: 30px;padding-left: 25px;padding-right:25px;'>Wish you the best of luck in all of your future endeavors! </p>")
				.append("<p style='padding-left: 25px;padding-right:25px;'>Sincerely,</p>")
				.append("<p style='margin-top: 30px;padding-left: 25px;padding-right:25px;'>Example Bidding Portal</p><br><br>");
		return content.toString();
	}

	/**
	 * Same layout as the cloud text but prints the account email and the given password in the
	 * message itself.
	 */
	public static String contentForDefault(User user,String subContract,String email,
									String name,String returnTo,String password){
		StringBuffer content=new StringBuffer();
		content.append("<p style='font-weight: bold;margin-top: 30px;padding-left: 25px;padding-right:25px;'>Dear Mr./Ms. "+name);
		content.append(",</p><br>");
		content.append("<p style='padding-left: 25px;padding-right:25px;'>").append("Mr./Ms. ").append(user.getName()).append(" from Company ").append(user.getCompany()).append(" is inquiring about Project ").append(subContract).append(" by using E-tender. You are invited to tender for the contract.").append("</p>")
				.append("<p style='margin-top: 30px;padding-left: 25px;padding-right:25px;'>Please check on time and submit quotations by visiting：<br> ").append(" <a href='"+returnTo+"' target='_blank'>").append(returnTo).append("</a>").append("</p>");
		// Each paragraph opened here except the last is followed by another opening tag instead of
		// a closing one.
		content.append("<p style='margin-top: 30px;padding-left: 25px;padding-right:25px;'>").append("You are already registered.")
				.append("<p style='padding-left: 25px;padding-right:25px;'>").append("Your account:<span style='color: #63b62f'>"+email+"</span>")
				.append("<p style='padding-left: 25px;padding-right:25px;'>").append("Your password:<span style='color: #63b62f'>").append(password + "</span>").append("</p>");
		content.append("<p style='margin-top: 30px;padding-left: 25px;padding-right:25px;'>Wish you the best of luck in all of your future endeavors! </p>")
				.append("<p style='padding-left: 25px;padding-right:25px;'>Sincerely,</p>")
				.append("<p style='margin-top: 30px;padding-left: 25px;padding-right:25px;'>Example Bidding Portal</p><br><br>");
		return content.toString();
	}

	/**
	 * Picks the body text by type, 1 for the plain invitation, 2 for the existing-account text and
	 * 3 for the text carrying a password, each prefixed with getHead.
	 */
	public static  String getContent(int type,User user,String subContract,Supplier supplier,String returnTo,String password){
		switch (type){
			case 1: return getHead()+contentForNormal(user,subContract,supplier.getEmail(),supplier.getName(),returnTo);
			case 2: return getHead()+contentForCloud(user,subContract,supplier.getEmail(),supplier.getName(),returnTo);
			case 3: return getHead()+contentForDefault(user,subContract,supplier.getEmail(),supplier.getName(),returnTo,password);
			// Any other type yields an empty body, and the mail then carries only the filled
			// template.
			default: return "";
		}
	}

	/**
	 * The plain variant has only greeting, inviter, project and quotation link, with no account
	 * paragraph.
	 */
	public static String contentForNormal(User user, String subContract,String email,
									String name, String returnTo){
		StringBuffer content=new StringBuffer();
		content.append("<p style='font-weight: bold;margin-top: 30px;padding-left: 25px;padding-right:25px;'>Dear Mr./Ms. "+name);
		content.append(",</p><br>");
		content.append("<p style='padding-left: 25px;padding-right:25px;'>").append("Mr./Ms. ").append(user.getName()).append(" from Company ").append(user.getCompany()).append(" is inquiring about Project ").append(subContract).append(" by using E-tender. You are invited to tender for the contract. </p>")
				.append("<p style='margin-top: 30px;padding-left: 25px;padding-right:25px;'>Please check on time and submit quotations by visiting：<br> ").append(" <a href='"+returnTo+"' target='_blank'>").append(returnTo).append("</a>").append("</p>");
		content.append("<p style='margin-top: 30px;padding-left: 25px;padding-right:25px;'>Wish you the best of luck in all of your future endeavors! </p>")
				.append("<p style='padding-left: 25px;padding-right:25px;'>Sincerely,</p>")
				.append("<p style='margin-top: 30px;padding-left: 25px;padding-right:25px;'>Example Bidding Portal</p><br><br>");
		return content.toString();
	}

	/**
	 * Returns the opening body tag with inline styles and a banner image but no closing tag;
	 * callers append the closing tag themselves.
	 */
	public static String getHead(){
		return "<body tabindex='0' role='listitem' " +
				"style='width: 680px;height:90%;border: 1px solid #dbdbdb;'>" +
				"<style type='text/css'>    body {        font-size: 16px;        font-family: arial, verdana, sans-serif;        line-height: 1.666;        padding: 0;        margin: 0;        overflow: auto;        white-space: normal;        word-wrap: break-word;        min-height: 100px    }    p{        padding-left: 25px;        padding-right:25px;    }    td, input, button, select, body {        font-family: Helvetica, 'Microsoft Yahei', verdana    }    pre {        white-space: pre-wrap; -10 xcZcvbnm'4       white-space: -moz-pre-wrap;        white-space: -pre-wrap;        white-space: -o-pre-wrap;        word-wrap: break-word;        width: 95%    }    th, td {        font-family: arial, verdana, sans-serif;        line-height: 1.666    }    img {        border: 0    }    header, footer, section, aside, article, nav, hgroup, figure, figcaption {        display: block    }    blockquote {        margin-right: 0px    }</style>" +
				"<style id='ntes_link_color' type='text/css'>a, td a {color: #064977}</style>" +
				"<img src='http://portal.example/static/Html/mailboxTemplates/emailMessageTitle.jpg' width='100%' />";
	}

	//制作发送的邮件正文
	public static String getFinalContent(String fileContent,User user,Supplier supplier,String onePart,String twoPart,String options,String subContract,String returnTo,String startTime,String endTime ) throws Exception {
		// String.replace swaps every occurrence of each placeholder; user and supplier fields pass
		// through getValue so null fields become empty text.
		fileContent = fileContent.replace("${add}", getValue(user.getAddress()));
		fileContent = fileContent.replace("${company}",getValue(user.getCompany()));
		fileContent = fileContent.replace("${tel}",getValue(user.getTel()));
		fileContent = fileContent.replace("${hp}",getValue(user.getTelephone()));
		fileContent = fileContent.replace("${fax}",getValue(user.getFax()));
		fileContent = fileContent.replace("${to}",getValue(supplier.getName()));
		fileContent = fileContent.replace("${subTel}",getValue(supplier.getTelephone()));
		fileContent = fileContent.replace("${subFax}",getValue(supplier.getFax()));
		fileContent = fileContent.replace("${attn}",getValue(supplier.getContacts()));
		fileContent = fileContent.replace("${from}",getValue(user.getName()));
		fileContent = fileContent.replace("${email}",getValue(user.getEmail()));
		// These two values bypass getValue, and String.replace throws NullPointerException when
		// either is null.
		fileContent = fileContent.replace("${startTime}",startTime);
		fileContent = fileContent.replace("${endTime}",endTime);


		//判断 是否显示第一框
		if(!"".equals(getValue(onePart))){
			String one ="<p style='padding-left: 25px;" +
					"font-size: 14px;" +
					"font-weight: bold;" +
					"margin-top: 30px;" +
					"margin-bottom: 10px;'>INVITATION TO QUOTE FOR：</p>" +
					"      <table " +
					"style='margin: 0 auto;" +
					"width: 90%;" +
					"border:1px solid #000000'>" +
					"          <tr>" +
					"              <td style='display: block;width: 90%;margin-top: 5px;'>"+onePart+"</td>" +
					"          </tr>" +
					"      </table>";
			fileContent = fileContent.replace("${onePart}",one);
		}else{
			fileContent = fileContent.replace("${onePart}","");
		}
		// twoPart gets the same treatment under the terms-and-conditions heading.
		if(!"".equals(getValue(twoPart))){
			String two ="<p style='padding-left: 25px;" +
					"font-size: 14px;" +
					"font-weight: bold;" +
					"margin-top: 20px;" +
					"margin-bottom: 10px;'>You attention is to be given to the following terms and conditions of your Offer</p>" +
					"<table style='margin:0 auto;" +
					"width: 90%;" +
					"border:1px solid #000000'>" +
					"    <tr>" +
					"        <td style='display: block;width: 90%;margin-top: 5px;'>"+twoPart+"</td>" +
					"    </tr>" +
					"</table>";
			fileContent = fileContent.replace("${twoPart}",two);
		}else{
			fileContent = fileContent.replace("${twoPart}","");
		}

		// Each comma-separated option becomes one list item; split drops trailing empty strings,
		// so the notify output "A,B," gives two items, while an empty string still gives one empty
		// item.
		String optValue="";

		if(options!=null)
		{
			for(String option:options.split(","))
			{
				optValue+="<li><i class='fa fa-check-square-o'></i> "+option+"</li>";
			}
		}

		// A null options string leaves optValue empty, which removes the placeholder.
		fileContent = fileContent.replace("${options}",getValue(optValue));

		return fileContent;
	}

	/**
	 * Maps null to an empty string and returns any other value unchanged.
	 */
	public static String getValue(String Obj){
		if(null==Obj){
			Obj = "";
		}
		return Obj;
	}

	/**
	 * For each notice, resolves or creates the recipient's account, builds the validation link and
	 * sends the invitation, then optionally runs the evaluation copy step; each notice has its own
	 * try block, so one failure is logged and the rest still go out.
	 */
	public void sendNoticeEmail(List<NoticeEmail> nes, String access_token) {
		for (NoticeEmail ne : nes) {
				try {
					String email = ne.getEmail();
					String returnTo = ne.getReturnTo();
					String name=ne.getName();
					User currentUser = ne.getUser();

					String subContract= ne.getSubContract();
					User subUser = userService.loadByEmail4Gardevik(email);
					// An existing account keeps its token; otherwise a random UUID is used, for
					// both the link and any user saved below.
					String token = Objects.isNull(subUser) ? UUID.randomUUID().toString() : subUser.getToken();
					if (Objects.isNull(subUser)) {
					    //查询本地以及云端未查到用户，调用云端邀请接口邀请用户
						if(userService.validEmail(email)==0) {
							// This branch, for emails validEmail reports as 0, invites the
							// recipient through the cloud service and mails them a generated
							// password.
							InviteUserDomain inviteUserDomain = new InviteUserDomain();
							inviteUserDomain.setMessage("Join etender");
							inviteUserDomain.setReturnTo(returnTo);
							List<InvitedUser> invitedUserList = new ArrayList<InvitedUser>();
							InvitedUser invitedUser = new InvitedUser();
							invitedUser.setIdentity(email);
							// A random UUID's string form starts with eight hex digits, so the
							// password is eight hex characters.
							String password = UUID.randomUUID().toString().substring(0, 8);
							invitedUser.setPassword(password);
							invitedUser.setNickname(name);
							invitedUserList.add(invitedUser);
							inviteUserDomain.setInvitedUserList(invitedUserList);
							// The cloud service is told not to send its own notification, since
							// the invitation mail below carries the password.
							inviteUserDomain.setSendNotifyEmail(false);

							String res = cloudAuthService.invite(inviteUserDomain, access_token);
							logger.info("Invite user:", res);
							JSONObject jo = JSON.parseObject(res);
							// A local user is saved only when ret is "valid" and at least one
							// invited user comes back; the invitation email below is sent whatever
							// ret says.
							if (jo.getString("ret").equalsIgnoreCase("valid")) {
								JSONArray ja = jo.getJSONArray("inviteUser");
								if (ja.size() > 0) {
									User user = new User();
									// The id returned by the cloud invite becomes the local user
									// id, tying both records together.
									user.setUserid(ja.getJSONObject(0).getString("id"));//云端邀请成功后返回的id
									user.setNickname(name);
									DES des = new DES();
									// The generated password is stored only in its DES-encrypted
									// form, using strEnc with three keys.
									user.setPassword(des.strEnc(password, "<DES_KEY_1>", "<DES_KEY_2>", "<DES_KEY_3>"));
									user.setEmail(email);
									user.setName(name);
									user.setToken(token);
									user.setValidate(true);
									userService.saveUser(user);
								}
								//邀请成功后保存本地
								userService.registerEmail(email);
							}
							// With base R, project 42 and token T this yields
							// R/server/api/validate/quote/42?sendEmail=<email>&token=T; the email
							// is appended as is.
							returnTo += "/server/api/validate" + "/quote/" + ne.getProjectId() + "?sendEmail=" + email + "&token=" + token;
							sendEmailInit(ne.getProjectId(), currentUser, email, ne.getDesc(), ne.getOffer(),ne.getCheckIDs(), subContract, returnTo, 3,ne.getStartTime(),ne.getEndTime(),password);
						}else{
						    //若本地没有查到用户信息，云端注册时未注册成功，调用获取用户信息接口保存本地
							String userInfo = cloudAuthService.getUserInfoByEmail(email);
							 if(!Objects.isNull(userInfo)) {//利用邮箱获取用户信息已经注册云端未注册本地
								JSONObject infoResult = JSON.parseObject(userInfo);
								String userID = infoResult.getString("id");
								User addUser = new User();
								addUser.setUserid(userID);
								addUser.setNickname(name);
								DES des = new DES();
								addUser.setPassword(des.strEnc("etender", "<DES_KEY_1>", "<DES_KEY_2>", "<DES_KEY_3>"));
								addUser.setEmail(email);
								addUser.setName(name);
								addUser.setToken(token);
								addUser.setValidate(true);
								userService.saveUser(addUser);
							}
							// Known accounts get the autoLoginCloud path and type 2 content, which
							// carries no password.
							returnTo += "/server/api/validate" + "/autoLoginCloud/" + ne.getProjectId() + "?sendEmail=" + email + "&token=" + token;
							sendEmailInit(ne.getProjectId(), currentUser, email, ne.getDesc(), ne.getOffer(),ne.getCheckIDs(), subContract, returnTo, 2,ne.getStartTime(),ne.getEndTime(),null);
							userService.registerEmail(email);// 获取了用户信息即保存了用户信息，只保存本地即可
						}
					} else {//本地已经注册
						// Locally known users need no registration step before the mail; their
						// stored token goes into the link.
						returnTo += "/server/api/validate" + "/autoLoginCloud/" + ne.getProjectId() + "?sendEmail=" + email + "&token=" + token;
						sendEmailInit(ne.getProjectId(), currentUser, email, ne.getDesc(), ne.getOffer(),ne.getCheckIDs(), subContract, returnTo, 2,ne.getStartTime(),ne.getEndTime(),null);
						userService.registerEmail(email);
					}
					logger.debug("quote email :" + returnTo);
					// others evaluation
					if("1".equals(inquiryConfigration.others)){
					    othersForEvaluationService.sameWithBillItemTable(email,ne.getSubProjectID());
                    }
				} catch (Exception e) {
					// Logging the exception here, per notice, lets the loop continue with the next
					// recipient.
					logger.error("SendNoticeEmail:", e);
				}
		}
	}
	
    /**
     * Sends body as HTML plus the file at filePath attached under the name invitation.html, then
     * deletes that file in every case.
     */
    public void sendEmailInvitation(Supplier supplier, String filePath, String body,
			String company) throws  Exception, Exception {
		Properties props = System.getProperties();

		props.put("mail.transport.protocol", etednerMailConfigration.mail_protocol);

		// set the port

		props.put("mail.smtp.port", etednerMailConfigration.mail_port);
		props.put("mail.smtp.starttls.enable", "true");
		props.put("mail.smtp.auth", "true");

		Session session = Session.getDefaultInstance(props);

		MimeMessage msg = new MimeMessage(session);

		msg.setFrom(new InternetAddress(etednerMailConfigration.mail_from, etednerMailConfigration.mail_name));

		msg.setRecipient(MimeMessage.RecipientType.TO, new InternetAddress(supplier.getEmail()));
		msg.setSubject("Inquiry from Company " + company);


		// mimmultipart is like a container that contain the content of the
		// email

		MimeMultipart msgMultipart = new MimeMultipart();

		MimeBodyPart html = new MimeBodyPart();

		// Unlike the newer variant, the body is sent alone and the template travels as an
		// attachment.
		html.setContent(body, "text/html; charset=utf-8");

		msgMultipart.addBodyPart(html);

		// FileDataSource reads the file only when the message is written out, so the file has to
		// stay in place until sendMessage finishes.
		MimeBodyPart bodyPart = new MimeBodyPart();
		FileDataSource fds = new FileDataSource(filePath);
		bodyPart.setDataHandler(new DataHandler(fds));
		// Encodes the attachment name so it is valid in a MIME header.
		bodyPart.setFileName(MimeUtility.encodeText("invitation.html"));
		msgMultipart.addBodyPart(bodyPart);

		// set content

		msg.setContent(msgMultipart);

		Transport transport = session.getTransport();
		try {
			logger.debug("Sending...");
			transport.connect(etednerMailConfigration.mail_host,etednerMailConfigration.smtp_username,
					etednerMailConfigration.smtp_password);
			transport.sendMessage(msg, msg.getAllRecipients());
			logger.debug("Email sent!");
		} catch (Exception ex) {
			logger.debug("The email was not sent.");
			logger.debug("Error message: " + ex.getMessage());
		} finally {
			// Deletion comes after sending because the attachment is read during sendMessage; it
			// runs even when sending failed.
			transport.close();
			File file = new File(filePath);
			if (file.exists() && file.isFile()) {
				file.delete();
			}

		}
	}
}
