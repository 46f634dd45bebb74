/*
 * Supports a contractor's quoting screens by loading a subproject's bill items and the current
 * user's quote details, and by collecting the addendum ids that mark changed or deleted elements
 * and bill items. loadData fills lists and sets that the caller supplies. billItemListToMap then
 * indexes the bill items by id and remaps the delete ids. mergDetailToBillitem overlays each
 * detail on its indexed item, so it must run after billItemListToMap or its lookup finds nothing.
 * The map builders turn items and tree nodes into grid rows, driver labels the per-supplier
 * columns A, B, …, and sumAdjustamount rolls row amounts into a parent row.
 */
package com.gardevik.etender.contractor_quoted.service.imp;

import com.gardevik.etender.common.storage.StorageService;
import com.gardevik.etender.common.util.DataUtil;
import com.gardevik.etender.consultants_quoted.service.imp.TenderAccuracyService;
import com.gardevik.etender.dao.Project_QueryMapper;
import com.gardevik.etender.dao.Quoted_Billitem4tbqMapper;
import com.gardevik.etender.dao.Quoted_Detail4tbqMapper;
import com.gardevik.etender.dao.Quoted_Element4tbqMapper;
import com.gardevik.etender.dao.SubProjectTreeIndexMapper;
import com.gardevik.etender.dao.SubprojectAddendumMapper;
import com.gardevik.etender.dao.SubprojectMapper;
import com.gardevik.etender.dao.Supplier_SubprojectMapper;
import com.gardevik.etender.domain.Project_Query;
import com.gardevik.etender.domain.Quoted_Billitem4tbq;
import com.gardevik.etender.domain.Quoted_Detail4tbq;
import com.gardevik.etender.domain.SubProjectTreeIndex;
import com.gardevik.etender.domain.Subproject;
import com.gardevik.etender.domain.SubprojectAddendum;
import com.gardevik.etender.domain.User;
import com.gardevik.etender.dto.FileCache;
import com.gardevik.etender.system.security.SecurityService;
import com.google.common.base.Objects;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.io.Resource;
import org.springframework.stereotype.Service;
import org.springframework.util.StringUtils;

@Service("contractor_quoted_FileCacheServiceTool")
public class FileCacheServiceTool {

    /**
     * Key names shared by every row map built here; the adjust and remark keys also name the
     * entries of each per-column map from defaultMap.
     */
    private static final String DESCRIPTION = "description";
    private static final String ADJUSTNETRATE = "adjustnetrate";
    private static final String ADJUSTNETAMOUNT = "adjustnetamount";
    private static final String REMARK = "remark";
    private final Logger log;
    private final StorageService storageService;
    private final SubprojectMapper subprojectMapper;
    private final Quoted_Detail4tbqMapper quotedDetail4tbqMapper;
    private final SubProjectTreeIndexMapper subProjectTreeIndexMapper;
    private final Quoted_Billitem4tbqMapper billitemMapper;
    private final Quoted_Element4tbqMapper elementMapper;
    private final SecurityService securityService;
    private final Project_QueryMapper projectMapper;
    private final SubprojectAddendumMapper subprojectAddendumMapper;
    private final Supplier_SubprojectMapper supplierSubprojectMapper;

    public FileCacheServiceTool(SubprojectMapper subprojectMapper, Quoted_Detail4tbqMapper quotedDetail4tbqMapper,
                                StorageService storageService, SubProjectTreeIndexMapper subProjectTreeIndexMapper, Quoted_Billitem4tbqMapper billitemMapper,
                                SecurityService securityService, Project_QueryMapper projectMapper,
                                Supplier_SubprojectMapper supplierSubprojectMapper,
                                SubprojectAddendumMapper subprojectAddendumMapper,
                                Quoted_Element4tbqMapper elementMapper) {
        this.log = LoggerFactory.getLogger(getClass());
        this.subprojectMapper = subprojectMapper;
        this.quotedDetail4tbqMapper = quotedDetail4tbqMapper;
        this.storageService = storageService;
        this.subProjectTreeIndexMapper = subProjectTreeIndexMapper;
        this.billitemMapper = billitemMapper;
        this.securityService = securityService;
        this.projectMapper = projectMapper;
        this.subprojectAddendumMapper = subprojectAddendumMapper;
        this.elementMapper = elementMapper;
        this.supplierSubprojectMapper = supplierSubprojectMapper;
    }

