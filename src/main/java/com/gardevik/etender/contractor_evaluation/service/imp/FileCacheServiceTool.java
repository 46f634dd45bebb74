/*
 * Builds the bill-item evaluation tables for a subproject and manages the JSON cache files behind
 * them. loadData fills caller-supplied collections through the mappers: bill items, quote details
 * indexed by bill item and user, adoptions, addendum id sets, bidders, column labels and
 * per-column discounts. changeBillitemToMapForEvaluation and newBillitemToMap then turn each bill
 * item or element node into a row map with "pte", "adopted" and one entry per bidder under
 * spreadsheet letters A, B, C… produced by driver. Every step walks the bidder list in the same
 * order, so a letter means the same bidder in columns, rows and discounts. sumAdjustnetrate and
 * sumAdjustamount roll child row values up into parent rows.
 */
package com.gardevik.etender.contractor_evaluation.service.imp;

import com.gardevik.etender.common.storage.StorageService;
import com.gardevik.etender.common.util.DataUtil;
import com.gardevik.etender.common.util.JsonFileWriter;
import com.gardevik.etender.common.util.ObjectId;
import com.gardevik.etender.consultants_quoted.service.imp.TenderAccuracyService;
import com.gardevik.etender.dao.Project_QueryMapper;
import com.gardevik.etender.dao.Quoted_Adopt4tbqMapper;
import com.gardevik.etender.dao.Quoted_Billitem4tbqMapper;
import com.gardevik.etender.dao.Quoted_Detail4tbqMapper;
import com.gardevik.etender.dao.Quoted_Discount4tbqMapper;
import com.gardevik.etender.dao.Quoted_Element4tbqMapper;
import com.gardevik.etender.dao.SubProjectTreeIndexMapper;
import com.gardevik.etender.dao.SubprojectAddendumMapper;
import com.gardevik.etender.dao.SubprojectMapper;
import com.gardevik.etender.dao.SupplierMapper;
import com.gardevik.etender.dao.Supplier_SubprojectMapper;
import com.gardevik.etender.dao.UserMapper;
import com.gardevik.etender.domain.Project_Query;
import com.gardevik.etender.domain.Quoted_Adopt4tbq;
import com.gardevik.etender.domain.Quoted_Billitem4tbq;
import com.gardevik.etender.domain.Quoted_Detail4tbq;
import com.gardevik.etender.domain.Quoted_Discount4tbq;
import com.gardevik.etender.domain.SubProjectTreeIndex;
import com.gardevik.etender.domain.Subproject;
import com.gardevik.etender.domain.SubprojectAddendum;
import com.gardevik.etender.domain.Supplier;
import com.gardevik.etender.domain.TenderProjectPageIndex;
import com.gardevik.etender.domain.User;
import com.gardevik.etender.dto.FileCache;
import com.gardevik.etender.dto.Itembreakdown;
import com.gardevik.etender.dto.UserColName;
import com.gardevik.etender.system.security.SecurityService;
import com.google.common.base.Objects;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Table;

import java.io.File;
import java.io.IOException;
import java.util.Date;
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

/**
 * Registered under an explicit bean name. Its fields hold only the injected collaborators, so
 * calls share no state beyond the collections the caller passes in.
 */
@Service("contractor_evaluation_FileCacheServiceTool")
public class FileCacheServiceTool {
    private final Logger log = LoggerFactory.getLogger(getClass());

    private final StorageService storageService;
    private final SubprojectMapper subprojectMapper;
    private final Quoted_Detail4tbqMapper quotedDetail4tbqMapper;
    private final Supplier_SubprojectMapper supplierSubprojectMapper;
    private final SubProjectTreeIndexMapper subProjectTreeIndexMapper;
    private final Quoted_Billitem4tbqMapper billitemMapper;
    private final SecurityService securityService;
    private final Project_QueryMapper projectMapper;
    private final Quoted_Adopt4tbqMapper quotedAdopt4tbqMapper;
    private final Quoted_Discount4tbqMapper quotedDiscount4tbqMapper;
    private final SupplierMapper supplierMapper;
    private final UserMapper userMapper;
    private final SubprojectAddendumMapper subprojectAddendumMapper;
    private final Quoted_Element4tbqMapper elementMapper;

    /**
     * Constructor injection of all fourteen collaborators. The parameter order differs from the
     * field order, and each argument is assigned to the field of the same type.
     */
    public FileCacheServiceTool(SubprojectMapper subprojectMapper,
                                Quoted_Detail4tbqMapper quotedDetail4tbqMapper,
                                Supplier_SubprojectMapper supplierSubprojectMapper,
                                StorageService storageService,
                                SubProjectTreeIndexMapper subProjectTreeIndexMapper,
                                Quoted_Billitem4tbqMapper billitemMapper,
                                SecurityService securityService,
                                Project_QueryMapper projectMapper,
                                Quoted_Adopt4tbqMapper quotedAdopt4tbqMapper,
                                Quoted_Discount4tbqMapper quotedDiscount4tbqMapper,
                                SupplierMapper supplierMapper,
                                Quoted_Element4tbqMapper elementMapper,
                                UserMapper userMapper,
                                SubprojectAddendumMapper subprojectAddendumMapper) {
        this.subprojectMapper = subprojectMapper;
        this.quotedDetail4tbqMapper = quotedDetail4tbqMapper;
        this.supplierSubprojectMapper = supplierSubprojectMapper;
        this.storageService = storageService;
        this.subProjectTreeIndexMapper = subProjectTreeIndexMapper;
        this.billitemMapper = billitemMapper;
        this.securityService = securityService;
        this.projectMapper = projectMapper;
        this.quotedAdopt4tbqMapper = quotedAdopt4tbqMapper;
        this.quotedDiscount4tbqMapper = quotedDiscount4tbqMapper;
        this.supplierMapper = supplierMapper;
        this.subprojectAddendumMapper = subprojectAddendumMapper;
        this.userMapper = userMapper;
        this.elementMapper = elementMapper;
    }

