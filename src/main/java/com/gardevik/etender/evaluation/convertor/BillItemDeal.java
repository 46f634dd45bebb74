/*
 * Turns each cached page-tree row with a nonzero billitemid into a Billitem and records it in the
 * shared EvaluationFileBeanCache, except rows flagged as continuations, whose ids are only grouped
 * under their bill item. deal walks cache.billItemPageTreeDatas in order and fills each item from
 * the row's rowData map. Along the way it builds several cache maps (paMap, paLinkMap, the
 * subtotal heading maps), so a row that refers to another row links only if that row was walked
 * first. The item's type, pricetype and itemType are written back onto the row. Any exception is
 * printed and rethrown as a RuntimeException.
 */
package com.gardevik.etender.evaluation.convertor;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.gardevik.etender.common.util.DataUtil;
import com.gardevik.etender.common.util.ProjectFileUtil;
import com.gardevik.etender.domain.TenderProjectPageIndex;
import com.gardevik.etender.evaluation.common.SumarryType;
import com.gardevik.etender.evaluation.domain.Billitem;
import com.gardevik.etender.dto.Itembreakdown;
import com.google.common.base.Objects;
import com.google.common.collect.Lists;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.springframework.util.StringUtils;

/**
 * Keeps no state of its own besides the cache, which deal changes in place; a second call on the
 * same cache appends every bill item to cache.billItems again.
 */
public class BillItemDeal {
    protected ProjectFileUtil.EvaluationFileBeanCache cache;

    public BillItemDeal(ProjectFileUtil.EvaluationFileBeanCache cache) {
        this.cache = cache;
    }