    /**
     * Issues one update per subproject of the project, each with a one-element id list and the
     * current user's email. A project with no subprojects issues no updates. The current user must
     * be present, because getEmail is called on it directly.
     */
    public void updateSupplierReceivedTime(int projectID) {
        String email = securityService.getCurrentUser().getEmail();
        List<Integer> subProjectIDs = subprojectMapper.loadSubProjectIDs(projectID);
        subProjectIDs.forEach(id -> {
            List<Integer> sid = Lists.newArrayList();
            sid.add(id);
            HashMap<String, Object> selectCondition = Maps.newHashMap();
            selectCondition.put("subProjectIDs", sid);
            selectCondition.put("email", email);
            supplierSubprojectMapper.updateSupplierReceivedTime(selectCondition);
        });
    }

    /**
     * A null cache is a no-op. The three paths are removed in turn, so an IOException on one
     * leaves the later files in place.
     */
    public void removeFileCache(FileCache fileCache) throws IOException {
        if (fileCache != null) {
            removeFile(fileCache.elementTreePath);
            removeFile(fileCache.tableDataPath);
            removeFile(fileCache.zipPath);
        }
    }

    /**
     * Resolves the path within the "file-cache-dir" storage area and deletes it only when the
     * resource exists and is backed by a file on disk.
     */
    private void removeFile(String filePath) throws IOException {
        Resource resource = storageService.loadIndexFile(filePath, "file-cache-dir");
        if (resource != null && resource.getFile().exists()) {
            resource.getFile().delete();
        }
    }

    /**
     * Looks up the addendum record for this user, tbq project, tbq subproject and type. Its extend
     * data holds id lists keyed by subproject id as a string, so subproject 42 is looked up under
     * "42". Matching ids are added to the caller's sets, which keep anything they already held.
     */
    private void loadSubprojectAddendum(String tbqProjectGUID, int subprojectId, int tbqSubprojectId,
                                        String userId, int type,
                                        Set<Integer> billItemChangeIds, Set<Integer> deleteElementIds,
                                        Set<Integer> deleteBillItemIds) {
        SubprojectAddendum subprojectAddendum = subprojectAddendumMapper.findOne(SubprojectAddendum.newInstance(userId, tbqProjectGUID, tbqSubprojectId, type));
        if (subprojectAddendum != null) {
            Optional<SubprojectAddendum.ExtendObject> extendObject = subprojectAddendum.extendStrToObject();
            // addendumIds is read without a null check, so any extend object that is present must
            // carry it; the two delete maps are checked for null.
            if (extendObject.isPresent() && extendObject.get().addendumIds.containsKey(String.valueOf(subprojectId))) {
                billItemChangeIds.addAll(extendObject.get().addendumIds.get(String.valueOf(subprojectId)));
            }
            if (extendObject.isPresent() && extendObject.get().deleteElementIds != null
                    && extendObject.get().deleteElementIds.containsKey(String.valueOf(subprojectId))) {
                deleteElementIds.addAll(extendObject.get().deleteElementIds.get(String.valueOf(subprojectId)));
            }
            if (extendObject.isPresent() && extendObject.get().deleteBillItemIds != null
                    && extendObject.get().deleteBillItemIds.containsKey(String.valueOf(subprojectId))) {
                deleteBillItemIds.addAll(extendObject.get().deleteBillItemIds.get(String.valueOf(subprojectId)));
            }
        }
        // Element deletions are recorded as tbq ids. They are converted to this subproject's
        // element ids, and the set is then cleared and refilled, so afterwards it holds only
        // converted ids, including ids the caller passed in.
        if (!deleteElementIds.isEmpty()) {
            List<Integer> ids = elementMapper.loadElementIdByTbqiIds(subprojectId,
                    Lists.newArrayList(deleteElementIds.iterator()));
            deleteElementIds.clear();
            deleteElementIds.addAll(ids);
        }
    }

