package com.gardevik.etender.contractor_quoted.service.imp;

import com.alibaba.fastjson.JSONObject;
import com.gardevik.etender.contractor_quoted.service.i.RecordService;
import com.gardevik.etender.dao.SubprojectMapper;
import com.gardevik.etender.dao.Supplier_SubprojectMapper;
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
 * 询价、报价记录: 项目各分包工程发出的询价 (t_supplier_subproject) 及分包商的报价进度
 */
@Service
public class RecordServiceImp implements RecordService {

    private final Supplier_SubprojectMapper supplierSubprojectMapper;
    private final SubprojectMapper subprojectMapper;

    public RecordServiceImp(Supplier_SubprojectMapper supplierSubprojectMapper, SubprojectMapper subprojectMapper) {
        this.supplierSubprojectMapper = supplierSubprojectMapper;
        this.subprojectMapper = subprojectMapper;
    }

    /**
     * 项目的询价记录: 每个分包工程发给每个分包商一条, 带报价进度
     */
    @Override
    public List<InquireRecord> loadInquireRecord(int tenderId) {
        Map<Integer, Subproject> subprojects = subprojects(tenderId);
        List<InquireRecord> records = Lists.newArrayList();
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
     * 分包商 (邮箱 sub) 在项目中的报价记录: 收到询价的每个分包工程一条
     */
    @Override
    public List<QuoteRecord> loadQuoteRecord(Integer tenderId, String sub) {
        Map<Integer, Subproject> subprojects = subprojects(tenderId);
        List<QuoteRecord> records = Lists.newArrayList();
        if (sub == null) {
            return records;
        }
        for (Supplier_Subproject ss : supplierSubprojectMapper.loadByProjectId(tenderId, sub)) {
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

    private Map<Integer, Subproject> subprojects(int projectId) {
        Map<Integer, Subproject> m = Maps.newHashMap();
        for (Subproject sp : subprojectMapper.getAllSubProjects(projectId)) {
            m.put(sp.getSubprojectid(), sp);
        }
        return m;
    }

    /*
     * 以下方法在当前代码中没有调用方 (调用它们的是旧版 web/rest/RecordController, 不参与构建), 无从确定其行为。
     */

    @Override
    public JSONObject getInquireRecord(String userId, int prjId) {
        throw noCaller();
    }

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
    public boolean saveSubContractRecord(String status, int subid, String supplierId, String remark) {
        throw noCaller();
    }

    @Override
    public boolean saveTimeZoneRecord(String sid, int pId, String supplierId, String remark) {
        throw noCaller();
    }

    @Override
    public boolean saveEndTimeRecord(String sid, int pId, String supplierId, String remark) {
        throw noCaller();
    }

    @Override
    public int saveSupplierRecord(String sid, int projectId, String supplierId, String remark, String status, String remark1) {
        throw noCaller();
    }

    @Override
    public boolean deleteSupplierRecord(String attachId, int procjetId, String supplierId, String remark) {
        throw noCaller();
    }

    @Override
    public int saveSupplierAttachRecord(String sid, int pId, String name, String status, String supplierId, String remark) {
        throw noCaller();
    }

    @Override
    public boolean deleteSupplierAttachRecord(String fileguid, int tenderId, String attachType, String remark, String createType) {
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
