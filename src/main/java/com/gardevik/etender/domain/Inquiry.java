/*
 * Holds one invitation to quote for a main contractor. Its meta field is JSON array text made of
 * per-subproject entries that carry subProjectID, subcontractList, attachements and dateTime. Each
 * lookup method parses meta again, walks every entry and compares the entry's subProjectID as text
 * with the argument. It copies the matching value into a field and also returns it, so that field
 * reflects the latest lookup. The update methods rewrite meta from a changed copy; meta must hold
 * a JSON array, and each entry a subProjectID, because every entry's id is dereferenced.
 */
package com.gardevik.etender.domain;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.gardevik.etender.contractor_quoted.service.imp.InquiryHelper;
import com.gardevik.etender.system.web.rest.util.StringUtil;

import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * invitation to quote
 */

public class Inquiry {

    static Logger logger = LoggerFactory.getLogger(Inquiry.class);

    private String id;
    private String mainconID;
    private int pid;
    private int status;
    private int seq;
    private int hisRecord;
    private String meta;
    private String subProjectID;
    public int getSeq() {   return seq;  }

    public void setSeq(int seq) {this.seq = seq;  }

    public int getHisRecord() {  return hisRecord;  }

    public void setHisRecord(int hisRecord) {  this.hisRecord = hisRecord;  }

    public int getStatus() {  return status;  }

    public void setStatus(int status) { this.status = status; }

    /**
     * ifSend starts at 0; only retIfSend sets it to 1, and only on a match.
     */
    public Inquiry() {
        ifSend=0;
    }

    private int ifSend;
    private String subconSz;
    private boolean isSubProjExist;
    private JSONArray subcons;
    private Date sendtime;
    private String timezone;
    private String dueDate;

    private String inquiryType;

    private JSONArray attachements;

    public boolean isSubProjExist() {
        return isSubProjExist;
    }

    public void setSubProjExist(boolean subProjExist) {
        isSubProjExist = subProjExist;
    }

    public String getSubProjectID() {
        return subProjectID;
    }

    public void setSubProjectID(String subProjectID) {
        this.subProjectID = subProjectID;
    }
    /*
    create a send record for each maincon tenderer
     */
    public static Inquiry createInstance(String mainconId, String meta, int pid, String inquiryType, String timezone, int status, int seq)
    {
        // Each call gets a fresh random id from StringUtil.getUUID and stamps sendtime with the
        // current time; hisRecord always starts at 0.
        Inquiry i = new Inquiry();
        i.setId(StringUtil.getUUID());
        i.setMainconid(mainconId);
        i.setMeta(meta);
        i.setPid(pid);
        i.setInquiryType(inquiryType);
        i.setSendtime(new Date());
        i.setTimezone(timezone);
        i.setDueDate(timezone);
        i.setStatus(status);
        i.setSeq(seq);
        i.setHisRecord(0);
        return i;
    }
    /*
        check if this subProjectID has it's distribute record, this is used to skip the same subproject record.
     */
    public boolean hasSubProject(String subProjectID) {
        // Cleared first so that a true left by an earlier call cannot leak into this result.
        this.isSubProjExist = false;
        JSONArray ja = JSON.parseArray(meta);
        ja.forEach(item -> {
            JSONObject jo = (JSONObject)item;
            String sid = jo.getString("subProjectID");
            if(sid.equals(subProjectID.toString())) {
                logger.info("subProjectID={} has record already", subProjectID);
                this.isSubProjExist = true;
                // This return ends only the current lambda call, so the scan goes on over later
                // entries while the flag stays true; for meta
                // [{"subProjectID":"7"},{"subProjectID":"8"}], hasSubProject("7") visits both
                // entries and returns true.
                return;
            }
        });
        return isSubProjExist;
    }
    /*
    update the meta field, by subProjectID
    */
    public String updateAttachement(String subProjectID, String newAttachments) {
        JSONArray ja = JSON.parseArray(meta);
        ja.forEach(item -> {
            JSONObject jo = (JSONObject)item;
            //get the subprojectid #
            String sid = jo.getString("subProjectID");
            logger.debug("subcon={}", jo.getString("subcontractList"));
            if(sid.equals(subProjectID.toString())) {
                JSONArray attas = JSON.parseArray(newAttachments);
                // For example, [{"subProjectID":"3","attachements":[]}] with newAttachments
                // [{"n":1}] becomes [{"subProjectID":"3","attachements":[{"n":1}]}]; entries that
                // do not match keep what they had.
                jo.put("attachements", attas);
            }
            logger.debug("new attachment record:{}", jo.toJSONString());
        });
        // Writing the changed array back into meta is what lets later lookups such as
        // retAttachments see the new attachments.
        this.meta = ja.toJSONString();
        return this.meta;
    }