    /**
     * Appends to the caller's collections rather than replacing them. Bill items cover the whole
     * subproject, while details are limited to the current user's quotes. A null result from
     * either mapper is skipped. The addendum lookup uses type 1.
     */
    public void loadData(String tbqProjectGUID, Subproject subProject, List<Quoted_Billitem4tbq> billitems,
                         List<Quoted_Detail4tbq> details, Set<Integer> billItemChangeIds, Set<Integer> deleteElementIds,
                         Set<Integer> deleteBillItemIds) {
        int subProjectID = subProject.getSubprojectid();
        List<Integer> subProjectIDs = Lists.newArrayList();
        User user = securityService.getCurrentUser();
        subProjectIDs.add(subProjectID);
        List<Quoted_Billitem4tbq> bis = billitemMapper.loadBillItemsBySubprojectIds(subProjectIDs);
        List<Quoted_Detail4tbq> des = quotedDetail4tbqMapper.loadQuoteDetailsByUserId(subProjectIDs, user.getUserid());
        if (bis != null) {
            billitems.addAll(bis);
        }
        if (des != null) {
            details.addAll(des);
        }
        loadSubprojectAddendum(tbqProjectGUID, subProjectID, subProject.getTbqsubprojectid(),
                securityService.getCurrentUser().getUserid(), 1, billItemChangeIds, deleteElementIds, deleteBillItemIds);
    }

    /**
     * Indexes bill items by billitemid and, for each item whose tbq bill item id appears in
     * deleteBillItemIds, swaps that id for the billitemid: a set {700} with tbq id 700 on item 15
     * becomes {15}. Outside evaluation, getPricetype is unboxed without a null check, so the price
     * type must be set.
     */
    public void billItemListToMap(Map<Integer, Quoted_Billitem4tbq> billitemMap,
                                  List<Quoted_Billitem4tbq> billitems, Set<Integer> deleteBillItemIds, boolean isEvaluation) {
        if (billitems != null && !billitems.isEmpty()) {
            billitems.forEach(billitem -> {
                // outside evaluation, clear adjusted values unless the price type is 3 or 4
                if (!isEvaluation && billitem.getPricetype() != 4 && billitem.getPricetype() != 3) {
                    billitem.setAdjustnetrate("");
                    billitem.setAdjustnetamount("");
                    billitem.setAdjustnetrateexp(null);
                }
                // For breakdown items (type 9), the rate and percentage expressions on the parsed
                // itembreakdown entries are blanked.
                if (billitem.getType() == 9 && billitem.extendStrToObject().isPresent()) {
                    Quoted_Billitem4tbq.ExtendObject extendObject = billitem.extendStrToObject().get();
                    extendObject.itembreakdown.forEach(item -> {
                        item.percentageExpr = "";
                        item.rateExpr = "";
                    });
                }
                billitemMap.put(billitem.getBillitemid(), billitem);
                if (deleteBillItemIds.contains(billitem.getTbqbillitemid())) {
                    deleteBillItemIds.remove(billitem.getTbqbillitemid());
                    deleteBillItemIds.add(billitem.getBillitemid());
                }
            });
        }
    }