    /**
     * Deletes the element-tree, table-data and zip files of one cache entry in that order through
     * removeFile. A null entry is a no-op, and an IOException on an earlier path stops the later
     * deletions.
     */
    public void removeFileCache(FileCache fileCache) throws IOException {
        if (fileCache != null) {
            removeFile(fileCache.elementTreePath);
            removeFile(fileCache.tableDataPath);
            removeFile(fileCache.zipPath);
        }
    }

    /**
     * Resolves the path inside the "file-cache-dir" storage area and deletes the file only when
     * the resource resolves to an existing file. Spring's Resource.getFile throws an IOException
     * when the resource has no file behind it, and that exception reaches the caller.
     */
    private void removeFile(String filePath) throws IOException {
        Resource resource = storageService.loadFile(filePath, "file-cache-dir");
        if (resource != null && resource.getFile() != null && resource.getFile().exists()) {
            resource.getFile().delete();
        }
    }

    /**
     * Collects the project's evaluation subproject ids and updates the review time on their
     * supplier-subproject rows in one call. The update is skipped for an empty id list. The method
     * returns true whenever it completes without an exception.
     */
    public boolean updateMainConReviewTime(int projectID) {
        List<Integer> subProjectIDs = subprojectMapper.loadEvaluationSubProjectIDs(projectID);
        if (!subProjectIDs.isEmpty()) {
            supplierSubprojectMapper.updateMainConReviewTime(subProjectIDs);
        }
        return true;
    }

    public List<Subproject> getSubProjectForEvaluation(int projectID) {
        return subprojectMapper.getSubProjectForEvaluation(projectID);
    }

    /**
     * 创建用于存放数据的文件
     */
    public File createFilePath(List datas) throws IOException {
        // The file gets a fresh ObjectId as its name inside "file-cache-dir", and the whole list
        // is written as one JSON array. If storage returns null, nothing is written and null is
        // returned.
        File newfile = storageService.createFilePath(ObjectId.id(), "file-cache-dir");
        if(newfile != null) {
            JsonFileWriter jsonFileWriter = new JsonFileWriter(newfile);
            jsonFileWriter.writeArrayOnce(datas);
        }
        return newfile;
    }

    /**
     * 初始化数据
     */
    private void initBaseData(Map<String, Object> result, Quoted_Billitem4tbq billitem, List<User> users) {
        // Type 9 rows whose extend parses carry the breakdown list as their description instead of
        // text, so readers of "description" must accept either a string or a list.
        if (billitem.getType().byteValue() == 9 && billitem.extendStrToObject().isPresent()) {
            result.put("description", billitem.extendStrToObject().get().itembreakdown);
        } else {
            result.put("description", billitem.getDescription());
        }
        result.put("trade", billitem.getTrade());
        result.put("unit", billitem.getUnit());
        result.put("type", billitem.getType());
        result.put("qty", billitem.getQty());
        result.put("pricetype", billitem.getPricetype());
        result.put("itemType", billitem.getItemType());
        // "adopted" and "pte" start with null price keys. dealAdopted, dealPte and dealUserData
        // later cast these same map objects and fill them, so the maps must exist before those
        // steps run.
        result.put("adopted", getAdoptedMap());  //这块要动态判断
        result.put("pte", defaultMap());
        // One placeholder map per bidder, keyed by successive letters in list order, so three
        // users give A, B and C. dealUserData walks the list the same way and looks up these exact
        // keys.
        String index = "A";
        for (int i = 0; i < users.size(); i++) {
            result.put(index, defaultMap());
            index = driver(index);
        }
    }

    /**
     * Adds the "s" key, which later holds the source of the adopted price: "UD", "pte", a bidder
     * letter, a letter with "#", or the adopter id itself.
     */
    private Map<String, Object> getAdoptedMap() {
        Map<String, Object> result = defaultMap();
        result.put("s", null);
        return result;
    }

    /**
     * Returns a new HashMap on every call, so each column can be changed on its own. HashMap
     * accepts the null placeholder values.
     */
    private Map<String, Object> defaultMap() {
        Map<String, Object> result = Maps.newHashMap();
        result.put("adjustnetrate", null);
        result.put("adjustnetamount", null);
        result.put("remark", null);
        return result;
    }

