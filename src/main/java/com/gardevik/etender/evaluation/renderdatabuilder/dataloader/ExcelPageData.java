/*
 * Builds the page data map for an export. It loads the base page rows and overwrites their
 * description, unit and sn from the static bill content. It then fills per-user data for each user
 * column from that column's prices and remarks. The "pte" column reads an unzipped pteBillPrice
 * JSON file and the base bill records. Every other column reads its own contractorBillPrice file
 * and the contractor records for its round and user id. One private Context is reused across the
 * user loop, and its othersInsertIndex is shared by all users and pages.
 */
package com.gardevik.etender.evaluation.renderdatabuilder.dataloader;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.gardevik.etender.domain.TenderProjectPageIndex;
import com.gardevik.etender.dto.UserColName;
import com.gardevik.etender.evaluation.common.files.StaticFileHandle;
import com.gardevik.etender.evaluation.contractorQuoted.ContractorQuotedService;
import com.gardevik.etender.evaluation.domain.BaseBillRecord;
import com.gardevik.etender.evaluation.domain.UserBillRecord;
import com.gardevik.etender.evaluation.domain.UserInfo;
import com.gardevik.etender.evaluation.dto.ProjectMutiContractorDTO;
import com.gardevik.etender.evaluation.etl.JsonFileReader;
import com.gardevik.etender.evaluation.jsondb.JsonDBThreadLocal;
import com.gardevik.etender.evaluation.mutiRounds.MutiRoundsService;
import com.gardevik.etender.evaluation.preTender.entity.BaseBillPrice;
import com.gardevik.etender.evaluation.preTender.service.BaseBillRecordService;
import com.gardevik.etender.evaluation.staticSourceData.StaticResourceService;
import com.google.common.collect.Maps;

import java.io.File;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.springframework.core.io.Resource;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

@Service
public class ExcelPageData {
    private final StaticResourceService staticResourceService;
    private final MutiRoundsService mutiRoundsService;
    private final StaticFileHandle staticFileHandle;
    private final BaseBillRecordService baseBillRecordService;
    private final ContractorQuotedService contractorQuotedService;


    protected ExcelPageData(StaticResourceService staticResourceService, MutiRoundsService mutiRoundsService, StaticFileHandle staticFileHandle, BaseBillRecordService baseBillRecordService, ContractorQuotedService contractorQuotedService) {

        this.staticResourceService = staticResourceService;
        this.mutiRoundsService = mutiRoundsService;
        this.staticFileHandle = staticFileHandle;
        this.baseBillRecordService = baseBillRecordService;
        this.contractorQuotedService = contractorQuotedService;
    }

    /**
     * Rows are merged with static content once, before the user loop. Each user then layers its
     * own values onto the same row objects, in the order of userColNames.
     */
    public TenderProjectPageIndex.PageDataMap getPageData(int projectId, List<UserColName> userColNames) throws Exception {
        TenderProjectPageIndex.PageDataMap pageDataMap = staticResourceService.loadPageData(projectId);
        JSONObject staticData = staticFileHandle.getBillContentData(projectId);
        mergeBaseRowAndStaticData(pageDataMap, staticData);
        // The thread's JSON DB is set to this project before the per-user record lookups run.
        JsonDBThreadLocal.switchDb(String.valueOf(projectId));
        Context context = new Context();
        for (UserColName user : userColNames) {
            // billPriceListToMap only adds entries. Without this clear, ids priced by an earlier
            // user but absent from this user's file would be written under this user.
            context.billPriceMap.clear();
            ptePriceAndRemarkToMap(projectId, user, context);
            contractorPriceAndRemarkToMap(projectId, user, context);
            mergePteAndContractor(pageDataMap, user, context);
        }
        return pageDataMap;
    }

