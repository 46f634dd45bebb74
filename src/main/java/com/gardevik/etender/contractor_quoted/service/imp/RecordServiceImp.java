/*
 * Serves two kinds of inquiry data for a project. loadInquireRecord and loadQuoteRecord join each
 * sent inquiry row with its sub-project, found in a map built by subprojects, to add the
 * sub-project name and deadline. The other public methods edit one user's unsent page settings,
 * stored as JSON text under the key made by inquireKey. Each one loads the object through
 * getInquireRecord, finds or creates the nested entry with setting, supplier and find, changes it
 * in memory and writes the whole object back with save. Nothing is cached between calls, so each
 * edit is a separate read and rewrite of the stored record.
 */
package com.gardevik.etender.contractor_quoted.service.imp;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.gardevik.etender.contractor_quoted.service.i.RecordService;
import com.gardevik.etender.dao.RecordMapper;
import com.gardevik.etender.dao.SubprojectMapper;
import com.gardevik.etender.dao.Supplier_SubprojectMapper;
import com.gardevik.etender.domain.Record;
import com.gardevik.etender.domain.Subproject;
import com.gardevik.etender.domain.Supplier_Subproject;
import com.gardevik.etender.dto.InquireRecord;
import com.gardevik.etender.dto.QuoteRecord;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.springframework.stereotype.Service;

/**
 * 询价、报价记录: 项目各分包工程发出的询价 (t_supplier_subproject) 及分包商的报价进度;
 * 用户在项目询价页面上尚未发出的设置 (t_record, 每个用户、项目一条), 形如
 * {"lastSetting": 分包, "records": [{"subContract", "subProjectID", "timeZone", "endTime",
 * "subcontractors": [{"supplierID", "name", "email", "attachments": [{"fileName", "attachPath"}]}]}]}
 */
@Service
public class RecordServiceImp implements RecordService {

    private final Supplier_SubprojectMapper supplierSubprojectMapper;
    private final SubprojectMapper subprojectMapper;
    private final RecordMapper recordMapper;

    public RecordServiceImp(Supplier_SubprojectMapper supplierSubprojectMapper, SubprojectMapper subprojectMapper,
                            RecordMapper recordMapper) {
        this.supplierSubprojectMapper = supplierSubprojectMapper;
        this.subprojectMapper = subprojectMapper;
        this.recordMapper = recordMapper;
    }

    /**
     * 项目的询价记录: 每个分包工程发给每个分包商一条, 带报价进度
     */
    @Override
    public List<InquireRecord> loadInquireRecord(int tenderId) {
        // The map is built once per call, so each row below costs a map lookup instead of a query.
        // A row whose sub-project is not in the map gets a null name and end time.
        Map<Integer, Subproject> subprojects = subprojects(tenderId);
        List<InquireRecord> records = Lists.newArrayList();
        // Passes null as the email here, where loadQuoteRecord passes the supplier's email.
        for (Supplier_Subproject ss : supplierSubprojectMapper.loadByProjectId(tenderId, null)) {
            Subproject sp = subprojects.get(ss.getSubprojectid());
            InquireRecord r = new InquireRecord();
            r.setSubProjectID(ss.getSubprojectid());
            r.setSubProjectName(sp == null ? null : sp.getName());
            r.setEndTime(sp == null ? null : sp.getEndtime());
            r.setName(ss.getName());
            r.setEmail(ss.getEmail());
            r.setContacts(ss.getContacts());
            r.setTelephone(ss.getTelephone());
            r.setSendTime(ss.getCreatetime());
            r.setReceivedTime(ss.getReceivedtime());
            r.setFirstSaveTime(ss.getFirstsavetime());
            r.setSubmitTime(ss.getSubmittime());
            records.add(r);
        }
        return records;
    }

    /**
     * 分包商 (邮箱 email) 在项目中的报价记录: 收到询价的每个分包工程一条
     */
    @Override
    public List<QuoteRecord> loadQuoteRecord(Integer tenderId, String email) {
        // tenderId is unboxed when passed to subprojects, so it must not be null.
        Map<Integer, Subproject> subprojects = subprojects(tenderId);
        List<QuoteRecord> records = Lists.newArrayList();
        // With no email there is nothing to match, so an empty list is returned instead of passing
        // null to loadByProjectId as loadInquireRecord does.
        if (email == null) {
            return records;
        }
        for (Supplier_Subproject ss : supplierSubprojectMapper.loadByProjectId(tenderId, email)) {
            Subproject sp = subprojects.get(ss.getSubprojectid());
            QuoteRecord r = new QuoteRecord();
            r.setSubProjectID(ss.getSubprojectid());
            r.setSubProjectName(sp == null ? null : sp.getName());
            r.setEndTime(sp == null ? null : sp.getEndtime());
            r.setEmail(ss.getEmail());
            r.setSendTime(ss.getCreatetime());
            r.setReceivedTime(ss.getReceivedtime());
            r.setFirstSaveTime(ss.getFirstsavetime());
            r.setSubmitTime(ss.getSubmittime());
            records.add(r);
        }
        return records;
    }

