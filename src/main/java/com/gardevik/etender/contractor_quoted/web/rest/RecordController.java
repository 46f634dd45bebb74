/*
 * Exposes endpoints under /server/api/project that save and restore one user's inquiry settings
 * for the current project: the selected subcontract and sub-project, time zone, end time,
 * suppliers and supplier attachments. Each save or delete endpoint follows the same path: it gets
 * the signed-in user, takes the project id from the user's stored value "currentProjectID", and
 * passes both ids with the request parameters to RecordService. With no signed-in user these
 * endpoints answer 400 with a null body. recoveryInquireStatus reads the stored record back, picks
 * the entry for the chosen subcontract, has SubProjectService add sub-project details, and adds
 * trade and level lists and a quoted-supplier count.
 */
package com.gardevik.etender.contractor_quoted.web.rest;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.codahale.metrics.annotation.Timed;
import com.gardevik.etender.contractor_quoted.service.i.RecordService;
import com.gardevik.etender.contractor_quoted.service.i.SubProjectService;
import com.gardevik.etender.domain.User;
import com.gardevik.etender.system.security.SecurityService;
import com.gardevik.etender.system.web.rest.util.StringUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/server/api/project")
public class RecordController {

    /**
     * Used only for the debug trace of the matched subcontractors in recoveryInquireStatus.
     */
    private final Logger log=LoggerFactory.getLogger(getClass());
    private SubProjectService subProjectService;
    private SecurityService securityService;
    private RecordService recordService;
    /**
     * All three services arrive through this constructor; none of them is replaced afterwards.
     */
    public RecordController(
            SecurityService securityService,
            RecordService recordService,
            SubProjectService subProjectService){
        this.securityService=securityService;
        this.recordService=recordService;
        this.subProjectService=subProjectService;
    }

    /**
     * Returns the service's boolean inside a 200 response.
     */
    @Timed
    @PostMapping(value = "/saveSubContractRecord")
    public ResponseEntity<Boolean> saveSubContractRecord(
            @RequestParam String subContract,
            @RequestParam String subProjectID) {
        User user=securityService.getCurrentUser();
        if(user!=null) {
            // The project id comes from the user's stored values, not from the request; the cast
            // unboxes the stored Object, so it must hold an Integer.
            int projectID=(int)securityService.getCurrentUserValueByKey("currentProjectID");
            return ResponseEntity.ok().body(recordService.saveSubContractRecord(user.getUserid(),projectID,subContract,subProjectID));
        }
        return ResponseEntity.badRequest().body(null);
    }

    @Timed
    @PostMapping(value = "/saveTimeZoneRecord")
    public ResponseEntity<Boolean> saveTimeZoneRecord(
            @RequestParam String subContract,
            @RequestParam String timeZone) {
        User user=securityService.getCurrentUser();
        if(user!=null) {
            int projectID=(int)securityService.getCurrentUserValueByKey("currentProjectID");
            return ResponseEntity.ok().body(recordService.saveTimeZoneRecord(user.getUserid(),projectID,subContract,timeZone));
        }
        return ResponseEntity.badRequest().body(null);
    }

    @Timed
    @PostMapping(value = "/saveEndTimeRecord")
    public ResponseEntity<Boolean> saveEndTimeRecord(
            @RequestParam String subContract,
            @RequestParam String endTime) {
        User user=securityService.getCurrentUser();
        if(user!=null) {
            int projectID=(int)securityService.getCurrentUserValueByKey("currentProjectID");
            return ResponseEntity.ok().body(recordService.saveEndTimeRecord(user.getUserid(),projectID,subContract,endTime));
        }
        return ResponseEntity.badRequest().body(null);
    }

    /**
     * The service returns a number; "> 0" turns it into the boolean body, so a result of 0 is
     * answered as false.
     */
    @Timed
    @PostMapping(value = "/saveSupplierRecord")
    public ResponseEntity<Boolean> saveSupplierRecord(
            @RequestParam String subContract,
            @RequestParam String supplierID,
            @RequestParam String name,
            @RequestParam String email) {
        User user=securityService.getCurrentUser();
        if(user!=null) {
            int projectID=(int)securityService.getCurrentUserValueByKey("currentProjectID");
            return ResponseEntity.ok().body(recordService.saveSupplierRecord(user.getUserid(),projectID,subContract,supplierID,name,email)>0);
        }
        return ResponseEntity.badRequest().body(null);
    }

    /**
     * Uses the DELETE verb, but the keys still arrive as request parameters.
     */
    @Timed
    @DeleteMapping(value = "/deleteSupplierRecord")
    public ResponseEntity<Boolean> deleteSupplierRecord(
            @RequestParam String subContract,
            @RequestParam String supplierID) {
        User user=securityService.getCurrentUser();
        if(user!=null) {
            int projectID=(int)securityService.getCurrentUserValueByKey("currentProjectID");
            return ResponseEntity.ok().body(recordService.deleteSupplierRecord(user.getUserid(),projectID,subContract,supplierID));
        }
        return ResponseEntity.badRequest().body(null);
    }