    public String updateSubProject(String subProjectID,  String newSubOject) {
        // meta is parsed twice so that ja can be walked while ja2 is changed, because removing
        // from the list that forEach is walking would throw ConcurrentModificationException.
        JSONArray ja = JSON.parseArray(meta);
        JSONArray ja2 = JSON.parseArray(meta);
        ja.forEach(item -> {
            JSONObject jo = (JSONObject)item;
            //get the subprojectid #
            String sid = jo.getString("subProjectID");
            logger.debug("subcon={}", jo.getString("subcontractList"));
            if(sid.equals(subProjectID.toString())) {
                // ja2.remove finds the twin of jo, which belongs to ja, through JSONObject
                // equality; the first element of newSubOject is then appended, so replacing "1" in
                // [{"subProjectID":"1"},{"subProjectID":"2"}] moves the new entry to the end.
                ja2.remove(jo);
                ja2.add(JSON.parseArray(newSubOject).get(0));
            }
            logger.debug("new attachment record:{}", jo.toJSONString());
        });
        this.meta = ja2.toJSONString();
        return this.meta;
    }

    public String updateMetaFromUpload(String metaFromSend) {
        logger.info("meta from upload:{}", meta);
        // Matches against the instance's own subProjectID field rather than an argument, so
        // setSubProjectID must be called first; metaFromSend is parsed as the new attachements
        // array.
        JSONArray ja = JSON.parseArray(meta);
        ja.forEach(item -> {
            JSONObject jo = (JSONObject)item;
            //get the subprojectid #
            String sid = jo.getString("subProjectID");
            logger.debug("subcon={}", jo.getString("subcontractList"));
            if(sid.equals(subProjectID.toString())) {
                JSONArray attas = JSON.parseArray(metaFromSend);
                jo.put("attachements", attas);
            }
            logger.debug("new attachment record:{}", jo.toJSONString());
        });
        this.meta = ja.toJSONString();
        return this.meta;
    }

    public JSONArray addAttachement(String newAttachments) {
        // Combines meta's entries with the parsed new attachments through
        // InquiryHelper.concatArrayNoDup and only returns the result; meta itself is left
        // unchanged.
        JSONArray ja = JSON.parseArray(meta);
        JSONArray newAttachmentArray = JSON.parseArray(newAttachments);
        return InquiryHelper.concatArrayNoDup(ja, newAttachmentArray);
    }

    public JSONArray getAttachements() {
        return attachements;
    }

    public void setAttachements(JSONArray attachements) {
        this.attachements = attachements;
    }

    public JSONArray retSubcons(Integer subProjectID) {
        // Reset so that a miss cannot return the list from an earlier call; a miss, or a matching
        // entry without subcontractList, yields a new empty array.
        subcons = null;
        JSONArray ja = JSON.parseArray(meta);
        ja.forEach(item -> {
            JSONObject jo = (JSONObject)item;
            //get the subprojectid #
            String sid = jo.getString("subProjectID");
            logger.debug("subcon={}", jo.getString("subcontractList"));
            // The Integer argument is compared through its text, so 12 matches "12"; the loop
            // never stops early, so the last matching entry wins.
            if(sid.equals(subProjectID.toString())) {
                subcons = jo.getJSONArray("subcontractList");
            }
        });
        if(subcons == null)
            this.subcons = new JSONArray(0);
        return subcons;
    }