    /**
     * Builds one quote-grid row. For breakdown items (type 9) with parsed extend data, the
     * description slot holds the itembreakdown list instead of text. The changeRemark entry is
     * derived from the price type, type and item type.
     */
    public Map<String, Object> changeBillitemToMapForQuote(Quoted_Billitem4tbq billitem) {
        Map<String, Object> result = Maps.newHashMap();
        if (billitem.getType() == 9 && billitem.extendStrToObject().isPresent()) {
            result.put(DESCRIPTION, billitem.extendStrToObject().get().itembreakdown);
        } else {
            result.put("description", billitem.getDescription());
        }
        result.put("trade", billitem.getTrade());
        result.put("type", billitem.getType());
        result.put("qty", billitem.getQty());
        result.put("unit", billitem.getUnit());
        result.put("pricetype", billitem.getPricetype());
        result.put("itemType", billitem.getItemType());
        result.put("adjustnetrate", billitem.getAdjustnetrate());
        result.put("adjustnetrateexp", billitem.getAdjustnetrateexp());
        result.put("adjustnetamount", billitem.getAdjustnetamount());
        result.put(REMARK, billitem.getRemark());
        result.put("changeRemark", changeRemark(billitem.getPricetype(), billitem.getType(), billitem.getItemType()));
        return result;
    }

    /**
     * A type of 3 returns "" before the price type is examined. A null price type is treated as 0
     * and falls to the default "". Item types 3 and 31 override every price-type label, so price
     * type 2 with item type 31 gives "[Others]", not "[Rate Only]".
     */
    public String changeRemark(Byte pricetype, Byte type, int itemType) {
        String changeRemark = null;
        if (type != null && type == 3) {
            return "";
        }
        switch (pricetype == null ? 0 : pricetype) {
            //工料单价
            case 1:
                changeRemark = "";
                break;
            //单价
            case 2:
                changeRemark = "[Rate Only]";
                break;
            //合价
            case 6:
                changeRemark = "[Amount Only]";
                break;
            case 7:
                changeRemark = "[Prime Cost Sum]";
                break;
            //固定单价
            case 4:
                changeRemark = "[Fixed Rate]";
                break;
            //固定合价
            case 3:
                changeRemark = "[Fixed Amount]";
                break;
            //暂定单价
            case 5:
                changeRemark = "[Empty Price]";
                break;
            default:
                changeRemark = "";
        }
        if (itemType == 3 || itemType == 31) {
            changeRemark = "[Others]";
        }
        return changeRemark;
    }

    /**
     * Adds an "s" entry, holding null, to the default adjusted-value map for the adopted column.
     */
    public Map<String, Object> getAdoptedMap() {
        Map<String, Object> result = defaultMap();
        result.put("s", null);
        return result;
    }

    /**
     * Returns a new map on each call, so every column gets its own map and a value written into
     * one never shows up in another.
     */
    public Map<String, Object> defaultMap() {
        Map<String, Object> result = Maps.newHashMap();
        result.put(ADJUSTNETRATE, null);
        result.put(ADJUSTNETAMOUNT, null);
        result.put(REMARK, null);
        return result;
    }

    /**
     * Advances a spreadsheet-style column label: "A"→"B", "AZ"→"BA", "ZZ"→"AAA". For "AZ", the
     * last 'Z' becomes 'A' with z=1, then 'A' is incremented to 'B' and z resets to 0, leaving
     * "BA". For "ZZ", both chars become 'A' and z reaches 2, which equals the length, so "A" is
     * prepended. Null or empty input gives "A". Only uppercase letters roll over.
     */
    private String driver(String driver) {
        if (driver != null && driver.length() > 0) {
            char[] charArray = driver.toCharArray();
            AtomicInteger z = new AtomicInteger(0);
            for (int i = charArray.length - 1; i > -1; i--) {
                // The counter z counts trailing Zs that have wrapped. Once a non-Z char is
                // incremented it resets to 0, so chars further left stay untouched.
                if (charArray[i] == 'Z' && (z.intValue() > 0 || i == charArray.length - 1)) {
                    charArray[i] = 'A';
                    z.set(z.incrementAndGet());
                } else if (z.intValue() > 0 || i == charArray.length - 1) {
                    AtomicInteger atomic = new AtomicInteger(charArray[i]);
                    charArray[i] = (char) atomic.incrementAndGet();
                    z.set(0);
                }
            }
            if (z.intValue() == charArray.length) {
                return "A" + String.valueOf(charArray);
            }
            return String.valueOf(charArray);
        }
        return "A";
    }