    /**
     * 设置清单所属的分类
     */
    private void dealElementRef(Map<Integer, String> elementNames, Map<String, Object> result, Quoted_Billitem4tbq billitem) {
        // A null name map leaves the row without an "elementRef" key. An element id missing from
        // the map stores the key with a null value.
        if (elementNames != null) {
            String elementRef = elementNames.get(billitem.getElementid());
            result.put("elementRef", elementRef);
        }
    }

    /**
     * 处理 adopted 的参数
     */
    private void dealAdopted(Quoted_Billitem4tbq billitem, Quoted_Adopt4tbq ado, Map<String, Object> result) {
        // Adopter id "-1" marks the row "UD" and "0" marks it "pte". Other ids are matched to a
        // bidder letter in dealUserData, which runs later and can overwrite "s".
        final Byte type = billitem.getType();
        Map<String, Object> adoptedMap = (Map<String, Object>) result.get("adopted");
        if (type != null
                && ado != null
                && Objects.equal(ado.getUserid(), "-1")) {   //UD
            adoptedMap.put("s", "UD");
        }
        else if (type != null
                && ado != null && Objects.equal(ado.getUserid(), "0")) {  //对方推荐
            adoptedMap.put("s", "pte");
        }
        // Commas are stripped from the adopted rate and amount, so "1,234.50" becomes "1234.50".
        // Without an adoption the keys keep the nulls from defaultMap, but changeRemark is still
        // set below.
        if(ado != null) {
            // 此处 是专门添加了分包表中标神的 itembreakdown 处理;
            if(billitem.getType().byteValue() == 9
                    && ado.extendStrToObject().isPresent()) {
                adoptedMap.put("adjustbreakdown", ado.extendStrToObject().get().itembreakdown);
            }
            if(ado.getAdoptnetrate() != null) {
                adoptedMap.put("adjustnetrate", ado.getAdoptnetrate().replace(",", ""));
            } else {
                adoptedMap.put("adjustnetrate", null);
            }
            if(ado.getAdoptnetamount() != null) {
                adoptedMap.put("adjustnetamount", ado.getAdoptnetamount().replace(",", ""));
            } else {
                adoptedMap.put("adjustnetamount", null);
            }

            adoptedMap.put("remark", ado.getAdoptremark());
        }
        adoptedMap.put("changeRemark", changeRemark(billitem.getPricetype(), billitem.getType(), billitem.getItemType()));
    }

    /**
     * The label derives from type, pricetype and itemType, in that priority. Type 3 returns ""
     * before anything else is checked. A null pricetype is treated as 0 and falls to the default
     * "". itemType 3 or 31 replaces any pricetype label with "[Others]". For example, pricetype 2
     * with itemType 1 gives "[Rate Only]", pricetype 2 with itemType 31 gives "[Others]", and
     * pricetype 2 with type 3 gives "".
     */
    private String changeRemark(Byte pricetype, Byte type, int itemType) {
        String changeRemark = null;
        if (type != null && type.byteValue() == 3) {
            return "";
        }
        switch (pricetype == null ? 0 : pricetype) {
            case 1:
                changeRemark = "";
                break;
            case 2:
                changeRemark = "[Rate Only]";
                break;
            case 3:
                changeRemark = "[Fixed Amount]";
                break;
            case 4:
                changeRemark = "[Fixed Rate]";
                break;
            case 5:
                changeRemark = "[Empty Price]";
                break;
            case 6:
                changeRemark = "[Amount Only]";
                break;
            case 7:
                changeRemark = "[Prime Cost Sum]";
                break;
            default:
                changeRemark = "";
                break;
        }
        if (itemType == 3 ||   //3 other;
            itemType == 31) { //31,其他项-非工程量
            return "[Others]";  //其他情况暂时没处理
        }
        return changeRemark;
    }

    /**
     * 处理PTE ,把 itembreakdown 修改了,其他没有明显修改
     */
    private void dealPte(Quoted_Billitem4tbq billitem, Map<String, Object> result) {
        // Each pte field independently prefers the adjusted value and falls back to the original.
        // For example, a null adjustnetrate with netrate "12.5" stores "12.5". Type 9 rows also
        // get their breakdown list as "adjustbreakdown".
        Map<String, Object> pteMap = (Map<String, Object>) result.get("pte");
        if(billitem.getType().byteValue() == 9 && billitem.extendStrToObject().isPresent()) {
            pteMap.put("adjustbreakdown", billitem.extendStrToObject().get().itembreakdown);
        }
        pteMap.put("adjustnetrate", billitem.getAdjustnetrate() != null ? billitem.getAdjustnetrate() : billitem.getNetrate());
        pteMap.put("adjustnetamount", billitem.getAdjustnetamount() != null ? billitem.getAdjustnetamount() : billitem.getNetamount());
        pteMap.put("remark", billitem.getAdjustremark() != null ? billitem.getAdjustremark() : billitem.getRemark());
        pteMap.put("changeRemark", changeRemark(billitem.getPricetype(), billitem.getType(), billitem.getItemType()));
    }