    /**
     * Maps each sub-project id to its sub-project for the project. If two rows share an id, the
     * later one wins.
     */
    private Map<Integer, Subproject> subprojects(int projectId) {
        Map<Integer, Subproject> m = Maps.newHashMap();
        for (Subproject sp : subprojectMapper.getAllSubProjects(projectId)) {
            m.put(sp.getSubprojectid(), sp);
        }
        return m;
    }

    /**
     * 用户 userId 在项目 prjId 询价页面上尚未发出的设置 (没有时 records 为空)
     */
    @Override
    public JSONObject getInquireRecord(String userId, int prjId) {
        // The stored text is read under inquireKey and turned into an object by Record.getRecord.
        // A missing records array is added here so every editing method can call add on it without
        // a null check.
        JSONObject inquire = Record.getRecord(recordMapper.findOne(inquireKey(userId, prjId)));
        if (inquire.getJSONArray("records") == null) {
            inquire.put("records", new JSONArray());
        }
        return inquire;
    }

    @Override
    public boolean saveSubContractRecord(String userId, int prjId, String subContract, String subProjectID) {
        // The three setters all go through saveSetting with a different key. So each one also
        // creates the sub-contract entry when it is missing and marks it as lastSetting.
        return saveSetting(userId, prjId, subContract, "subProjectID", subProjectID);
    }

    @Override
    public boolean saveTimeZoneRecord(String userId, int prjId, String subContract, String timeZone) {
        return saveSetting(userId, prjId, subContract, "timeZone", timeZone);
    }

    @Override
    public boolean saveEndTimeRecord(String userId, int prjId, String subContract, String endTime) {
        return saveSetting(userId, prjId, subContract, "endTime", endTime);
    }

    /**
     * 把分包商加入 (已有时更新) 分包 subContract 的询价对象, 返回该分包的分包商数
     */
    @Override
    public int saveSupplierRecord(String userId, int prjId, String subContract, String supplierID, String name, String email) {
        JSONObject inquire = getInquireRecord(userId, prjId);
        // setting creates the entry and its subcontractors array when they are missing, so
        // subcontractors is never null here. It also moves lastSetting to this sub-contract.
        JSONArray subcontractors = setting(inquire, subContract).getJSONArray("subcontractors");
        // Suppliers are matched by id ignoring case, so saving "S1" after "s1" updates that entry
        // instead of adding one. With two suppliers saved, repeating the first still returns 2.
        JSONObject supplier = find(subcontractors, "supplierID", supplierID);
        if (supplier == null) {
            supplier = new JSONObject();
            supplier.put("supplierID", supplierID);
            subcontractors.add(supplier);
        }
        supplier.put("name", name);
        supplier.put("email", email);
        // The whole object is written back, including the lastSetting change made by setting.
        save(userId, prjId, inquire);
        return subcontractors.size();
    }

    /**
     * 从分包 subContract 的询价对象中去掉分包商; 没有记过它时不改动, 返回 false
     */
    @Override
    public boolean deleteSupplierRecord(String userId, int prjId, String subContract, String supplierID) {
        JSONObject inquire = getInquireRecord(userId, prjId);
        // Looked up with find instead of setting, so a delete never creates an entry or changes
        // lastSetting.
        JSONObject setting = find(inquire.getJSONArray("records"), "subContract", subContract);
        // supplier returns null both when the sub-contract entry is missing and when the id is not
        // in it.
        JSONObject supplier = supplier(setting, supplierID);
        if (supplier == null) {
            return false;
        }
        setting.getJSONArray("subcontractors").remove(supplier);
        save(userId, prjId, inquire);
        return true;
    }