    /**
     * Builds a row for a tree node that has no bill item, using the node name as its description.
     * With a user list, the row gets adopted and pte columns plus one default column per user,
     * labelled by driver: 3 users give A, B, C, and 27 users give A through Z, then AA. An empty
     * list yields only adopted and pte. A null list puts the adjusted fields at the row's top
     * level instead.
     */
    public Map<String, Object> newBillitemToMap(List<User> users, SubProjectTreeIndex.DataLevelTree dataLevelTree) {
        Map<String, Object> result = Maps.newHashMap();
        result.put(DESCRIPTION, dataLevelTree.name);
        result.put("trade", null);
        result.put("unit", null);
        result.put("type", null);
        result.put("qty", null);
        if (users != null) {
            result.put("adopted", getAdoptedMap());
            result.put("pte", defaultMap());
            String index = "A";
            for (int i = 0; i < users.size(); i++) {
                result.put(index, defaultMap());
                index = this.driver(index);
            }
        } else {
            result.put(ADJUSTNETRATE, null);
            result.put(ADJUSTNETAMOUNT, null);
            result.put(REMARK, null);
        }
        return result;
    }

    /**
     * Returns an empty list when there is no current user; otherwise filters by that user's email
     * and the project id.
     */
    public List<Subproject> loadQuoteSubProjectsByEmailAndProjectId(int projectID) {
        User user = securityService.getCurrentUser();
        HashMap<String, Object> selectCondition = Maps.newHashMap();
        if (user != null) {
            selectCondition.put("email", user.getEmail());
            selectCondition.put("queryProjectID", projectID);
            return subprojectMapper.loadQuoteSubProjectsByEmailAndProjectId(selectCondition);
        }
        return Lists.newArrayList();
    }

    /**
     * The type is passed as the string "3".
     */
    public List<Subproject> loadEvaluationSubProjectsByProjectId(int projectID) {
        return subprojectMapper.getSubProjectForEvaluationByType(projectID, "3");
    }

    public SubProjectTreeIndex findOne(int subprojectid) {
        return subProjectTreeIndexMapper.findOne(subprojectid);
    }

    public Project_Query loadQProjectsByProjectId(int projectID) {
        return projectMapper.selectByPrimaryKey(projectID);
    }

    /**
     * Recursively flags every node whose id is in flags. It never sets the flag back to false, so
     * earlier marks survive, and recursion depth follows tree depth.
     */
    public void elementTreeLoop(SubProjectTreeIndex.ElementTree elementTree, Set<Integer> flags) {
        if (flags.contains(elementTree.id)) {
            elementTree.isAddendum = true;
        }
        if (elementTree.children != null && !elementTree.children.isEmpty()) {
            elementTree.children.forEach(child -> {
                elementTreeLoop(child, flags);
            });
        }
    }