    /***
     * 拷贝itemBreadkown 同时 把数据弄真实
     */
    private List<Itembreakdown> copyBreakDown(List<Itembreakdown> itembreakdowns, boolean isFullCopy) {
        // Reading result.size() before each add numbers the copies 0, 1, 2… in list order,
        // whatever index the source items had. The flag is passed straight to copyOne: true for a
        // bidder's own breakdown, false when seeding from the bill item.
        List<Itembreakdown> result = Lists.newArrayList();
        itembreakdowns.forEach(item -> {
            result.add(item.copyOne(result.size(), isFullCopy));  // index 相对于 itemBreadkown 要从0 开始
        });

        return result;
    }

    /**
     * 把用户的数据设置进去
     */
    private void dealUserData(Quoted_Billitem4tbq billitem, Quoted_Adopt4tbq ado, Map<String, Object> result,
                              List<User> users,Table<Integer,String, Quoted_Detail4tbq>  detailTreeTable) {
        // Fills one bidder column per user, reading that user's quote from the table at (bill item
        // id, user id). A missing quote leaves the placeholder values from initBaseData.
        Byte pricetype = billitem.getPricetype();
        Byte type = billitem.getType();
        String index = "A";
        for (User user : users) {
            Map<String, Object> userData = (Map<String, Object>) result.get(index);
            Quoted_Detail4tbq userDetail = detailTreeTable.get(billitem.getBillitemid(),user.getUserid()); //(Table<billitem.id, user.userid, detail>);
            userData.put("changeRemark", changeRemark(pricetype, type, billitem.getItemType()));
            // A null pricetype, or any pricetype other than 3 or 4, shows the bidder's own quote.
            // Pricetypes 3 ([Fixed Amount]) and 4 ([Fixed Rate]) copy the bill item's own values
            // into every column instead.
            if (pricetype == null || (pricetype != 3 && pricetype != 4)) {
                if (userDetail != null) {
                    // 这边特殊处理清单的扩展对象;
                    if (type.byteValue() == 9) {
                        //用分包项目的清单数据
                        if(userDetail.getExtend() != null) {
                            // Type 9 quotes with an extend show the adjusted breakdown when
                            // present, otherwise the quoted one, plus a renumbered full copy of
                            // the quoted breakdown.
                            Quoted_Detail4tbq.ExtendObject extend = userDetail.extendStrToObject().get();
                            userData.put("adjustbreakdown",
                                    extend.adjustItembreakdown != null ? extend.adjustItembreakdown : extend.itembreakdown);
                             userData.put("breakdown", extend.itembreakdown != null ? copyBreakDown(extend.itembreakdown, true) : null);
                            if (extend.itembreakdown != null) {
                                userData.put("quoted", 1); // 已报价
                            } else {
                                userData.put("quoted", 0);
                            }
                        }
                    } else {
                        // Adjusted values are preferred for display, while the raw netrate and
                        // netamount are kept alongside them and the user id is recorded.
                        userData.put("adjustnetrate", userDetail.getAdjustnetrate() != null ? userDetail.getAdjustnetrate() : userDetail.getNetrate());
                        userData.put("adjustnetrateexp", userDetail.getAdjustnetrateexp() != null ? userDetail.getAdjustnetrateexp() : userDetail.getNetrateexp());
                        userData.put("adjustnetamount", userDetail.getAdjustnetamount() != null ? userDetail.getAdjustnetamount() : userDetail.getNetamount());
                        userData.put("netrate", userDetail.getNetrate());
                        userData.put("netamount", userDetail.getNetamount());
                        userData.put("remark", userDetail.getAdjustRemark() != null ? userDetail.getAdjustRemark() : userDetail.getRemark());
                        userData.put("userId", user.getUserid());
                    }
                } else {
                    // A bidder with no quote on a type 9 row starts from two separately renumbered
                    // copies of the bill item's breakdown.
                    if (type.byteValue() == 9
                            && billitem.getExtend() != null) {
                        final Quoted_Billitem4tbq.ExtendObject extend = billitem.extendStrToObject().get();
                        userData.put("adjustbreakdown", copyBreakDown(extend.itembreakdown, false));
                        userData.put("breakdown", copyBreakDown(extend.itembreakdown, false));
                    }
                }
            } else {
                userData.put("adjustnetrate", billitem.getAdjustnetrate() != null ? billitem.getAdjustnetrate() : billitem.getNetrate());
                userData.put("adjustnetamount", billitem.getAdjustnetamount() != null ? billitem.getAdjustnetamount() : billitem.getNetamount());
                userData.put("netrate", billitem.getNetrate());
                userData.put("netamount", billitem.getNetamount());
                userData.put("remark", billitem.getAdjustremark() != null ? billitem.getAdjustremark() : billitem.getRemark());
                userData.put("userId", user.getUserid());
            }

            //quoted
            if (userDetail != null
                    && Objects.equal(user.getUserid(), userDetail.getUserid())
                    && pricetype != null
                    && (((pricetype == 1 || pricetype == 2 || pricetype == 7)
                    && userDetail.getNetrate() != null) || (pricetype == 6 && userDetail.getNetamount() != null))) {
                userData.put("quoted", 1); // 已报价
            } else {
                userData.put("quoted", 0);
            }
            //处理adopted 的值
            if (type != null && ado != null && ado.getUserid().startsWith(user.getUserid())) {
                if (ado.getUserid().equals(user.getUserid())) {
                    ((Map<String, Object>) result.get("adopted")).put("s", index);
                } else {
                    ((Map<String, Object>) result.get("adopted")).put("s", index + "#");
                }
            } else if (type != null && ado != null && ado.getUserid().startsWith(index)) {
                if (ado.getUserid().equals(index)) {
                    ((Map<String, Object>) result.get("adopted")).put("s", index);
                } else {
                    ((Map<String, Object>) result.get("adopted")).put("s", ado.getUserid());
                }
            }

            //遍历自增
            index = driver(index);
        }
    }