    /**
     * Only rows whose id has a price for the current user get user data. createOthers receives the
     * page's row list while that list is being iterated, and pageAddOthers runs once per page
     * after the iteration, with the othersMap built for that page.
     */
    private void mergePteAndContractor(TenderProjectPageIndex.PageDataMap pageDataMap, UserColName user, Context context) {
        OthersPageData excelOthersData = new OthersPageData();
        pageDataMap.pageDatas.values().forEach(pageData -> {
            // Keys sort in descending string order, so "2" comes before "10", since "2" compares
            // greater than "10".
            Map<String, List<TenderProjectPageIndex.PageTreeData>> othersMap = new TreeMap<>(Comparator.reverseOrder());
            pageData.pageDatas.forEach(row -> {
                if (context.billPriceMap.containsKey(row.id)) {
                    Map<String, Object> userData = row.initUserData(user);
                    BaseBillPrice baseBillPrice = context.billPriceMap.get(row.id);
                    // Runs before the user values are written. For the pte column it overwrites
                    // the row-level trade and element codes.
                    tradeAndElementCode(user, row, baseBillPrice);
                    userData.put("quoted", baseBillPrice.getQuoted());
                    userData.put("adjustnetrateexp", baseBillPrice.billRateValue());
                    userData.put("adjustnetamount", baseBillPrice.getAmount());
                    userData.put("adjustbreakdown", baseBillPrice.getBreakdown());
                    userData.put("remark", getRemarkValue(row, user, context));
                    extendQty(row, userData, baseBillPrice);
                    excelOthersData.createOthers(row, baseBillPrice, pageData.pageDatas, othersMap, context.othersInsertIndex, user);
                }
            });
            excelOthersData.pageAddOthers(pageData.pageDatas, othersMap, context.othersInsertIndex);
        });
    }

    /**
     * Trade and element codes live in the row data shared by all users, not in per-user data. Only
     * the pte column's price record sets them.
     */
    private void tradeAndElementCode(UserColName user, TenderProjectPageIndex.PageTreeData row, BaseBillPrice baseBillPrice) {
        if (user.index.equals("pte")) {
            row.rowData.put("tradecode", baseBillPrice.getTradeCode());
            row.rowData.put("elementcode", baseBillPrice.getElementCode());
        }
    }

    /**
     * Keys containing "qty_" go to the row data shared by all users, and a later user overwrites
     * an earlier one's value. Other keys go to this user's data. For example, extend
     * {"qty_a":5,"rate":3} sets rowData.qty_a to 5 and userData.rate to 3. A null or empty extend
     * map adds nothing.
     */
    private void extendQty(TenderProjectPageIndex.PageTreeData row, Map<String, Object> userData, BaseBillPrice baseBillPrice) {
        Map<String, Object> extendMap = (Map<String, Object>) baseBillPrice.getExtend();
        if (CollectionUtils.isEmpty(extendMap)) {
            return;
        }
        for (Map.Entry<String, Object> entry : extendMap.entrySet()) {
            if (entry.getKey().contains("qty_")) {
                row.rowData.put(entry.getKey(), entry.getValue());
                continue;
            }
            userData.put(entry.getKey(), entry.getValue());
        }
    }

    /**
     * Returns the record of the remark matched by row id, from the pte map for the pte column and
     * from the contractor map otherwise. It returns null when no remark exists for the row.
     */
    private Object getRemarkValue(TenderProjectPageIndex.PageTreeData row, UserColName user, Context context) {
        Object remark = null;
        if (user.index.equals("pte")) {
            if (context.pteRemark.get(row.id) != null) {
                remark = context.pteRemark.get(row.id).getRecord();
            }
            return remark;
        }
        if (context.contractorRemark.get(row.id) != null) {
            remark = context.contractorRemark.get(row.id).getRecord();
        }
        return remark;
    }

    /**
     * Static content is keyed by the row id as a string. Rows without an entry keep their values.
     * Matched rows have description, unit and sn replaced, and a field missing from the entry
     * becomes null.
     */
    private void mergeBaseRowAndStaticData(TenderProjectPageIndex.PageDataMap pageDataMap, JSONObject staticData) {
        pageDataMap.pageDatas.values().forEach(pageData -> {
            pageData.pageDatas.forEach(row -> {
                String id = String.valueOf(row.id);
                if (staticData.containsKey(id)) {
                    JSONObject staticContent = staticData.getJSONObject(id);
                    row.description = staticContent.getString("description");
                    row.unit = staticContent.getString("unit");
                    row.rowData.put("sn", staticContent.getString("sn"));
                }
            });
        });
    }

    /**
     * The unzipped file is a JSON object whose "ptePrice" property holds the array of price
     * records.
     */
    private void getPtePrice(int projectId, Context context) throws Exception {

        Resource contractor = staticFileHandle.loadUnZipFile(projectId, "pteBillPrice");
        File contractorFile = contractor.getFile();
        String contractorString = JsonFileReader.readFileToString(contractorFile);
        JSONObject contractorJson = JSONObject.parseObject(contractorString);
        List<BaseBillPrice> billitems = JSONArray.parseArray(contractorJson.getString("ptePrice"), BaseBillPrice.class);
        billPriceListToMap(context.billPriceMap, billitems);
    }