    public String getDueDate() {
        return dueDate;
    }

    public void setDueDate(String dueDate) {
        this.dueDate = dueDate;
    }

    public String getInquiryType() {
        return inquiryType;
    }

    public void setInquiryType(String inquiryType) {
        this.inquiryType = inquiryType;
    }

    public String retDueDate(Integer subProjectID) {
        // Reset to null so that a miss returns null; the dateTime of the last matching entry wins
        // and also replaces the dueDate field that getDueDate returns.
        this.dueDate = null;
        JSONArray ja = JSON.parseArray(meta);
        ja.forEach(item -> {
            JSONObject jo = (JSONObject)item;
            //get the subprojectid #
            String sid = jo.getString("subProjectID");
            if(sid.equals(subProjectID.toString())) {
                this.dueDate = jo.getString("dateTime");
            }
        });

        return  this.dueDate;
    }

    public String retDueTime(Integer subProjectID) {
        // Gives the same result as retDueDate and adds only a debug log for each entry.
        this.dueDate = null;
        JSONArray ja = JSON.parseArray(meta);
        ja.forEach(item -> {
            JSONObject jo = (JSONObject)item;
            //get the subprojectid #
            String sid = jo.getString("subProjectID");
            logger.debug("subcon={}", jo.getString("subcontractList"));
            if(sid.equals(subProjectID.toString())) {
                this.dueDate = jo.getString("dateTime");
            }
        });
        return  this.dueDate;
    }

    public String retSubconSz(Integer subProjectID) {
        // Starts from the empty string, so a miss returns "" rather than null; a hit returns
        // subcontractList as raw JSON text.
        this.subconSz="";
        JSONArray ja = JSON.parseArray(meta);
        ja.forEach(item -> {
            JSONObject jo = (JSONObject)item;
            //get the subprojectid #
            String sid = jo.getString("subProjectID");
            logger.debug("subcon={}", jo.getString("subcontractList"));
            if(sid.equals(subProjectID.toString())) {
                this.subconSz = jo.getString("subcontractList");
            }
        });
        return  this.subconSz;
    }

    public int retIfSend(Integer subProjectID) {
        // Returns 1 if any entry matches the given id and 0 otherwise, and also leaves that value
        // in ifSend.
        this.ifSend = 0;
        JSONArray ja = JSON.parseArray(meta);
        ja.forEach(item -> {
            JSONObject jo = (JSONObject)item;
            //get the subprojectid #
            String sid = jo.getString("subProjectID");
            if(sid.equals(subProjectID.toString())) {
                this.ifSend = 1;
            }
        });
        return ifSend;
    }

    public JSONArray retAttachments(Integer subProjectID) {
        // Follows the same pattern as retSubcons: a null reset, the last match wins, a miss gives
        // an empty array, and the result also stays in the field that getAttachements reads.
        attachements = null;
        JSONArray ja = JSON.parseArray(meta);
        ja.forEach(item -> {
            JSONObject jo = (JSONObject)item;
            String sid = jo.getString("subProjectID");
            if(sid.equals(subProjectID.toString())) {
                attachements = jo.getJSONArray("attachements");
            }
        });
        if(attachements == null)
            attachements = new JSONArray(0);
        return attachements;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getMainconid() {
        return mainconID;
    }

    public void setMainconid(String mainconid) {
        mainconID = mainconid;
    }

    public int getPid() {
        return pid;
    }

    public void setPid(int pid) {
        this.pid = pid;
    }

    public String getMeta() {
        return meta;
    }

    public void setMeta(String meta) {
        this.meta = meta;
    }

    public JSONArray getSubcons() {
        return subcons;
    }

    public void setSubcons(JSONArray subcons) {
        this.subcons = subcons;
    }

    public Date getSendtime() {
        return sendtime;
    }

    public void setSendtime(Date sendtime) {
        this.sendtime = sendtime;
    }

    public String getTimezone() {
        return timezone;
    }

    public void setTimezone(String timezone) {
        this.timezone = timezone;
    }
}