    /**
     * As in saveSupplierRecord, a service result above 0 becomes true.
     */
    @Timed
    @PostMapping(value = "/saveSupplierAttachRecord")
    public ResponseEntity<Boolean> saveSupplierAttachRecord(
            @RequestParam String fileName,
            @RequestParam String attachPath,
            @RequestParam String subContract,
            @RequestParam String supplierID) {
        User user=securityService.getCurrentUser();
        if(user!=null) {
            int projectID=(int)securityService.getCurrentUserValueByKey("currentProjectID");
            return ResponseEntity.ok().body(recordService.saveSupplierAttachRecord(user.getUserid(),projectID,fileName,attachPath,subContract,supplierID)>0);
        }
        return ResponseEntity.badRequest().body(null);
    }

    @Timed
    @DeleteMapping(value = "/deleteSupplierAttachRecord")
    public ResponseEntity<Boolean> deleteSupplierAttachRecord(
            @RequestParam String attachPath,
            @RequestParam String subContract,
            @RequestParam String supplierID) {
        User user=securityService.getCurrentUser();
        if(user!=null) {
            int projectID=(int)securityService.getCurrentUserValueByKey("currentProjectID");
            return ResponseEntity.ok().body(recordService.deleteSupplierAttachRecord(user.getUserid(),projectID,attachPath,subContract,supplierID));
        }
        return ResponseEntity.badRequest().body(null);
    }

    /**
     * Rebuilds the saved inquiry screen as one JSON object, reading the same stored record that
     * the save endpoints write through RecordService.
     */
    @Timed
    @GetMapping(value = "/recoveryInquireStatus")
    public ResponseEntity<JSONObject> recoveryInquireStatus(@RequestParam(required=false) String subProjectID, @RequestParam String lastSetting) {
        User user=securityService.getCurrentUser();
        // Starts as an empty object, so getSubProjectInfo receives this empty object when the
        // stored records list is empty; otherwise it ends as the matched entry, or as the last
        // entry examined when none matches.
        JSONObject record=new JSONObject();
        JSONArray records=null;
        JSONObject res=new JSONObject();
        if(user!=null) {
            int projectID=(int)securityService.getCurrentUserValueByKey("currentProjectID");
            JSONObject jo = recordService.getInquireRecord(user.getUserid(), projectID);

            // A lastSetting that StringUtil.isNull reports as missing falls back to the one stored
            // in the record.
            if (StringUtil.isNull(lastSetting)) {
                lastSetting = jo.getString("lastSetting");
            }
            // Skipped entirely when no lastSetting is known; then the response carries no
            // sub-project data. Otherwise getSubProjectInfo runs whether or not an entry matched.
            if(!StringUtil.isNull(lastSetting)) {
                res.put("lastSetting",lastSetting);
                records = jo.getJSONArray("records");
                int size=records.size();
                for (int i = 0; i < size; i++) {
                    record = records.getJSONObject(i);
                    // Subcontract names are compared without regard to case, and break keeps the
                    // first match; for example "abc" matches a stored "ABC".
                    if(record.getString("subContract").equalsIgnoreCase(lastSetting)){
                        // A subProjectID from the request wins over the stored one unless it is
                        // absent or the literal text "null"; for example, a request sending "null"
                        // with a stored "12" carries on with "12".
                        if(null==subProjectID||"null".equals(subProjectID))
                            subProjectID=record.getString("subProjectID");
                        res.put("subProjectID",subProjectID);
                        res.put("timeZone",record.getString("timeZone"));
                        res.put("endTime",record.getString("endTime"));
                        res.put("subcontractors",record.getJSONArray("subcontractors"));
                        log.debug("record.getJSONArray(\"subcontractors\")={}", record.getJSONArray("subcontractors"));
                        break;
                    }
                }
                //这里要去查询下最新的subProjectID下供应商的信息
                subProjectService.getSubProjectInfo(subProjectID, res, projectID, jo, user.getUserid(), record);
            }

            // The stored value is a comma-separated string turned into a JSON array; for example
            // "A,B," becomes ["A","B"], since String.split drops trailing empty parts.
            String trade=(String)securityService.getCurrentUserValueByKey("inquire_trade");
            if(!StringUtil.isNull(trade)){
                String[] ts=trade.split(",");
                JSONArray ja=new JSONArray();
                for(String t:ts){
                    ja.add(t);
                }
                res.put("trades",ja);
            }

            // Built the same way as trades, from the "inquire_level" value.
            String level=(String)securityService.getCurrentUserValueByKey("inquire_level");
            if(!StringUtil.isNull(level)){
                String[] ls=level.split(",");
                JSONArray ja=new JSONArray();
                for(String l:ls){
                    ja.add(l);
                }
                res.put("levels",ja);
            }
        }

        // Uses subProjectID after any replacement from the matched record above.
        if(user!=null) {
            res.put("supplierNum",subProjectService.selectQuotedSupplier(subProjectID,user.getUserid()));
        }
        // Always answers 200; without a signed-in user the body is an empty object.
        return ResponseEntity.ok().body(res);
    }

}