    /**
     * billitemMap must hold the detail's billitemid, since the item is dereferenced directly.
     */
    public void mergDetailToBillitem(Map<Integer, Quoted_Billitem4tbq> billitemMap, Quoted_Detail4tbq detail) {
        Quoted_Billitem4tbq billitem = billitemMap.get(detail.getBillitemid());
        // the rate is taken from the detail unless the price type is 3 or 4 or the item type is 1
        if ((billitem.getPricetype() == null || (billitem.getPricetype() != 4 && billitem.getPricetype() != 3)) &&
                1 != billitem.getType()) {
            billitem.setAdjustnetrate(detail.getNetrate());
            billitem.setAdjustnetrateexp(detail.getNetrateexp());
        }
        // An empty net amount on the detail falls back to the bill item's own netamount.
        if (!StringUtils.isEmpty(detail.getNetamount())) {
            billitem.setAdjustnetamount(detail.getNetamount());
        } else {
            billitem.setAdjustnetamount(billitem.getNetamount());
        }
        // For breakdown items, the detail's whole extend string replaces the item's extend
        // whenever the detail's extend data parses.
        if (billitem.getType() == 9 && detail.extendStrToObject().isPresent()) {
            billitem.setExtend(detail.getExtend());
        }
        // Only a null remark is skipped, so an empty remark on the detail still overwrites the
        // item's remark.
        if (detail.getRemark() != null) {
            billitem.setRemark(detail.getRemark());
        }
    }

    /**
     * Recomputes one row's amount and adds it into the parent row. With firstKey set (for example
     * a supplier column "A"), secKey and the rate are read from that nested map in both rows,
     * which must therefore be maps. Otherwise they are read from the rows' top level. Qty always
     * comes from the row's top level. Example: rate "12.5" × qty "4" gives 50, and a parent "100"
     * becomes 150, both formatted at AMOUNT precision.
     */
    public void sumAdjustamount(Map<String, Object> pRowData,
                                Map<String, Object> rowData, TenderAccuracyService.AccuracyTool accuracy, String firstKey, String secKey) {
        Object pamount = null;
        Object amount = null;
        Object adjustnetrate = null;
        Object qty = rowData.get("qty");
        if (firstKey != null) {
            pamount = ((Map) pRowData.get(firstKey)).get(secKey);
            amount = ((Map) rowData.get(firstKey)).get(secKey);
            adjustnetrate = ((Map) rowData.get(firstKey)).get(ADJUSTNETRATE);
        } else {
            pamount = pRowData.get(secKey);
            amount = rowData.get(secKey);
            adjustnetrate = rowData.get(ADJUSTNETRATE);
        }
        double value1 = 0.0f;
        double value2 = 0;
        //修正adjustnetamount为"null"的bug
        if (amount != null && Objects.equal(amount, "null")) {
            amount = "";
            if (firstKey != null) {
                amount = ((Map) rowData.get(firstKey)).put(secKey, amount);
            } else {
                amount = rowData.put(secKey, amount);
            }
        }
        if (DataUtil.isNumeric(amount)) {
            value1 = Double.valueOf(String.valueOf(amount));
        }
        //如果数量有效单价有效,计算金额替换原有金额
        if (DataUtil.isNumeric(qty) && DataUtil.isNumeric(adjustnetrate)) {
            // If multiplication or formatting throws, the trace is printed and value1 keeps the
            // amount parsed earlier.
            try {
                value1 = accuracy.mul(String.valueOf(adjustnetrate),
                        String.valueOf(qty), "AMOUNT");
                if (firstKey != null) {
                    ((Map) rowData.get(firstKey)).put(secKey, accuracy.formatNumber(value1, "AMOUNT"));
                } else {
                    rowData.put(secKey, accuracy.formatNumber(value1, "AMOUNT"));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // A zero or missing amount leaves the parent untouched. Otherwise a non-numeric parent
        // amount counts as 0 before the sum.
        if (value1 != 0) {
            if (DataUtil.isNumeric(pamount)) {
                value2 = Double.valueOf(String.valueOf(pamount));
            } else {
                value2 = 0.0f;
            }
            value2 = accuracy.sum(value1, value2, "AMOUNT");
            if (firstKey != null) {
                ((Map) pRowData.get(firstKey)).put(secKey, accuracy.formatNumber(value2, "AMOUNT"));
            } else {
                pRowData.put(secKey, accuracy.formatNumber(value2, "AMOUNT"));
            }
        }
    }

}
