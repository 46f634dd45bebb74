/*
 * Builds extra rows for the "others" cost entries attached to a bill item and splices them into a
 * page's flat row list. createOthers checks the parent row, creates one PageTreeData per entry,
 * stores the group in othersMap under the key "pageId-id", and records in othersInsertIndex the
 * position just after the parent row. pageAddOthers must run after every createOthers call for the
 * page list. It inserts each group at its recorded position and moves the recorded positions of
 * later groups on the same page down by the group's size. The two maps are the state the two calls
 * share.
 */
package com.gardevik.etender.evaluation.renderdatabuilder.dataloader;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.gardevik.etender.domain.TenderProjectPageIndex;
import com.gardevik.etender.dto.UserColName;
import com.gardevik.etender.evaluation.convertor.StaticConsts;
import com.gardevik.etender.evaluation.preTender.entity.BaseBillPrice;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.springframework.util.CollectionUtils;

public class OthersPageData {
    //计算其他费用需要加载的sheet页节点id及其数据
    public void createOthers(TenderProjectPageIndex.PageTreeData pageTreeData, BaseBillPrice baseBillPrice,
                             List<TenderProjectPageIndex.PageTreeData> pageDatas, Map<String, List<TenderProjectPageIndex.PageTreeData>> othersMap,
                             Map<String, Integer> othersInsertIndex, UserColName user){
        // Only a parent row whose rowData flag is 3 and whose bill price has a non-empty others
        // list gets child rows.
        if (noNeedInsert(pageTreeData, baseBillPrice)) return;
        // The key joins page and node id, e.g. page 12 and node 345 give "12-345". pageAddOthers
        // later cuts the page part back out of it at the '-'.
        String uniqueId = pageTreeData.pageId+"-"+pageTreeData.id;
        List<TenderProjectPageIndex.PageTreeData> othersData = Lists.newArrayList();
        // Registers a new, empty group under the key, replacing any group already stored for it.
        // The loop below fills it through the captured reference.
        othersMap.put(uniqueId, othersData);
        // One row is created per entry, in list order. pageAddOthers depends on this order when it
        // inserts the rows.
        baseBillPrice.others.stream().forEach(others -> {
            TenderProjectPageIndex.PageTreeData newRowData = new TenderProjectPageIndex.PageTreeData();
            newRowData.rowData = Maps.newHashMap();
            Map<String, Object> userData = newRowData.initUserData(user);
            othersData.add(newRowData);
            setRowProperty(userData, others, newRowData, pageTreeData);
            // Prefixes the entry's serial number with the user index, e.g. index 2 and "A1" give
            // "2:A1".
            newRowData.rowData.put("sn", user.index+":"+others.getStringValue(others.getSn()));
            setOthersExtends(others,newRowData,userData);
        });
        // Must run after the group is registered, so that pageAddOthers finds both a list and a
        // position for every key.
        othersInsertIndex(othersInsertIndex, uniqueId, pageTreeData, pageDatas);
    }

    /**
     * Copies price, rate and amount into the per-user map returned by initUserData, and copies
     * quantity, types, unit and code into the shared rowData. The new row becomes a child of the
     * parent through p = parent id, and it inherits the parent's rId, pageId and reportPageType.
     * The value 7 is written both to rowData and to the reportitemtype field.
     */
    private void setRowProperty(Map<String, Object> userData, BaseBillPrice others, TenderProjectPageIndex.PageTreeData newRowData, TenderProjectPageIndex.PageTreeData pageTreeData) {
        userData.put("quoted",others.getQuoted());
        userData.put("adjustnetrateexp",others.billRateValue());
        userData.put("adjustnetamount",others.getAmount());
        newRowData.id = others.getId();
        newRowData.p = pageTreeData.id;
        newRowData.rId = pageTreeData.rId;
        newRowData.pageId = pageTreeData.pageId;
        newRowData.reportPageType = pageTreeData.reportPageType;
        newRowData.rowData.put("qty",others.qty);
        newRowData.rowData.put("pricetype" ,others.getPricetype());
        newRowData.rowData.put("ratetype" ,others.getRatetype());
        newRowData.rowData.put("itemType", others.getItemType());
        newRowData.rowData.put("reportitemtype", 7);
        newRowData.rowData.put("flag", StaticConsts.OTHERS);
        newRowData.reportitemtype = 7;
        newRowData.description = others.getStringValue(others.getDescription());
        newRowData.rowData.put("unit", others.getUnit());
        newRowData.rowData.put("bqcode",others.getBqcode());
    }