    public void deal() {
        try {
            cache.billItemPageTreeDatas.forEach(billItemPageTreeData -> {
                // Rows with no billitemid, or with 0, are skipped entirely; the cast expects the
                // value to be an Integer.
                if (billItemPageTreeData.rowData.containsKey("billitemid") && (int) billItemPageTreeData.rowData.get("billitemid") != 0) {
                    // Continuation rows produce no Billitem: their page-tree ids go into the first
                    // inner list stored under their billitemid. For example, rows with ids 5 and 9
                    // and billitemid 12 leave the entry 12 -> [[5, 9]].
                    if (billItemPageTreeData.rowData.containsKey("addcontinueflag") && (Boolean) billItemPageTreeData.rowData.get("addcontinueflag")) {
                        int billitemid = (int) billItemPageTreeData.rowData.get("billitemid");
                        List<List<Integer>> billItemPageTreeDataListList = null;
                        if (cache.continbillItemToPageTreeDataTreeMap.containsKey(billitemid)) {
                            billItemPageTreeDataListList = cache.continbillItemToPageTreeDataTreeMap.get(billitemid);
                        } else {
                            // The outer list is created holding one empty inner list, so the
                            // get(0) below always succeeds.
                            billItemPageTreeDataListList = Lists.newArrayList();
                            billItemPageTreeDataListList.add(Lists.newArrayList());
                            cache.continbillItemToPageTreeDataTreeMap.put(billitemid, billItemPageTreeDataListList);
                        }
                        billItemPageTreeDataListList.get(0).add(billItemPageTreeData.id);
                    } else {
                        Billitem bi = new Billitem();
                        boolean isHaveQtyAmountConstantor = false;
                        // Pages in isPageHaveQTYAMOUNTForCon skip the expand-column parsing
                        // further down.
                        if (cache.isPageHaveQTYAMOUNTForCon.contains(billItemPageTreeData.pageId)) {
                            isHaveQtyAmountConstantor = true;
                        }

                        List<TenderProjectPageIndex.PageTreeData> billItemPageTreeDataList = null;
                        if (cache.billItemToPageTreeDataTreeMap.containsKey(bi)) {
                            billItemPageTreeDataList = cache.billItemToPageTreeDataTreeMap.get(bi);
                        } else {
                            billItemPageTreeDataList = Lists.newArrayList();
                            cache.billItemToPageTreeDataTreeMap.put(bi, billItemPageTreeDataList);
                        }
                        billItemPageTreeDataList.add(billItemPageTreeData);
                        // The page's element tree decides below whether extend mode applies and
                        // which itemkind the page has.
                        TenderProjectPageIndex.ElementTree eleTree = cache.pageElementTreeMap.get(billItemPageTreeData.pageId);
                        if (billItemPageTreeData.rowData.containsKey("billitemid")) {
                            // Indexes the item by its own billitemid; a later row with the same id
                            // replaces the earlier entry.
                            bi.setTbqbillitemid((int) billItemPageTreeData.rowData.get("billitemid"));
                            cache.billItemTreeDataTreeMap.put(bi.getTbqbillitemid(), bi);
                        }
                        if (billItemPageTreeData.rowData.containsKey("billitempid")) {
                            bi.setTbqpbillitemid((int) billItemPageTreeData.rowData.get("billitempid"));
                        }

                        if (billItemPageTreeData.rowData.containsKey("ratetype")) {
                            // Going through String.valueOf accepts either a number or a numeric
                            // string; any other text throws NumberFormatException, which the outer
                            // catch wraps.
                            bi.setPricetype(Byte.valueOf(String.valueOf(billItemPageTreeData.rowData.get("ratetype"))));
                        }

                        // A pricetype 3 row is registered under its parent id unless it is flagged
                        // isNotUsedItem; a missing flag counts as used.
                        if (bi.getPricetype() == 3
                                && (!billItemPageTreeData.rowData.containsKey("isNotUsedItem")
                                || !(Boolean) billItemPageTreeData.rowData.get("isNotUsedItem"))) {
                            cache.paMap.put(bi.getTbqpbillitemid(), billItemPageTreeData);
                        }

                        // Maps reportitemtype to the item type; values not listed leave the type
                        // untouched by this switch.
                        switch (billItemPageTreeData.reportitemtype) {
                            case 3:
                            case 4:
                            case 5:
                            case 6:
                                bi.setType((byte) 1);
                                break;
                            case 7:
                            case 8:
                                bi.setType((byte) 2);
                                break;
                            case 9:
                                bi.setType((byte) 4);
                                break;
                            case 10:
                                bi.setType((byte) 3);
                                break;
                            case 16:
                                bi.setType((byte) 9);
                                break;
                            case 28:
                                bi.setType((byte) 10);
                                break;
                        }
                        // A pricetype 7 row links to the pricetype 3 row already registered under
                        // the same parent id. For example, with parent 40, an earlier row 41 of
                        // pricetype 3, and this row 42: linkpaId gets row 41's page-tree id,
                        // paLinkMap gets 42 -> 41, and paSet gains 41.
                        if (bi.getPricetype() == 7) {
                            TenderProjectPageIndex.PageTreeData pa = cache.paMap.get(bi.getTbqpbillitemid());
                            if (pa != null) {
                                billItemPageTreeData.rowData.put("linkpaId", pa.id);
                                int paId = (int) pa.rowData.get("billitemid");
                                cache.paLinkMap.put(bi.getTbqbillitemid(), paId);
                                cache.paSet.add(paId);
                            }
                        }


                        bi.setDescription(billItemPageTreeData.description);

                        // Rates default to empty strings, so they are never null when markuprate
                        // is absent.
                        bi.setNetrate("");
                        bi.setAdjustnetrate("");

                        if (billItemPageTreeData.rowData.containsKey("unit")) {
                            bi.setUnit((String) billItemPageTreeData.rowData.get("unit"));
                        } else {
                            bi.setUnit("");
                        }
                        if (billItemPageTreeData.rowData.containsKey("markuprate")) {
                            String rate = (String) billItemPageTreeData.rowData.get("markuprate");
                            // Percentage rates on pricetype 7 items are scaled, so "15" with unit
                            // "%" becomes "0.15". Text that is not numeric makes Double.valueOf
                            // throw.
                            if (!StringUtils.isEmpty(rate) && bi.getPricetype() == 7 && Objects.equal(bi.getUnit(), "%")) {//百分比
                                rate = String.valueOf(Double.valueOf(rate) / 100);
                            }
                            bi.setNetrate(rate);
                            bi.setAdjustnetrate(bi.getNetrate());
                        }
                        bi.setNetamount("");
                        bi.setAdjustnetamount("");
                        // The expression fields copy the rate as it stands now, after percent
                        // scaling but before the blanking of empty-quantity item rows, so they
                        // keep the rate even when netrate is cleared later.
                        bi.setNetrateexp(bi.getNetrate());
                        bi.setAdjustnetrateexp(bi.getNetrate());

                        if (billItemPageTreeData.rowData.containsKey("flag")) {
                            bi.setItemType((int) billItemPageTreeData.rowData.get("flag"));
                            // itemtype is read as an int whenever flag is present.
                            int itemType = (int) billItemPageTreeData.rowData.get("itemtype");
                            if (billItemPageTreeData.rowData.containsKey("linkheadingid") && billItemPageTreeData.rowData.containsKey("billitemid")) {
                                int billItemId = (int) billItemPageTreeData.rowData.get("billitemid");
                                // Subtotal rows record their linked heading id, keyed by their own
                                // billitemid.
                                if (Objects.equal(itemType, StaticConsts.ITEMTYPE_SUBTOTAL)) {
                                    //求链接关系
                                    int linkHeadingId = (int) billItemPageTreeData.rowData.get("linkheadingid");
                                    cache.subTotalRelationShipMap.put(billItemId, linkHeadingId);
                                }
                            }
                        }
                        // Under YNSUBTOTAL, a type-1 item whose own id and parent id are both
                        // outside any group starts a new group. An item whose parent is already
                        // grouped joins that parent's heading. For example, heading 10, child 11
                        // (parent 10) and grandchild 12 (parent 11) give the heading map {10:10,
                        // 11:10, 12:10} and list [11, 12] for 10. This relies on parents being
                        // walked before their children.
                        if (Objects.equal(cache.tenderProjectInfo.sumType, SumarryType.YNSUBTOTAL.getValue()) && bi.getTbqbillitemid() != 0) {
                            if (bi.getType() == 1 && !cache.subTotalHeadingBillItemMap.containsKey(bi.getTbqbillitemid()) && !cache.subTotalHeadingBillItemMap.containsKey(bi.getTbqpbillitemid())) {
                                cache.subTotalHeadingBillItemMap.put(bi.getTbqbillitemid(), bi.getTbqbillitemid());
                                cache.subTotalRelationShipListMap.put(bi.getTbqbillitemid(), Lists.newArrayList());
                            } else if (cache.subTotalHeadingBillItemMap.containsKey(bi.getTbqpbillitemid())) {
                                int headingId = cache.subTotalHeadingBillItemMap.get(bi.getTbqpbillitemid());
                                cache.subTotalHeadingBillItemMap.put(bi.getTbqbillitemid(), headingId);
                                cache.subTotalRelationShipListMap.get(headingId).add(bi.getTbqbillitemid());
                            }
                        }
                        //计算 是否按项合计
                        boolean isNormal_Item = !StringUtils.isEmpty(bi.getUnit()) && bi.getUnit().toLowerCase().equals("item") && bi.getPricetype() == 1;
                        //计算  是否扩展模式
                        if (TenderProjectPageIndex.isExtendItem(eleTree)) {
                            // If the page is flagged for constant qty/amount, or the row has no
                            // expandcolumns, qty is not set here and netamount stays "".
                            if (!isHaveQtyAmountConstantor && billItemPageTreeData.rowData.containsKey("expandcolumns") ) {
                                JSONObject qtyJson = new JSONObject();
                                JSONObject amountJson = new JSONObject();
                                // AtomicBoolean serves as a mutable flag that the lambda below can
                                // change, since a lambda may capture only effectively final
                                // locals.
                                AtomicBoolean isEmptyQty = new AtomicBoolean(true);
                                AtomicBoolean isFirst = new AtomicBoolean(true);
                                ((JSONArray) billItemPageTreeData.rowData.get("expandcolumns")).forEach(expandcolumn -> {
                                    JSONObject expandObj = (JSONObject) expandcolumn;

                                    // Pages of itemkind 2 or 3 send every column to the amount
                                    // object, so isEmptyQty stays true for them.
                                    if (eleTree.pagecategoryinfo != null && (Objects.equal(eleTree.pagecategoryinfo.get("itemkind"), 2) || Objects.equal(eleTree.pagecategoryinfo.get("itemkind"), 3))) {
                                        amountJson.put(expandObj.getString("expandcolumnid"), expandObj.getString("value"));
                                    }
                                    else {
                                        // Otherwise the columns alternate between quantity and
                                        // amount: columns A, B, C, D give qty {A, C} and amount
                                        // {B, D}. isEmptyQty becomes false once any quantity value
                                        // is non-empty.
                                        if (isFirst.get()) {
                                            // 按照顺序取扩展中的工程量
                                            isFirst.set(false);
                                            qtyJson.put(expandObj.getString("expandcolumnid"), expandObj.getString("value"));
                                            if (isEmptyQty.get() && !expandObj.getString("value").equals("")) {
                                                isEmptyQty.set(false);
                                            }
                                        } else if (!isFirst.get()) {
                                            isFirst.set(true);
                                            amountJson.put(expandObj.getString("expandcolumnid"), expandObj.getString("value"));
                                        }
                                    }
                                });

                                // Rows with unit "item" (in any case) and pricetype 1 that have no
                                // quantity get their rate blanked.
                                if (isNormal_Item && isEmptyQty.get()) {
                                    bi.setNetrate("");
                                    bi.setAdjustnetrate("");
                                }

                                bi.setQty(qtyJson.toJSONString());
                                bi.setNetamount(amountJson.toJSONString());
                                bi.setAdjustnetamount(bi.getNetamount());
                            }
                        } else {
                            // qty is kept only when DataUtil.isNumeric accepts its text; otherwise
                            // it becomes "".
                            bi.setQty(DataUtil.isNumeric(String.valueOf(billItemPageTreeData.rowData.get("qty"))) ? String.valueOf(billItemPageTreeData.rowData.get("qty")) : "");
                            boolean isEmptyQty = bi.getQty().equals("");
                            if (isNormal_Item && isEmptyQty) {
                                bi.setNetrate("");
                                bi.setAdjustnetrate("");
                            }
                            // amount is copied without checks; if the key is missing,
                            // String.valueOf yields the text "null".
                            bi.setNetamount(String.valueOf(billItemPageTreeData.rowData.get("amount")));
                            bi.setAdjustnetamount(bi.getNetamount());
                        }

                        if (billItemPageTreeData.rowData.containsKey("remark") && StringUtils.isEmpty(bi.getRemark())) {
                            bi.setRemark((String) billItemPageTreeData.rowData.get("remark"));
                        }
                        if (!StringUtils.isEmpty(billItemPageTreeData.elementCode)) {
                            bi.setElementcode(billItemPageTreeData.elementCode);
                        } else {
                            bi.setElementcode("");
                        }
                        if (!StringUtils.isEmpty(billItemPageTreeData.tradeCode)) {
                            bi.setTrade(billItemPageTreeData.tradeCode);
                        } else {
                            bi.setTrade("");
                        }
                        // Any non-empty changeflag text marks the item as changed.
                        if (billItemPageTreeData.rowData.containsKey("changeflag")) {
                            String changeflag = (String) billItemPageTreeData.rowData.get("changeflag");
                            if (!StringUtils.isEmpty(changeflag)) {
                                bi.setChangeflag(true);
                            }
                        }
                        // Type 9 items always get a breakdown list, left empty if the row has
                        // none. The first entry is built with true, and each entry may mark the
                        // row as having a formula.
                        if (bi.getType() == 9) {
                            bi.itembreakdown = Lists.newArrayList();
                            JSONArray itembreakdowns = (JSONArray) billItemPageTreeData.rowData.get("itembreakdown");
                            if (itembreakdowns != null) {
                                for (int f = 0; f < itembreakdowns.size(); f++) {
                                    JSONObject itembreakdown = itembreakdowns.getJSONObject(f);
                                    whetherHasFormula(itembreakdown, billItemPageTreeData);
                                    bi.itembreakdown.add(new Itembreakdown(itembreakdown, f == 0));
                                }
                            }
                        }
                        bi.setDescription("");
                        //给当前对象设置type
                        billItemPageTreeData.type = bi.getType();
                        billItemPageTreeData.pricetype = bi.getPricetype();
                        billItemPageTreeData.itemType = bi.getItemType();
                        // cache.billItems receives items in row order.
                        cache.billItems.add(bi);
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        }
    }

    /**
     * Sets hasFormula on both rowData and the field when rateexprparams parses to a non-empty JSON
     * array. It never resets the flag to false. A string that is not a JSON array makes parseArray
     * throw.
     */
    private void whetherHasFormula(JSONObject itembreakdown,TenderProjectPageIndex.PageTreeData pageTreeData) {
        String reateExp = itembreakdown.getString("rateexprparams");
        if (null != reateExp && JSONArray.parseArray(reateExp).size() > 0) {
            pageTreeData.rowData.put("hasFormula",true);
            pageTreeData.hasFormula = true;
        }
    }
}