    /**
     * 把清单的数据转换成map 格式，还有很多计算 逻辑还是需要完善
     *
     * @param billitem
     * @param users              投标人
     * @param detailTreeTable    分包的报价详情
     * @param ado                分包表中标数据;
     * @param elementNames       element id 折叠id
     */
    public Map<String, Object> changeBillitemToMapForEvaluation(Quoted_Billitem4tbq billitem, List<User> users,
                                                                Table<Integer, String, Quoted_Detail4tbq> detailTreeTable,
                                                                Quoted_Adopt4tbq ado,
                                                                Map<Integer, String> elementNames) {
        // The order matters: initBaseData creates the nested maps the later steps cast and fill,
        // and dealUserData runs after dealAdopted so a bidder match replaces "UD" or "pte" in
        // "adopted.s".
        Map<String, Object> result = Maps.newHashMap();

        initBaseData(result, billitem, users);

        dealElementRef(elementNames, result, billitem);

        dealAdopted(billitem, ado, result);

        dealPte(billitem, result);

        dealUserData(billitem, ado, result, users, detailTreeTable);

        return result;
    }

    /**
     * Indexes the bill items by local id and prepares them for display. Outside evaluation, items
     * other than pricetype 3 or 4 have their adjusted rate and amount set to "" and the rate
     * expression to null. For type 9 items, the percentage and rate expressions of the parsed
     * breakdown entries are set to "".
     */
    public void billItemListToMap(Map<Integer, Quoted_Billitem4tbq> billitemMap,
                                   List<Quoted_Billitem4tbq> billitems,
                                   Set<Integer> deleteBillItemIds
                                   ,boolean isEvaluation) {
        if(billitems != null && !billitems.isEmpty()) {
            billitems.forEach(billitem -> {
                if(!isEvaluation) {
                    if (billitem.getPricetype() != 4
                            && billitem.getPricetype() != 3) {
                        billitem.setAdjustnetrate("");
                        billitem.setAdjustnetamount("");
                        billitem.setAdjustnetrateexp(null);
                    }
                }
                if (billitem.getType().byteValue() == 9
                        && billitem.extendStrToObject().isPresent()) {
                    final Quoted_Billitem4tbq.ExtendObject extendObject = billitem.extendStrToObject().get();
                    extendObject.itembreakdown.forEach(item -> {
                        item.percentageExpr = "";
                        item.rateExpr = "";
                    });
                }
                billitemMap.put(billitem.getBillitemid(), billitem);
                // On entry the set holds tbq-side bill item ids, and each match is replaced by the
                // local id. For example, {105} with an item whose tbq id is 105 and local id is 7
                // becomes {7}. Ids with no matching item stay as they were.
                if (deleteBillItemIds.contains(billitem.getTbqbillitemid())) {
                    deleteBillItemIds.remove(billitem.getTbqbillitemid());
                    deleteBillItemIds.add(billitem.getBillitemid());
                }
            });
        }
    }