    /**
     * Records the position only the first time a key is seen, so a later call cannot move it. The
     * position is the slot right after the parent: a parent at index 4 gives 5. If the parent is
     * absent from pageDatas, indexOf returns -1 and the position becomes 0.
     */
    private void othersInsertIndex(Map<String, Integer> othersInsertIndex, String uniqueId, TenderProjectPageIndex.PageTreeData pageTreeData, List<TenderProjectPageIndex.PageTreeData> pageDatas) {
        Object headIndex = othersInsertIndex.get(uniqueId);
        if(Objects.isNull(headIndex)){
            othersInsertIndex.put(uniqueId, pageDatas.indexOf(pageTreeData)+1);
        }
    }

    /**
     * Inserts each group into pageDatas. It then adjusts othersInsertIndex, because every
     * insertion shifts all later rows of the list.
     */
    public void pageAddOthers(List<TenderProjectPageIndex.PageTreeData> pageDatas, Map<String, List<TenderProjectPageIndex.PageTreeData>> othersMap, Map<String, Integer> othersInsertIndex) {
        for (Map.Entry<String, List<TenderProjectPageIndex.PageTreeData>> entry : othersMap.entrySet()) {
            List<TenderProjectPageIndex.PageTreeData> othersList = entry.getValue();
            //对其他费用组数据进行逆序，保持用户手动添加的顺序
            Collections.reverse(othersList);
            // Unboxing to int needs an entry for every key in othersMap; createOthers always
            // writes both.
            int index = othersInsertIndex.get(entry.getKey());
            // Keeps the page part with its dash, e.g. "12-" from "12-345". The dash stops page
            // "123" from matching page "12".
            String pagePrefix = entry.getKey().substring(0, entry.getKey().indexOf('-') + 1);
            // Every row goes in at the same index, which reverses the order again. For [a,b,c],
            // reversed to [c,b,a], inserting c, then b, then a at 5 leaves a,b,c. This also
            // changes the list stored in othersMap.
            othersList.stream().forEach(others -> pageDatas.add(othersInsertIndex.get(entry.getKey()), others));
            // Other groups on the same page whose position lies below this one move down by this
            // group's size. For example, 3 rows inserted at 5 move a group recorded at 9 to 12.
            for (Map.Entry<String, Integer> insertEntry : othersInsertIndex.entrySet()) {
                if (!insertEntry.getKey().equals(entry.getKey()) && insertEntry.getKey().startsWith(pagePrefix) && insertEntry.getValue() != null && insertEntry.getValue() > index) {
                    insertEntry.setValue(insertEntry.getValue() + othersList.size());
                }
            }
            // Moves this group's own position past its inserted rows.
            othersInsertIndex.put(entry.getKey() , index+othersList.size());
        }
    }

    /**
     * Returns false only when rowData exists, holds "flag" equal to 3, and others is non-empty.
     * The cast requires the flag to be stored as an Integer.
     */
    private boolean noNeedInsert(TenderProjectPageIndex.PageTreeData pageTreeData, BaseBillPrice baseBillPrice) {
        if(!Objects.isNull(pageTreeData.rowData) && pageTreeData.rowData.containsKey("flag")){
            int flag = (int) pageTreeData.rowData.get("flag");
            if(flag == 3 && !CollectionUtils.isEmpty(baseBillPrice.others)){
                return false;
            }
            return true;
        }
        return true;
    }

    /**
     * Reads the extend object's text as JSON. Keys containing "qty_" go into the shared rowData,
     * and keys containing "adjustnetamount_" go into the per-user map. The lists of matched keys
     * are stored so later readers know which dynamic keys this row carries. When extend is null,
     * neither key list is written.
     */
    private void setOthersExtends(BaseBillPrice others,  TenderProjectPageIndex.PageTreeData newRowData,
                                  Map<String, Object> userData) {
        if(others.extend != null){
            JSONArray qtyExtendKey = new JSONArray();
            JSONArray amountExtendKey = new JSONArray();
            JSONObject othersExtend = JSONObject.parseObject(String.valueOf(others.extend));
            for (Map.Entry<String, Object> entry : othersExtend.entrySet()) {
                if(entry.getKey().contains("qty_") ){
                    newRowData.rowData.put(entry.getKey(), entry.getValue());
                    qtyExtendKey.add(entry.getKey());
                }
                if(entry.getKey().contains("adjustnetamount_")){
                    userData.put(entry.getKey(), entry.getValue());
                    amountExtendKey.add(entry.getKey());
                }
            }
            newRowData.rowData.put("qty_extend_key", qtyExtendKey);
            newRowData.rowData.put("amount_extend_key", amountExtendKey);
        }
    }
}