    /**
     * Does nothing for contractor columns. pteRemark is never cleared, so records loaded here
     * overwrite by id.
     */
    private void ptePriceAndRemarkToMap(int projectId, UserColName user, Context context) throws Exception {
        if (user.index.equals("pte")) {
            pteRemarkToMap(context.pteRemark, baseBillRecordService.findAll());
            getPtePrice(projectId, context);
        }
    }

    /**
     * Does nothing for the pte column. The contractor's prices go into the shared billPriceMap,
     * and its remarks are keyed by row id.
     */
    private void contractorPriceAndRemarkToMap(int projectId, UserColName user, Context context) throws Exception {
        if (!user.index.equals("pte")) {
            getContractorPrice(projectId, user.mutiRoundId, user.userId, context);
            List<UserBillRecord> contractorList = contractorQuotedService.getAllConRecord(projectId, user.mutiRoundId, user.userId);
            // A fresh map for each contractor, so remarks from an earlier contractor cannot match
            // this one's rows.
            context.contractorRemark = Maps.newHashMap();
            contractorRemarkToMap(context.contractorRemark, contractorList);
        }
    }

    /**
     * Looks up the user for this project, round and user id, then locates that user's
     * contractorBillPrice file by the email and user id. Unlike the pte file, this file's content
     * is a top-level JSON array.
     */
    private void getContractorPrice(int projectId, int mutiRoundsId, String userId, Context context) throws Exception {
        UserInfo userInfo = mutiRoundsService.findUserInfoByIds(projectId, mutiRoundsId, userId);
        ProjectMutiContractorDTO projectMutiContractorDTO = mutiUserInfo(projectId, mutiRoundsId, userInfo);
        Resource contractor = staticFileHandle.loadContractorJsonFile(projectMutiContractorDTO, "contractorBillPrice");
        File contractorFile = contractor.getFile();
        String contractorString = JsonFileReader.readFileToString(contractorFile);
        List<BaseBillPrice> billitems = JSONArray.parseArray(contractorString, BaseBillPrice.class);
        billPriceListToMap(context.billPriceMap, billitems);
    }

    private ProjectMutiContractorDTO mutiUserInfo(int projectId, int mutiRoundsId, UserInfo userInfo) {
        return new ProjectMutiContractorDTO(projectId, mutiRoundsId, userInfo.getEmail(), userInfo.getUserId());
    }

    /**
     * Keys prices by id, and a duplicate id keeps the last record. A null or empty list leaves the
     * map unchanged.
     */
    private void billPriceListToMap(Map<Integer, BaseBillPrice> billitemMap, List<BaseBillPrice> billitems) {
        if (billitems != null && !billitems.isEmpty()) {
            billitems.forEach(billitem -> {
                billitemMap.put(billitem.getId(), billitem);
            });
        }
    }

    private void pteRemarkToMap(Map<Integer, BaseBillRecord> pteRemarkMap, List<BaseBillRecord> pteRemarkList) {
        if (pteRemarkList != null && !pteRemarkList.isEmpty()) {
            pteRemarkList.forEach(billRemark -> {
                pteRemarkMap.put(billRemark.getId(), billRemark);
            });
        }
    }

    /**
     * The record's row id is a string parsed to an int, so a non-numeric row id throws
     * NumberFormatException.
     */
    private void contractorRemarkToMap(Map<Integer, UserBillRecord> contractorMap, List<UserBillRecord> contractorList) {
        if (contractorList != null && !contractorList.isEmpty()) {
            contractorList.forEach(billRemark -> {
                contractorMap.put(Integer.parseInt(billRemark.getRowId()), billRemark);
            });
        }
    }

    /**
     * Scratch state for one getPageData call. billPriceMap is cleared per user, contractorRemark
     * is replaced per contractor, and pteRemark and othersInsertIndex carry over across users.
     */
    private static class Context {
        Map<String, Integer> othersInsertIndex = Maps.newHashMap();
        public Map<Integer, BaseBillPrice> billPriceMap = new HashMap<>();
        public Map<Integer, BaseBillRecord> pteRemark = new HashMap<>();
        public Map<Integer, UserBillRecord> contractorRemark = new HashMap<>();
    }
}