    /**
     * 直接查询分包项目的数据
     *
     * @param users 投标人
     */
    public void loadData(Project_Query project,Subproject subProject, Map<String, Object> doptMap, Map<Integer, Quoted_Adopt4tbq> adoptMap, Set<Integer> billItemChangeIds, Set<Integer> deleteElementIds, Set<Integer> deleteBillItemIds, List<Quoted_Billitem4tbq> billitems, List<Quoted_Detail4tbq> details, List<User> users, FileCache.TableData tableData, Map<String, String> usersIndexUserIdMap, Table<Integer, String, Quoted_Detail4tbq> detailTreeTable) {

        // Works on one subproject, wrapped in a list because the mappers take id lists. Results
        // are appended to the caller's collections, which are not cleared first.
        int subProjectID = subProject.getSubprojectid();
        List<Integer> subProjectIDs = Lists.newArrayList();
        subProjectIDs.add(subProjectID);
        List<Quoted_Billitem4tbq> bis = billitemMapper.loadBillItemsBySubprojectIds(subProjectIDs);
        if(bis != null) {
            billitems.addAll(bis);
        }
        // 加载 报价信息
        List<Quoted_Detail4tbq> des = quotedDetail4tbqMapper.loadQuoteDetails(subProjectIDs);
        if(des != null) {
            details.addAll(des);
        }
        // The table is keyed by (bill item id, user id), and Table.put replaces an earlier detail
        // with the same pair. adoptMap below likewise keeps the last adoption per bill item.
        if(details != null && !details.isEmpty()) {
             details.forEach(detail -> {
                 Quoted_Detail4tbq detail4tbq = detailTreeTable.put(detail.getBillitemid(), detail.getUserid(), detail);
             });
        }

        // The caller's filter map gains an "ids" entry, replacing any earlier one, before it is
        // passed to the adoption query.
        doptMap.put("ids", subProjectIDs);
        // 加载 选定的供应商
        List<Quoted_Adopt4tbq> adopts = quotedAdopt4tbqMapper.selectByPrimaryKeyOthersByIds(doptMap);
        if(adopts != null) {
             adopts.forEach(ado -> {
                 final Quoted_Adopt4tbq adopt4tbq = adoptMap.put(ado.getBillitemid(), ado);
             });
        }

        // Reads the current user's addendum of type 0 for this subproject into the change and
        // delete sets. securityService must have a current user here.
        loadSubprojectAddendum(project.getTbqProjectGUID(),subProject.getSubprojectid(),subProject.getTbqsubprojectid()
                ,securityService.getCurrentUser().getUserid()
                , 0
                , billItemChangeIds
                , deleteElementIds
                , deleteBillItemIds);

        // 加载报价的人
        List<User> us = loadUser(subProjectID);
        if(us != null) {
            users.addAll(us);
        }
        Map<String, Quoted_Discount4tbq> userDiscountMap = Maps.newHashMap();
        // 投标人的列标
        tableData.columns = getMainConColumns(users, usersIndexUserIdMap);

        // One discount lookup per labelled column, stored under the column letter. Bidders without
        // a discount have no entry, and with no current user there are no columns, so the map
        // stays empty.
        tableData.columns.forEach( userColName -> {
            Quoted_Discount4tbq userDiscount = quotedDiscount4tbqMapper.selectBillitemQuoteDiscount(userColName.userId, subProject.getSubprojectid());
            if(userDiscount != null) {
                userDiscountMap.put(userColName.index, userDiscount);
            }
        });
        tableData.userDiscount = userDiscountMap;
    }

     /**
      * 加载分包项目的报价人
      * @param subProjectID subprojectid
      */
     private List<User> loadUser(int subProjectID) {
        // Passes the subproject's end time to the supplier query, then loads one user record per
        // returned id, keeping the query's order.
        Subproject subproject = subprojectMapper.selectByPrimaryKey(subProjectID);
        Date endtime = subproject.getEndtime();
        List<String> userIds = supplierSubprojectMapper.loadSupplierUserIdsForEval(subProjectID, endtime);
        List<User> users = Lists.newArrayList();
        userIds.forEach(userId -> {
            users.add(userMapper.selectByPrimaryKey(userId));
        });
        return users;
     }

     private void loadSubprojectAddendum(String tbqProjectGUID,
                                         int subprojectId,
                                         int tbqSubprojectId,
                                         String userId
                                       , int type
                                       , Set<Integer> billItemChangeIds
                                       , Set<Integer> deleteElementIds
                                       , Set<Integer> deleteBillItemIds) {
         // The addendum is found by user, project GUID, tbq subproject id and type. Its extend
         // maps are keyed by subproject id as a string, and only this subproject's lists are
         // merged into the sets.
         SubprojectAddendum subprojectAddendum = subprojectAddendumMapper.findOne(SubprojectAddendum.newInstance(userId,
                 tbqProjectGUID,
                 tbqSubprojectId, type));
         if(subprojectAddendum != null) {
             final Optional<SubprojectAddendum.ExtendObject> extendObject = subprojectAddendum.extendStrToObject();
             if(extendObject.isPresent() && extendObject.get().addendumIds.containsKey(String.valueOf(subprojectId))) {
                 billItemChangeIds.addAll(extendObject.get().addendumIds.get(String.valueOf(subprojectId)));
             }
             if(extendObject.isPresent() && extendObject.get().deleteElementIds != null
                     && extendObject.get().deleteElementIds.containsKey(String.valueOf(subprojectId))) {
                 deleteElementIds.addAll(extendObject.get().deleteElementIds.get(String.valueOf(subprojectId)));
             }
             if(extendObject.isPresent() && extendObject.get().deleteBillItemIds != null
                     && extendObject.get().deleteBillItemIds.containsKey(String.valueOf(subprojectId))) {
                 deleteBillItemIds.addAll(extendObject.get().deleteBillItemIds.get(String.valueOf(subprojectId)));
             }
         }
         // Whatever element ids the set now holds are converted by the mapper to local element
         // ids, and the set's contents are replaced with that result.
         if(!deleteElementIds.isEmpty()) {
             List<Integer> ids = elementMapper.loadElementIdByTbqiIds(subprojectId, Lists.newArrayList(deleteElementIds.iterator()));
             deleteElementIds.clear();
             deleteElementIds.addAll(ids);
         }
    }