    /**
     * 给分包 subContract 中记过的分包商加一个附件 (attachPath 已有时更新文件名), 返回它的附件数; 没有记过该分包商时返回 0
     */
    @Override
    public int saveSupplierAttachRecord(String userId, int prjId, String fileName, String attachPath, String subContract, String supplierID) {
        JSONObject inquire = getInquireRecord(userId, prjId);
        // As in deleteSupplierRecord, nothing is created when the sub-contract or the supplier is
        // unknown. Only the attachments list may be created below.
        JSONObject supplier = supplier(find(inquire.getJSONArray("records"), "subContract", subContract), supplierID);
        if (supplier == null) {
            return 0;
        }
        JSONArray attachments = supplier.getJSONArray("attachments");
        if (attachments == null) {
            attachments = new JSONArray();
            supplier.put("attachments", attachments);
        }
        // Attachments are keyed by attachPath ignoring case. Saving the same path twice keeps one
        // entry and only replaces its fileName.
        JSONObject attach = find(attachments, "attachPath", attachPath);
        if (attach == null) {
            attach = new JSONObject();
            attach.put("attachPath", attachPath);
            attachments.add(attach);
        }
        attach.put("fileName", fileName);
        save(userId, prjId, inquire);
        return attachments.size();
    }

    @Override
    public boolean deleteSupplierAttachRecord(String userId, int prjId, String attachPath, String subContract, String supplierID) {
        JSONObject inquire = getInquireRecord(userId, prjId);
        JSONObject supplier = supplier(find(inquire.getJSONArray("records"), "subContract", subContract), supplierID);
        // A missing supplier, attachments array or path all leave attach null. The result is then
        // false and nothing is saved.
        JSONObject attach = supplier == null ? null : find(supplier.getJSONArray("attachments"), "attachPath", attachPath);
        if (attach == null) {
            return false;
        }
        supplier.getJSONArray("attachments").remove(attach);
        save(userId, prjId, inquire);
        return true;
    }

    private boolean saveSetting(String userId, int prjId, String subContract, String key, String value) {
        JSONObject inquire = getInquireRecord(userId, prjId);
        // setting creates the entry if needed and updates lastSetting, so even a first call for a
        // new sub-contract succeeds. The result is always true.
        setting(inquire, subContract).put(key, value);
        save(userId, prjId, inquire);
        return true;
    }

    /**
     * 分包 subContract 的设置 (没有时新建), 并记为最近一次设置的分包 (lastSetting)
     */
    private static JSONObject setting(JSONObject inquire, String subContract) {
        // lastSetting is updated on every call, before the lookup. This includes supplier edits
        // that only read the entry.
        inquire.put("lastSetting", subContract);
        JSONArray records = inquire.getJSONArray("records");
        JSONObject setting = find(records, "subContract", subContract);
        if (setting == null) {
            setting = new JSONObject();
            setting.put("subContract", subContract);
            records.add(setting);
        }
        // An entry read from storage may lack the array, so it is added here as well as for new
        // entries.
        if (setting.getJSONArray("subcontractors") == null) {
            setting.put("subcontractors", new JSONArray());
        }
        return setting;
    }

    private static JSONObject supplier(JSONObject setting, String supplierID) {
        return setting == null ? null : find(setting.getJSONArray("subcontractors"), "supplierID", supplierID);
    }

    /**
     * array 中 key 为 value (不分大小写) 的一项, 没有时为 null
     */
    private static JSONObject find(JSONArray array, String key, String value) {
        // A null array counts as empty. value must not be null because equalsIgnoreCase is called
        // on it. An item that lacks the key gives null and simply does not match.
        for (int i = 0; array != null && i < array.size(); i++) {
            if (value.equalsIgnoreCase(array.getJSONObject(i).getString(key))) {
                return array.getJSONObject(i);
            }
        }
        return null;
    }

    private void save(String userId, int prjId, JSONObject inquire) {
        // Replaces the stored text for the key with the serialized JSON of the whole object.
        recordMapper.save(inquireKey(userId, prjId), inquire.toJSONString());
    }

    private static String inquireKey(String userId, int prjId) {
        // For example, user "u7" and project 12 give "inquire/u7/12", which is one record per user
        // and project.
        return "inquire/" + userId + "/" + prjId;
    }

    /*
     * 以下方法在当前代码中没有调用方, 无从确定其行为。
     */

    @Override
    public boolean saveInquireRecord(String userId, int prjId, JSONObject data) {
        throw noCaller();
    }

    @Override
    public JSONObject getFilter(String sid, String prjId) {
        throw noCaller();
    }

    @Override
    public boolean saveFilter(String sid, String prjId, JSONObject value) {
        throw noCaller();
    }

    @Override
    public Set<String> loadFilter(String status, String subid) {
        throw noCaller();
    }

    @Override
    public void samePrevUploadFile(Subproject sub, int tenderId, int supplierId, String sid) {
        throw noCaller();
    }

    @Override
    public Set<String> loadFilter(String sid, String query, String status) {
        throw noCaller();
    }

    private static UnsupportedOperationException noCaller() {
        return new UnsupportedOperationException("RecordService: no caller in the current code");
    }
}