    /**
     * 构造新增element 的数据
     */
    public Map<String, Object> newBillitemToMap(List<User> users,
                                                SubProjectTreeIndex.DataLevelTree dataLevelTree) {
        // Builds a row for an element node rather than a bill item. With a user list it gets the
        // same "adopted", "pte" and letter columns, and an empty list gives no letters. With null
        // users the price keys sit at the top level, the flat layout sumAdjustamount handles when
        // firstKey is null.
        Map<String, Object> result = Maps.newHashMap();
        result.put("description", dataLevelTree.name);
        result.put("trade", null);
        result.put("unit", null);
        result.put("type",null);
        result.put("qty", null);
        if(users != null) {
            result.put("adopted", getAdoptedMap());
            result.put("pte", defaultMap());
            String index = "A";
            for (int i = 0; i < users.size(); i++) {
                result.put(index, defaultMap());  //A用户
                index = driver(index);
            }
        } else {
            result.put("adjustnetrate", null);
            result.put("adjustnetamount", null);
            result.put("remark", null);
        }
        return result;
    }

    public SubProjectTreeIndex findOne(int subprojectid) {
        return subProjectTreeIndexMapper.findOne(subprojectid);
    }

    public Project_Query loadQProjectsByProjectId(int projectID) {
        return projectMapper.selectByPrimaryKey(projectID);
    }

    /**
     * 计算下一个列标
     */
    public String driver(String driver) {
        // Returns the next spreadsheet-style column label; null or empty gives "A". The loop runs
        // from right to left: the last character is incremented, a 'Z' wraps to 'A' and carries,
        // and the carry moves left until a character can be incremented. A carry left over at the
        // end adds a leading "A". For example, "A" gives "B", "AZ" gives "BA" and "ZZ" gives
        // "AAA".
        if (driver == null || driver.length() <= 0) {
            return "A";
        }
        char[] charArray = driver.toCharArray();
        AtomicInteger z = new AtomicInteger(0);
        for (int i = charArray.length - 1; i > -1; i--) {
            if (charArray[i] == 'Z') {
                if (z.intValue() > 0 || i == charArray.length - 1) {
                    charArray[i] = 'A';
                    z.set(z.incrementAndGet());
                }
            } else if (z.intValue() > 0 || i == charArray.length - 1) {
                AtomicInteger atomic = new AtomicInteger(charArray[i]);
                charArray[i] = (char)atomic.incrementAndGet();
                z.set(0);
            }
        }
        if (z.intValue() > 0) {
            return "A" + String.valueOf(charArray);
        }
        return String.valueOf(charArray);
    }

    /**
     * 投标人的列标
     *
     * @param users 投标人
     * @param usersIndexUserIdMap (userId, index)
     */
    private List<UserColName> getMainConColumns(List<User> users, Map<String, String> usersIndexUserIdMap) {
        // Each label prefers the name of the first supplier record the current user holds for the
        // bidder's email, and otherwise uses the bidder's company. With no current user, the
        // method returns an empty list and leaves the map untouched.
        List<UserColName> colNames = Lists.newArrayList();
        String index = "A";
        User mainUser = securityService.getCurrentUser();
        if(mainUser != null) {
            for (User user : users) {
                List<Supplier> ss = supplierMapper.selectSubcontractByEmail(mainUser.getUserid(), user.getEmail());
                if(ss != null && !ss.isEmpty()) {
                    colNames.add(new UserColName(index, ss.get(0).getName(), user.getUserid()));
                } else {
                    colNames.add(new UserColName(index, user.getCompany(), user.getUserid()));
                }
                usersIndexUserIdMap.put(user.getUserid(), index);
                index = driver(index);
            }
        }
        return colNames;
    }

    /**
     * Walks the tree depth first and sets isAddendum on every node whose id is in flags. It never
     * clears a flag that is already true.
     */
    public void elementTreeLoop(SubProjectTreeIndex.ElementTree elementTree, Set<Integer> flags) {
        if(flags.contains(elementTree.id)) {
            elementTree.isAddendum = true;
        }
        if (elementTree.children != null && !elementTree.children.isEmpty()) {
            elementTree.children.forEach(child -> {
                elementTreeLoop(child, flags);
            });
        }
    }
    /**
     * Same walk as the overload above, for the page-index element tree.
     */
    public void elementTreeLoop(TenderProjectPageIndex.ElementTree elementTree, Set<Integer> flags) {
        if(flags.contains(elementTree.id)) {
            elementTree.isAddendum = true;
        }
        if (elementTree.children != null && !elementTree.children.isEmpty()) {
            elementTree.children.forEach(child -> {
                elementTreeLoop(child, flags);
            });
        }
    }

    /**
     * 把报价的数据合并道清单中
     * @param billitemMap billitemMap
     * @param detail
     */
    public void mergDetailToBillitem(Map<Integer, Quoted_Billitem4tbq> billitemMap, Quoted_Detail4tbq detail) {
        // Copies one bidder's quote into its bill item. The rate and expression are copied unless
        // the pricetype is 3 or 4 or the type is 1. A null or empty quoted amount falls back to
        // the bill item's own netamount. A remark replaces the existing one only when it is not
        // null, so an empty string still overwrites.
        Quoted_Billitem4tbq billitem = billitemMap.get(detail.getBillitemid());
        if((billitem.getPricetype() == null
                || (billitem.getPricetype() != 4
                    && billitem.getPricetype() != 3 ))
                        && 1 != billitem.getType().byteValue()) {
            billitem.setAdjustnetrate(detail.getNetrate());
            billitem.setAdjustnetrateexp(detail.getNetrateexp());
        }
        if(!(StringUtils.isEmpty(detail.getNetamount()))){
            billitem.setAdjustnetamount(detail.getNetamount());
        }else {
            billitem.setAdjustnetamount(billitem.getNetamount());

        }
        // 这边处理分解;
        if(billitem.getType().byteValue() == 9
                && detail.extendStrToObject().isPresent()) {
            billitem.setExtend(detail.getExtend());
        }

        if (detail.getRemark()!= null) {
            billitem.setRemark(detail.getRemark());
        }
    }

    /**
     * Adds the child's value at [firstKey][secKey] into the parent using MARKUPRATE precision. For
     * example, a parent "1.5" plus a child "2" stores the formatted 3.5. A non-numeric or zero
     * child leaves the parent unchanged. A null or empty parent counts as 0, and any other
     * non-numeric parent makes Double.valueOf throw NumberFormatException.
     */
    public void sumAdjustnetrate(Map<String, Object> pRowData, Map<String, Object> rowData,
                                 String firstKey,
                                 String secKey,
                                 TenderAccuracyService.AccuracyTool accuracy) {
        double value2 = 0.0;
        Object pAdjustnetrate = ((Map)pRowData.get(firstKey)).get(secKey);
        Object adjustnetrate = ((Map)rowData.get(firstKey)).get(secKey);
        double value1 = 0.0;
        if(DataUtil.isNumeric(adjustnetrate)) {
            value1 = Double.valueOf(String.valueOf(adjustnetrate));
        }
        if(value1 != 0.0) {
            if(pAdjustnetrate != null && !String.valueOf(pAdjustnetrate).equals("")) {
                value2 = Double.valueOf(String.valueOf(pAdjustnetrate));
            } else {
                value2 = 0.0;
            }
            value2 = accuracy.sum(value1,value2,"MARKUPRATE");
            ((Map)pRowData.get(firstKey)).put(secKey, accuracy.formatNumber(value2,"MARKUPRATE"));
        }
    }

    /**
     * 总节点 金额的 汇总
     * @param pRowData
     * @param rowData
     * @param firstKey
     * @param secKey
     */
    public void sumAdjustamount(Map<String, Object> pRowData, Map<String, Object> rowData,
                                TenderAccuracyService.AccuracyTool accuracy ,
                                String firstKey,
                                String secKey) {
        // With firstKey null the keys are read at the top level of both rows, for rows built
        // without bidder columns. Otherwise they are read from the nested column maps.
        Object pamount = null;
        Object amount = null;
        Object adjustnetrate = null;
        Object qty = rowData.get("qty");
        if(firstKey != null) {
            pamount = ((Map) pRowData.get(firstKey)).get(secKey);
            amount = ((Map) rowData.get(firstKey)).get(secKey);
            adjustnetrate = ((Map) rowData.get(firstKey)).get("adjustnetrate");
        } else {
            pamount = pRowData.get(secKey);
            amount = rowData.get(secKey);
            adjustnetrate = rowData.get("adjustnetrate");
        }
        double value1 = 0.0;
        double value2 = 0.0;
        // The literal string "null" stored as the child amount is replaced in the child row by an
        // empty string.
        if(Objects.equal(amount, "null") && amount != null){
            amount = "";
            if(firstKey != null) {
                amount = ((Map) rowData.get(firstKey)).put(secKey, amount);
            } else {
                amount = rowData.put(secKey, amount);
            }
        }
        if(DataUtil.isNumeric(amount)) {
            value1 = Double.valueOf(String.valueOf(amount));
        }
        // When both qty and rate are numeric, the amount is recomputed as rate times qty with
        // AMOUNT precision and written back to the child row, replacing the stored amount. For
        // example, rate "12.5" and qty "4" give 50. If the calculation throws, the trace is
        // printed and the amount read earlier is used.
        if(DataUtil.isNumeric(qty) && DataUtil.isNumeric(adjustnetrate)) {
            try {
                value1 = accuracy.mul(String.valueOf(adjustnetrate), String.valueOf(qty), "AMOUNT");  //计算金额(明细)
                if(firstKey != null) {
                    ((Map) rowData.get(firstKey)).put(secKey, accuracy.formatNumber(value1, "AMOUNT"));
                } else {
                    rowData.put(secKey, accuracy.formatNumber(value1, "AMOUNT"));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        //总计金额(明细)
        if(value1 != 0.0) {
            if(DataUtil.isNumeric(pamount)) {
                value2 = Double.valueOf(String.valueOf(pamount));
            } else {
                value2 = 0.0;
            }
            value2 = accuracy.sum(value1,value2,"AMOUNT");
            if(firstKey != null) {
                ((Map) pRowData.get(firstKey)).put(secKey, accuracy.formatNumber(value2, "AMOUNT"));
            } else {
                pRowData.put(secKey, accuracy.formatNumber(value2, "AMOUNT"));
            }
        }
    }
}
