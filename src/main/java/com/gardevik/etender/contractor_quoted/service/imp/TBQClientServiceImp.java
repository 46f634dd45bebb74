/*
 * Imports project data posted as JSON (subprojects, elements and bill items) into the database,
 * and later serves it back as JSON with adopted prices. hasUpload first compares the upload digest
 * with the user's previous project for the same GUID, and an identical digest short-circuits.
 * Otherwise convertJsonDataToCacheData builds a ProjectFileBeanCache whose lists are ordered
 * parent-first. A first import goes straight to importNewProject, which inserts the rows and one
 * tree index per subproject. A later import runs isHaveChange and compareBillItemData to fill the
 * cache's change maps and flags, then either imports a whole new project version or updates prices
 * in place. The change maps end up in SubprojectAddendum records, which
 * compareSubprjectForSupplier and compareSubprjectForTender read to carry earlier quote details
 * onto new bill item ids.
 */
package com.gardevik.etender.contractor_quoted.service.imp;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.gardevik.etender.common.util.ProjectFileUtil;
import com.gardevik.etender.contractor_evaluation.service.i.FileCacheService;
import com.gardevik.etender.contractor_quoted.service.i.TBQClientService;
import com.gardevik.etender.dao.Project_QueryMapper;
import com.gardevik.etender.dao.Quoted_Adopt4tbqMapper;
import com.gardevik.etender.dao.Quoted_Billitem4tbqMapper;
import com.gardevik.etender.dao.Quoted_Detail4tbqMapper;
import com.gardevik.etender.dao.Quoted_Element4tbqMapper;
import com.gardevik.etender.dao.SubProjectTreeIndexMapper;
import com.gardevik.etender.dao.SubprojectAddendumMapper;
import com.gardevik.etender.dao.SubprojectMapper;
import com.gardevik.etender.dao.SupplierMapper;
import com.gardevik.etender.dao.UserMapper;
import com.gardevik.etender.domain.Project_Query;
import com.gardevik.etender.domain.Quoted_Adopt4tbq;
import com.gardevik.etender.domain.Quoted_Billitem4tbq;
import com.gardevik.etender.domain.Quoted_Detail4tbq;
import com.gardevik.etender.domain.Quoted_Element4tbq;
import com.gardevik.etender.domain.SubProjectTreeIndex;
import com.gardevik.etender.domain.Subproject;
import com.gardevik.etender.domain.SubprojectAddendum;
import com.gardevik.etender.domain.Supplier;
import com.gardevik.etender.domain.User;
import com.gardevik.etender.dto.Itembreakdown;
import com.gardevik.etender.dto.TBQProjectInfo;
import com.google.common.base.Objects;
import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.google.common.collect.Table;
import com.google.common.hash.Hashing;

import io.jsonwebtoken.lang.Collections;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;
import org.springframework.util.StringUtils;

/**
 * Holds only injected mappers, the file cache service, a logger and a constant, so per-import
 * state travels in the TBQProjectInfo and ProjectFileBeanCache objects passed between methods
 * rather than in fields.
 */
@Service
public class TBQClientServiceImp implements TBQClientService {

    /**
     * Used only by the debug line in getSourceForUser.
     */
    private Logger log = LoggerFactory.getLogger(getClass());
    private final Project_QueryMapper projectMapper;
    private final SubprojectMapper subprojectMapper;
    private final Quoted_Element4tbqMapper elementMapper;
    private final Quoted_Billitem4tbqMapper billitemMapper;
    private final Quoted_Detail4tbqMapper quotedDetail4tbqMapper;
    private final Quoted_Adopt4tbqMapper quotedAdopt4tbqMapper;
    private final SubProjectTreeIndexMapper subProjectTreeIndexMapper;
    private final UserMapper userMapper;
    private final SupplierMapper supplierMapper;
    private final SubprojectAddendumMapper subprojectAddendumMapper;
    private final FileCacheService fileCacheService;
    /**
     * JSON key of a bill item's breakdown rows; convertJsonDataToCacheData reads it only for bill
     * items whose type is 9.
     */
    private static final String ITEMBREAKDOWN = "itembreakdown";

    /**
     * Spring supplies every collaborator through this constructor; fileCacheService is used solely
     * by importChangeProject, to evict the project's cached file once a change import finishes.
     */
    public TBQClientServiceImp(Project_QueryMapper projectMapper,
                               Quoted_Element4tbqMapper elementMapper,
                               Quoted_Billitem4tbqMapper billitemMapper,
                               SubprojectMapper subprojectMapper,
                               Quoted_Detail4tbqMapper quotedDetail4tbqMapper,
                               Quoted_Adopt4tbqMapper quotedAdopt4tbqMapper,
                               SubProjectTreeIndexMapper subProjectTreeIndexMapper,
                               UserMapper userMapper,
                               SupplierMapper supplierMapper,
                               SubprojectAddendumMapper subprojectAddendumMapper,
                               FileCacheService fileCacheService) {
        this.projectMapper = projectMapper;
        this.elementMapper = elementMapper;
        this.billitemMapper = billitemMapper;
        this.subprojectMapper = subprojectMapper;
        this.quotedDetail4tbqMapper = quotedDetail4tbqMapper;
        this.quotedAdopt4tbqMapper = quotedAdopt4tbqMapper;
        this.subProjectTreeIndexMapper = subProjectTreeIndexMapper;
        this.userMapper = userMapper;
        this.supplierMapper = supplierMapper;
        this.subprojectAddendumMapper = subprojectAddendumMapper;
        this.fileCacheService = fileCacheService;
    }

    /**
     * Decides whether this exact upload was already imported, and prepares the import if not. It
     * returns true only when the user has a previous project with the same GUID whose stored
     * digest equals tBQProjectInfo.md5. In every false case it leaves a fresh, unsaved project in
     * tBQProjectInfo.newProject for the import step.
     */
    @Override
    public boolean hasUpload(TBQProjectInfo tBQProjectInfo) {

        // Starts false, so a missing previous project and an extend string that cannot be parsed
        // both count as not yet uploaded.
        boolean isUpload = false;
        Project_Query oldProject = projectMapper.loadPrevTBQProjectByGUID(tBQProjectInfo.tbqProjectGUID, tBQProjectInfo.user.getUserid());
        if (oldProject != null) {
            // Kept even when the digests match, because importTBQData(JSONObject) returns this
            // project's id in that case.
            tBQProjectInfo.oldProject = oldProject;
            Optional<Project_Query.ExtendObject> extend = oldProject.extendStrToObject();
            // Objects.equal treats two nulls as equal, so a stored extend with no md5 matches an
            // upload whose md5 is also null.
            isUpload = extend.isPresent() && Objects.equal(extend.get().md5, tBQProjectInfo.md5);
            if (isUpload) {
                // Same content but a new name or accuracy: only the project row is patched, and no
                // subproject, element or bill item is touched.
                if (!Objects.equal(oldProject.getName(), tBQProjectInfo.name)
                        || !Objects.equal(oldProject.getAccuracy(), tBQProjectInfo.accuracy)) {
                    oldProject.setName(tBQProjectInfo.name);
                    oldProject.setAccuracy(tBQProjectInfo.accuracy);
                    projectMapper.updateByPrimaryKey(oldProject);
                }
            } else {
                // Marks the run as a change import, which importTBQData routes to
                // importChangeProject with oldProject as the baseline.
                tBQProjectInfo.isNewProject = false;
                tBQProjectInfo.oldProject = oldProject;
                setNewProject(tBQProjectInfo);
            }
        } else {
            // No previous project: isNewProject is left as TBQProjectInfo already holds it, so
            // routing to importNewProject depends on that field's initial value.
            setNewProject(tBQProjectInfo);
        }
        return isUpload;
    }

    /**
     * Builds the candidate project row from the upload without inserting it. importNewProject
     * inserts it later through cache.project, which convertJsonDataToCacheData copies from
     * tBQProjectInfo.newProject.
     */
    private void setNewProject(TBQProjectInfo tBQProjectInfo) {
        Project_Query project = new Project_Query();
        project.setName(tBQProjectInfo.name);
        project.setUserid(tBQProjectInfo.user.getUserid());
        project.setCreateby(tBQProjectInfo.user.getNickname());
        project.setTbqprojectid(tBQProjectInfo.tbqProjectID);
        project.setAccuracy(tBQProjectInfo.accuracy);
        project.setTbqProjectGUID(tBQProjectInfo.tbqProjectGUID);

        // The extend object is serialized into the row's extend string by extendObjectToStr.
        // Version 1 and type 0 are the first-import values; importChangeProject overwrites
        // version, md5 and type when this row becomes a later version.
        Project_Query.ExtendObject extendObject = new Project_Query.ExtendObject();
        extendObject.version = 1;
        extendObject.md5 = tBQProjectInfo.md5;
        extendObject.type = 0;

        project.extendObjectToStr(extendObject);

        tBQProjectInfo.newProject = project;
    }

    /**
     * The caller supplies an already built cache; the result is true when the import step returns
     * a positive project id.
     */
    @Override
    public boolean importTBQData(TBQProjectInfo tBQProjectInfo, ProjectFileUtil.ProjectFileBeanCache cache) throws Exception {
        if (tBQProjectInfo.isNewProject) {
            return importNewProject(cache) > 0;
        } else {
            return importChangeProject(tBQProjectInfo, cache) > 0;
        }
    }

    /**
     * Converts the JSON into a cache first, so user must be set, and newProject is copied into the
     * cache as the row to insert; returns the new or kept project id.
     */
    public int importTBQData(TBQProjectInfo tBQProjectInfo, JSONObject tbqData) throws Exception {
        if (tBQProjectInfo.isNewProject) {
            return importNewProject(convertJsonDataToCacheData(tBQProjectInfo, tbqData));
        } else {
            return importChangeProject(tBQProjectInfo, convertJsonDataToCacheData(tBQProjectInfo, tbqData));
        }
    }

    @Override
    public synchronized int importTBQData(JSONObject tbqData) throws Exception {
        TBQProjectInfo tBQProjectInfo = new TBQProjectInfo();
        // Fields come from the "project" object; fastjson's getByteValue and getIntValue yield 0
        // when a key is absent.
        tBQProjectInfo.accuracy = tbqData.getJSONObject("project").getByteValue("accuracy");
        // A missing GUID becomes the empty string before it is used as a lookup key and stored on
        // the new row.
        tBQProjectInfo.tbqProjectGUID = tbqData.getJSONObject("project").getString("tbqProjectGUID") == null ? "" : tbqData.getJSONObject("project").getString("tbqProjectGUID");
        tBQProjectInfo.tbqProjectID = tbqData.getJSONObject("project").getIntValue("tbqProjectID");
        tBQProjectInfo.name = tbqData.getJSONObject("project").getString("name");
        // The user row must exist, because hasUpload, setNewProject and convertJsonDataToCacheData
        // all dereference it.
        tBQProjectInfo.user = userMapper.selectByPrimaryKey(tbqData.getString("userid"));

        // Must run before hasUpload, which compares tBQProjectInfo.md5 against the stored digest.
        tBQProjectInfo.md5(tbqData);

        // An identical upload returns the previous project id without importing. Otherwise
        // hasUpload has already filled newProject and, when a previous project exists, oldProject.
        if (hasUpload(tBQProjectInfo)) {
            return tBQProjectInfo.oldProject.getQueryprojectid();
        } else {
            return importTBQData(tBQProjectInfo, tbqData);
        }
    }

    /**
     * Depth-first, parent-first walk: each node whose parent id equals id is appended, and its own
     * children follow at once. Example: A(id 1, parent 0), C(3, parent 0) and B(2, parent 1),
     * walked from id 0, give A, B, C. Nodes whose parent chain never reaches the starting id are
     * left out of resultList.
     */
    private void sortElementList(List<Quoted_Element4tbq> list, int id, List<Quoted_Element4tbq> resultList) {
        for (Quoted_Element4tbq node : list) {
            if (node.getTbqpelementid().intValue() == id) {
                resultList.add(node);
                sortElementList(list, node.getTbqelementid(), resultList);
            }
        }
    }

    /**
     * Same parent-first walk as sortElementList, over bill item ids. Each level rescans the whole
     * list, so the cost grows with the square of its size.
     */
    private void sortBillitemList(List<Quoted_Billitem4tbq> list, int id, List<Quoted_Billitem4tbq> resultList) {
        for (Quoted_Billitem4tbq node : list) {
            if (node.getTbqpbillitemid().intValue() == id) {
                resultList.add(node);
                sortBillitemList(list, node.getTbqbillitemid(), resultList);
            }
        }
    }

    /**
     * 判断是否是数字类型
     */
    private boolean isNumber(String str) {
        // Anything Double.valueOf accepts counts as a number, so "12.5" and "1e3" pass while
        // "1,200" fails and is later blanked by the caller.
        try {
            Double.valueOf(str);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Lowercase hex MD5 of the object's fastjson serialization, taken with the platform default
     * charset; computed per subproject so isHaveChange can tell which subprojects changed.
     */
    private String getMd5(JSONObject jsonObject) {
        return Hashing.md5().hashBytes(jsonObject.toJSONString().getBytes()).toString();
    }

    /**
     * Turns the uploaded JSON into a ProjectFileBeanCache: one Subproject per entry of
     * "subprojects", one Quoted_Element4tbq per distinct elementID within it, and one
     * Quoted_Billitem4tbq per bill item. elementMap is keyed by the Subproject object and
     * billItemMap by the element object. Nothing is written to the database here. Afterwards the
     * lists in both maps are reordered parent-first, so importNewProject can link each node to a
     * parent it has already placed.
     */
    private ProjectFileUtil.ProjectFileBeanCache convertJsonDataToCacheData(TBQProjectInfo tBQProjectInfo, JSONObject tbqData) {
        // ProjectFileUtil.instance() supplies the cache; this method fills project, subprojects,
        // elementMap and billItemMap.
        ProjectFileUtil.ProjectFileBeanCache cache = ProjectFileUtil.instance();
        cache.project = tBQProjectInfo.newProject;
        JSONArray subprojects = tbqData.getJSONArray("subprojects");
        for (int i = 0; i < subprojects.size(); i++) {
            JSONObject subproject = subprojects.getJSONObject(i);
            String subProjectName = subproject.getString("name");
            int tbqSubProjectID = subproject.getIntValue("tbqSubProjectID");

            //创建单位工程
            Subproject sp = new Subproject();
            // Type "2" and the user's name are set on every subproject built from JSON; the
            // project row uses the nickname instead.
            sp.setTbqsubprojectid(tbqSubProjectID);
            sp.setName(subProjectName);
            sp.setCreateby(tBQProjectInfo.user.getName());
            sp.setType("2");


            Subproject.ExtendObject subExtendObject = new Subproject.ExtendObject();
            // Digest of the whole subproject JSON, stored in its extend string; isHaveChange
            // compares it with the previous subproject's digest to skip unchanged subprojects.
            subExtendObject.md5 = getMd5(subproject);
            sp.extendObjectToStr(subExtendObject);


            cache.subprojects.add(sp);

            JSONArray elements = subproject.getJSONArray("element");
            int elementSize = elements.size();
            // Tracks element ids seen in this subproject only; the same id in another subproject
            // is a separate element.
            Set<Integer> elementIds = new HashSet<>();
            for (int j = 0; j < elementSize; j++) {

                JSONObject element = elements.getJSONObject(j);
                int elementID = element.getIntValue("elementID");

                // An absent or blank pElementID becomes 0, the parent id of top-level elements. A
                // non-numeric value makes Integer.parseInt throw and ends the conversion.
                int pElementID = 0;
                String pID = element.getString("pElementID");
                if (!isNull(pID)) {
                    pElementID = Integer.parseInt(pID);
                }

                byte type = element.getByteValue("type");
                String elementName = element.getString("name");

                Quoted_Element4tbq ele = new Quoted_Element4tbq();

                // Only the first element with a given id is kept; later duplicates build an unused
                // object and are skipped together with their bill items.
                boolean isNewElement = !elementIds.contains(elementID);
                if (isNewElement) {
                    elementIds.add(elementID);
                    ele.setTbqelementid(elementID);
                    ele.setTbqpelementid(pElementID);
                    ele.setType(type);
                    ele.setName(elementName);

                    String imageChanged = element.getString("imageChanged");
                    // Only the exact string "true" sets change state 1; other values leave the
                    // field as the new object holds it.
                    if (null != imageChanged && "true".equals(imageChanged)) {
                        ele.setChangeState(1);
                    }

                    // Keyed by the Subproject instance, so lookups in importNewProject and
                    // compareBillItemData must use the same objects from cache.subprojects.
                    if (!cache.elementMap.containsKey(sp)) {
                        cache.elementMap.put(sp, Lists.newArrayList());
                    }
                    cache.elementMap.get(sp).add(ele);
                }

                //重复的科目不再处理其子目
                if (!isNewElement) {
                    continue;
                }

                JSONArray billitems = element.getJSONArray("billitem");
                // An element without a "billitem" array keeps its place in elementMap but gets no
                // billItemMap entry.
                if (billitems == null) {
                    continue;
                }

                for (int k = 0; k < billitems.size(); k++) {

                    JSONObject billitem = billitems.getJSONObject(k);
                    int billItemID = billitem.getIntValue("billItemID");
                    String description = billitem.getString("description");
                    String netRate = billitem.getString("netRate");
                    String netAmount = billitem.getString("netAmount");

                    // getIntValue throws for a value it cannot convert. The empty catch then
                    // leaves 0, which makes the bill item top-level under its element.
                    int pBillItemID = 0;
                    try {
                        pBillItemID = billitem.getIntValue("pBillItemID");
                    } catch (Exception e) {
                    }

                    byte priceType = billitem.getByteValue("priceType");

                    String qty = billitem.getString("qty");
                    String remark = billitem.getString("remark");
                    String trade = billitem.getString("trade");
                    byte biType = billitem.getByteValue("type");//billitem类型
                    String unit = billitem.getString("unit");

                    // Blank values stay as they are and non-numeric ones become the empty string;
                    // for example, qty "abc" becomes "". A null netRate or netAmount stays null,
                    // while a null qty is turned into "" when it is set below.
                    if (!isNull(qty)) {
                        if (!isNumber(qty)) {
                            qty = "";
                        }
                    }
                    if (!isNull(netRate)) {
                        if (!isNumber(netRate)) {
                            netRate = "";
                        }
                    }
                    if (!isNull(netAmount)) {
                        if (!isNumber(netAmount)) {
                            netAmount = "";
                        }
                    }

                    // netRate is copied into netrate, adjustnetrate, netrateexp and
                    // adjustnetrateexp, and netAmount into netamount and adjustnetamount, so the
                    // adjusted values start equal to the uploaded ones.
                    Quoted_Billitem4tbq bi = new Quoted_Billitem4tbq();
                    bi.setTbqbillitemid(billItemID);
                    bi.setDescription(description == null ? "" : description);
                    bi.setNetrate(netRate);
                    bi.setAdjustnetrate(netRate);
                    bi.setNetamount(netAmount);

                    bi.setAdjustnetrateexp(netRate);
                    bi.setNetrateexp(netRate);

                    bi.setAdjustnetamount(netAmount);
                    bi.setTbqpbillitemid(pBillItemID);
                    bi.setPricetype(priceType);
                    bi.setQty(qty == null ? "" : qty);
                    bi.setRemark(remark == null ? "" : remark);
                    bi.setTrade(trade == null ? "" : trade);
                    bi.setType(biType);
                    bi.setUnit(unit == null ? "" : unit);
                    // itemType drives later handling: importNewProject carries old others over for
                    // types 3 and 31, and widens tree ids for types above 3.
                    bi.setItemType(billitem.getIntValue("itemType"));

                    Quoted_Billitem4tbq.ExtendObject billExtendObject = new Quoted_Billitem4tbq.ExtendObject();
                    // Type 9 items keep their breakdown rows, the first one flagged by f == 0, and
                    // isBreakDownChange compares these later. Other items get the hash that
                    // isDataChange compares.
                    if (biType == 9) {
                        billExtendObject.itembreakdown = Lists.newArrayList();
                        JSONArray itembreakdowns = billitem.getJSONArray(ITEMBREAKDOWN);
                        if (itembreakdowns != null) {
                            for (int f = 0; f < itembreakdowns.size(); f++) {
                                JSONObject itembreakdown = itembreakdowns.getJSONObject(f);
                                billExtendObject.itembreakdown.add(new Itembreakdown(itembreakdown, f == 0));
                            }
                        }

                    } else {
                        billExtendObject.doHashCode(bi);
                    }

                    // The extend object is serialized into the bill item's extend string, which
                    // the comparison methods parse back.
                    bi.extendObjectToStr(billExtendObject);

                    // Keyed by the element object, so only elements kept above can own bill items.
                    if (!cache.billItemMap.containsKey(ele)) {
                        cache.billItemMap.put(ele, Lists.newArrayList());
                    }
                    cache.billItemMap.get(ele).add(bi);
                }
            }
        }
        //重新排序，保证科目的子节点在父节点的后面，以便于界面上在科目结点下面添加子科目结点
        if (cache.elementMap != null && cache.elementMap.size() > 0) {
            // Each subproject's list is re-walked from the parent id of its first element, and the
            // new list replaces the value under the existing key. Example: if the first element
            // has parent 0, every element whose parent chain reaches 0 is kept, and one pointing
            // at an id missing from the list is dropped.
            cache.elementMap.forEach((k, v) -> {
                if (v != null && v.size() > 0) {
                    List<Quoted_Element4tbq> resultList = Lists.newArrayList();
                    sortElementList(v, v.get(0).getTbqpelementid(), resultList);
                    cache.elementMap.put(k, resultList);
                }
            });
        }
        if (cache.billItemMap != null && cache.billItemMap.size() > 0) {
            cache.billItemMap.forEach((k, v) -> {
                if (v != null && v.size() > 0) {
                    List<Quoted_Billitem4tbq> resultList = Lists.newArrayList();
                    // Bill items are always walked from parent 0, so an item whose parent id names
                    // no item in the same element is dropped from the import.
                    sortBillitemList(v, 0, resultList);
                    cache.billItemMap.put(k, resultList);
                }
            });
        }
        return cache;
    }

    /**
     * Writes a cache as a brand-new project: the project row, subprojects, elements, bill items
     * and carried-over others, then a tree index per subproject with elements and an addendum
     * record per subproject. Generated ids flow forward in strict order: subprojects need the
     * project id, elements the subproject ids, bill items the element ids, and tree nodes the bill
     * item ids. Used both for first imports and, from importChangeProject, for a new version of a
     * changed project. Returns the new project id.
     */
    private int importNewProject(ProjectFileUtil.ProjectFileBeanCache cache) {
        // Scratch structures for the tree indexes. Tree index objects and data-level node lists
        // are keyed by subproject id. The node tables are keyed by subproject id plus tbq element
        // id, or by element id plus tbq bill item id for bill item nodes.
        Map<Integer, SubProjectTreeIndex> subProjectTreeIndexMaps = Maps.newHashMap();

        Map<Integer, List<SubProjectTreeIndex.DataLevelTree>> dataLevelTrees = Maps.newHashMap();

        Table<Integer, Integer, SubProjectTreeIndex.ElementTree> elementTreeTables =
                HashBasedTable.create();
        Table<Integer, Integer, SubProjectTreeIndex.DataLevelTree> dataLevelTreeTables =
                HashBasedTable.create();
        Table<Integer, Integer, SubProjectTreeIndex.DataLevelTree> billItemDataLevelTreeTables =
                HashBasedTable.create();

        List<Quoted_Billitem4tbq> billItems = Lists.newArrayList();
        List<Quoted_Billitem4tbq> others = Lists.newArrayList();

        //保存项目信息
        projectMapper.insertSelective(cache.project);

        //保存单位工程
        cache.subprojects.stream().forEach(
                subproject -> subproject.setQueryprojectid(cache.project.getQueryprojectid())
        );
        // Later steps read getQueryprojectid from cache.project and getSubprojectid from each
        // subproject, so they rely on these inserts filling in the generated ids.
        subprojectMapper.insertBath(cache.subprojects);

        List<Quoted_Element4tbq> elements = Lists.newArrayList();

        cache.subprojects.stream().forEach(subproject -> {
                    List<Quoted_Element4tbq> els = cache.elementMap.get(subproject);

                    //有变更的单位工程记录到项目的增补列表中
                    if (cache.subprojectChangeSet.contains(subproject)) {
                        // The project's extend is present here because setNewProject serialized
                        // one. Each changed subproject's new id is appended to
                        // addendumSubprojectIds, and the row is written once after the loop.
                        Project_Query.ExtendObject extendObject = cache.project.extendStrToObject().get();
                        if (extendObject.addendumSubprojectIds == null) {
                            extendObject.addendumSubprojectIds = Lists.newArrayList();
                        }
                        extendObject.addendumSubprojectIds.add(subproject.getSubprojectid());
                        cache.project.extendObjectToStr(extendObject);
                    }

                    // Subprojects without elements get no tree index, no data-level list and no
                    // saved tree.
                    if (els != null) {
                        els.stream().forEach(element -> element.setSubprojectid(subproject.getSubprojectid()));
                        elements.addAll(els);

                        subProjectTreeIndexMaps.put(subproject.getSubprojectid(), new SubProjectTreeIndex(subproject.getSubprojectid()));//每个单位工程建立一个结构树

                        elementTreeTables.put(subproject.getSubprojectid(), 0
                                , new SubProjectTreeIndex.ElementTree(0, subproject.getName(), subproject.getSubprojectid()));//科目结构树根节点

                        // A subproject's data-level list starts with its root; element and bill
                        // item nodes are appended in creation order.
                        SubProjectTreeIndex.DataLevelTree root = SubProjectTreeIndex.DataLevelTree.getRoot(subproject.getName());

                        dataLevelTreeTables.put(subproject.getSubprojectid(), 0, root);//数据树根节点
                        List<SubProjectTreeIndex.DataLevelTree> dataLevelTreeList = Lists.newArrayList();
                        dataLevelTrees.put(subproject.getSubprojectid(), dataLevelTreeList);
                        dataLevelTreeList.add(root);
                    }

                }
        );
        // In this class only compareBillItemData adds to subprojectChangeSet, so a first import
        // skips this update.
        if (cache.subprojectChangeSet.size() > 0) {
            projectMapper.updateExtendByPrimaryKeySelective(cache.project);
        }
        AtomicInteger index = new AtomicInteger(1);//构建树的下标 也是导数据的 所以下标从1开始

        Map<Integer, SubProjectTreeIndex.DataLevelTree> elementDataLevelTreeMap = Maps.newHashMap();

        // Elements are inserted before the loop below because their generated ids become tree node
        // ids, rIds and bill item foreign keys.
        if (elements.size() != 0) {
            elementMapper.insertBath(elements);
        }

        // Maps each bill item object to its data-level node, so the node's rId can be set once the
        // bill items have their own ids.
        Map<Quoted_Billitem4tbq, SubProjectTreeIndex.DataLevelTree> bdMap = Maps.newHashMap();

        //保存element
        elements.stream().forEach(element -> {
            //将element树节点加入到节点树中
            SubProjectTreeIndex.ElementTree elementTree = new SubProjectTreeIndex.ElementTree(element.getElementid(), element.getName(), element.getSubprojectid());
            // The parent is found by tbq element id within the same subproject. Because elementMap
            // lists are parent-first, a parent present in the upload is already in the table; any
            // other element hangs off the root.
            elementTreeTables.put(element.getSubprojectid(), element.getTbqelementid(), elementTree);
            if (elementTreeTables.contains(element.getSubprojectid(), element.getTbqpelementid())) {
                SubProjectTreeIndex.ElementTree pe = elementTreeTables.get(element.getSubprojectid(), element.getTbqpelementid());
                pe.children.add(elementTree);
            } else {
                elementTreeTables.get(element.getSubprojectid(), 0).children.add(elementTree);
            }

            //将element数据节点加入到数据树中
            SubProjectTreeIndex.DataLevelTree dataLevelTree = new SubProjectTreeIndex.DataLevelTree(index.incrementAndGet(), 0, 1, element.getName());
            dataLevelTree.subProjectId = element.getSubprojectid();
            dataLevelTreeTables.put(element.getSubprojectid(), element.getTbqelementid(), dataLevelTree);
            SubProjectTreeIndex.DataLevelTree p = null;
            if (dataLevelTreeTables.contains(element.getSubprojectid(), element.getTbqpelementid())) {
                p = dataLevelTreeTables.get(element.getSubprojectid(), element.getTbqpelementid());
            } else {
                p = dataLevelTreeTables.get(element.getSubprojectid(), 0);
            }
            dataLevelTree.l = p.getNextLevel();//设置层级
            dataLevelTree.p = p.id;//设置父节点
            p.isLeaf = false;//修改父节点的isLeaf 为false
            dataLevelTree.rId = element.getElementid();
            // t tells node kinds apart: 0 for element nodes here, 1 for bill item nodes below.
            dataLevelTree.t = 0;
            // Keyed by the database element id, which is how bill items refer to their element.
            elementDataLevelTreeMap.put(element.getElementid(), dataLevelTree);
            dataLevelTrees.get(element.getSubprojectid()).add(dataLevelTree);

            //保存element中的billItem
            List<Quoted_Billitem4tbq> bills = cache.billItemMap.get(element);
            if (bills != null) {

                bills.stream().forEach(billItem -> {
                    billItem.setElementid(element.getElementid());
                    // A unit of "item" in any letter case forces quantity "1".
                    boolean isItem = (billItem.getUnit() != null && billItem.getUnit().toString().toLowerCase().equals("item"));
                    if (isItem) {
                        billItem.setQty("1");
                    }
                    // For item types 3 and 31, others that loadOldSubprojectData stored under this
                    // tbq bill item id are moved onto the new element id and queued for insertion.
                    // On a first import nothing in this class has filled oldBillitemOthers.
                    if (billItem.getItemType() == 3 || billItem.getItemType() == 31) {
                        if (cache.oldBillitemOthers.containsKey(billItem.getTbqbillitemid())) {
                            List<Quoted_Billitem4tbq> othersList = cache.oldBillitemOthers.get(billItem.getTbqbillitemid());
                            othersList.forEach(other -> other.setElementid(element.getElementid()));
                            others.addAll(othersList);
                        }
                    }

                    // Item types above 3 push the counter forward by 10000 before the node id is
                    // taken; for example, a counter at 57 gives node id 10058.
                    if (billItem.getItemType() != null && billItem.getItemType() > 3) {
                        index.addAndGet(10000);
                    }


                    // Bill item nodes are keyed by database element id plus tbq bill item id, so
                    // the same tbq id in different elements does not collide.
                    SubProjectTreeIndex.DataLevelTree billItemDataLevelTree = new SubProjectTreeIndex.DataLevelTree(index.incrementAndGet(), 0, 0, null);
                    billItemDataLevelTreeTables.put(billItem.getElementid(), billItem.getTbqbillitemid(), billItemDataLevelTree);
                    SubProjectTreeIndex.DataLevelTree parent = null;
                    // The parent bill item is already in the table because bill item lists are
                    // parent-first; a top-level item with parent id 0 normally falls back to its
                    // element's node.
                    if (billItemDataLevelTreeTables.contains(billItem.getElementid(), billItem.getTbqpbillitemid())) {
                        parent = billItemDataLevelTreeTables.get(billItem.getElementid(), billItem.getTbqpbillitemid());
                    } else {
                        parent = elementDataLevelTreeMap.get(billItem.getElementid());
                    }

                    parent.isLeaf = false;
                    billItemDataLevelTree.l = parent.getNextLevel();
                    billItemDataLevelTree.p = parent.id;
                    billItemDataLevelTree.subProjectId = parent.subProjectId;
                    billItemDataLevelTree.t = 1;

                    // The node's subProjectId is copied from its parent, which traces back to the
                    // element node.
                    bdMap.put(billItem, billItemDataLevelTree);
                    dataLevelTrees.get(element.getSubprojectid()).add(billItemDataLevelTree);
                });
                billItems.addAll(bills);
            }
        });
        // After the batch insert, each node's rId becomes the generated bill item id, read from
        // the same objects that were put into bdMap.
        if (!Collections.isEmpty(billItems)) {
            billitemMapper.insertBath(billItems);
            billItems.forEach(bill -> {
                bdMap.get(bill).rId = bill.getBillitemid();
            });
        }

        // Carried-over others are inserted after the main bill items and get no tree nodes.
        if (!Collections.isEmpty(others)) {
            billitemMapper.insertBath(others);
        }
        // Each tree index stores the serialized element tree from its root and the full data-level
        // list, saved with the subproject and project ids.
        subProjectTreeIndexMaps.keySet().stream().forEach(subProjectId -> {
            SubProjectTreeIndex subProjectTreeIndex = subProjectTreeIndexMaps.get(subProjectId);
            SubProjectTreeIndex.ElementTree elementTree = elementTreeTables.get(subProjectId, 0);
            List<SubProjectTreeIndex.DataLevelTree> dataLevelTreeList = dataLevelTrees.get(subProjectId);


            subProjectTreeIndex.elementTreeObjectToStr(elementTree);
            subProjectTreeIndex.dataLevelTreeObjectToStr(dataLevelTreeList);
            subProjectTreeIndexMapper.save(subProjectId, cache.project.getQueryprojectid(), subProjectTreeIndex.elementTree, subProjectTreeIndex.dataLevelTree);
        });

        // Every subproject gets an addendum record of type 0 for the project owner;
        // dealSubprojectAddendum turns the cache's change maps into id lists under the new
        // subproject id.
        cache.subprojects.stream().forEach(subproject -> {
            dealSubprojectAddendum(cache.project.getUserid(), 0, cache, subproject);
        });

        return cache.project.getQueryprojectid();
    }

    /**
     * 判断是否为null或空白字符串
     */
    private boolean isNull(String str) {
        // True for null or for a string that is empty after trimming, such as "  "; comparing
        // against "" while ignoring case amounts to an emptiness test.
        return str == null || str.trim().equalsIgnoreCase("".trim());
    }

    /**
     * Matches old and new subprojects by tbq subproject id. It fills prevSubProjectMap, keyed by
     * that id, with the old subprojects whose stored digest is missing or differs, and leaves
     * cache.leftSize as the count of unmatched new subprojects. Example: old A, B, C and new A, B,
     * C, D with B changed give map {B}, leftSize 1, isAddendum set and a true result. The same
     * three with B changed give map {B}, leftSize 0, isAddendum untouched and a true result.
     */
    private boolean isHaveChange(ProjectFileUtil.ProjectFileBeanCache cache, List<Subproject> oldSubProjectList, Map<Integer, Subproject> prevSubProjectMap) {
        cache.leftSize = cache.subprojects.size();
        boolean isNotSameSize = true;
        if (oldSubProjectList != null) {
            // A null old list keeps isNotSameSize true, so the result is true.
            isNotSameSize = oldSubProjectList.size() != cache.leftSize;
        }
        if (!Collections.isEmpty(oldSubProjectList)) {
            oldSubProjectList.stream().forEach(oldSub -> {

                for (Subproject newSub : cache.subprojects) {
                    // Objects.equal compares the boxed ids, so two null ids also match.
                    if (Objects.equal(newSub.getTbqsubprojectid(), oldSub.getTbqsubprojectid())) {
                        cache.leftSize--;
                        Optional<Subproject.ExtendObject> oldExtend = oldSub.extendStrToObject();
                        Optional<Subproject.ExtendObject> newExtend = newSub.extendStrToObject();

                        if (newExtend.isPresent() && oldExtend.isPresent() && Objects.equal(newExtend.get().md5, oldExtend.get().md5)) {
                            //equel 什么事情也不做：
                        } else {
                            prevSubProjectMap.put(oldSub.getTbqsubprojectid(), oldSub);
                        }
                    }
                }

            });
        }

        //说明新的提供数据中有多余的单位工程出来，这个需要被存起来。走增量更新的方式
        if (isNotSameSize || cache.leftSize > 0) {
            cache.isAddendum = true;
        }
        // True when the counts differ, a matched subproject changed, or new subprojects were
        // added. An unchanged upload of the same subprojects returns false, and
        // importChangeProject then only refreshes name, accuracy and the file cache.
        return isNotSameSize || prevSubProjectMap.size() > 0 || cache.leftSize > 0;
    }

    /**
     * Loads the previous rows of the changed subprojects into the caller's lookup structures.
     * Elements go in by old subproject id and tbq element id, bill items by old element id and tbq
     * bill item id, and adopts by bill item id. Others are grouped by their parent tbq bill item
     * id into cache.oldBillitemOthers. compareBillItemData consumes the tables, and
     * importNewProject consumes the others.
     */
    private void loadOldSubprojectData(Table<Integer, Integer, Quoted_Element4tbq> oldElementstables,
                                       Table<Integer, Integer, Quoted_Billitem4tbq> oldBillitemstables,
                                       Map<Integer, Quoted_Adopt4tbq> oldAdoptMap, Map<Integer, Subproject> prevSubProjectMap, ProjectFileUtil.ProjectFileBeanCache cache) {
        List<Integer> subProjectIds = Lists.newArrayList();
        prevSubProjectMap.values().forEach(prevSubProject -> subProjectIds.add(prevSubProject.getSubprojectid()));

        List<Quoted_Element4tbq> oldElements = elementMapper.loadTBQElementsBySubprojectids(subProjectIds);
        List<Quoted_Billitem4tbq> oldBillitems = billitemMapper.loadBillItemsBySubprojectIds(subProjectIds);
        List<Quoted_Billitem4tbq> oldBillitemsOthers = billitemMapper.loadBillItemsOthersBySubprojectIds(subProjectIds);


        // The adopt query takes its ids through a parameter map under the key "ids".
        Map<String, Object> doptMap = new HashMap<>();
        doptMap.put("ids", subProjectIds);
        List<Quoted_Adopt4tbq> oldAdopts = quotedAdopt4tbqMapper.selectByPrimaryKeyOthersByIds(doptMap);


        if (!Collections.isEmpty(oldAdopts)) {
            // A later adopt for the same bill item id replaces an earlier one.
            oldAdopts.stream().forEach(oldAdopt -> oldAdoptMap.put(oldAdopt.getBillitemid(), oldAdopt));
        }

        if (!Collections.isEmpty(oldElements)) {
            oldElements.stream().forEach(oldElement -> oldElementstables.put(oldElement.getSubprojectid(), oldElement.getTbqelementid(), oldElement));
        }

        if (!Collections.isEmpty(oldBillitems)) {
            oldBillitems.stream().forEach(oldBillitem -> oldBillitemstables.put(oldBillitem.getElementid(), oldBillitem.getTbqbillitemid(), oldBillitem));
        }

        if (!Collections.isEmpty(oldBillitemsOthers)) {
            oldBillitemsOthers.stream().forEach(oldBillitemsOther -> {
                // Grouped by tbqpbillitemid because importNewProject looks them up by the tbq bill
                // item id of their new parent.
                List<Quoted_Billitem4tbq> oldBillitemsOtherList = cache.oldBillitemOthers.get(oldBillitemsOther.getTbqpbillitemid());
                if (oldBillitemsOtherList == null) {
                    oldBillitemsOtherList = Lists.newArrayList();
                    cache.oldBillitemOthers.put(oldBillitemsOther.getTbqpbillitemid(), oldBillitemsOtherList);
                }
                oldBillitemsOtherList.add(oldBillitemsOther);
            });
        }
    }

    /**
     * Loads the given user's quote details for these subprojects, keyed by tbq bill item id so
     * they can be matched to bill items of a newer subproject; a later detail for the same id
     * replaces an earlier one.
     */
    private void loadOldSubprojectData(String userId, Map<Integer, Quoted_Detail4tbq> oldDetailsMap, List<Integer> subProjectIds) {
        List<Quoted_Detail4tbq> oldDetails = quotedDetail4tbqMapper.loadQuoteDetailsByUserId(subProjectIds, userId);
        if (!Collections.isEmpty(oldDetails)) {
            oldDetails.stream().forEach(oldDetail -> oldDetailsMap.put(oldDetail.getTbqbillitemid(), oldDetail));
        }
    }

    /**
     * True only when both versions share price type 3 and the net amount differs, or share price
     * type 4 and the net rate differs. Example: old type 3 with "100" and new type 3 with "120"
     * give true; a switch from 3 to 4 gives false here.
     */
    private boolean isFixedChange(Quoted_Billitem4tbq oldBillitem, Quoted_Billitem4tbq billItem) {
        boolean isFixedChange = false;

        if (billItem.getPricetype() == 3 && oldBillitem.getPricetype() == 3 && !Objects.equal(billItem.getNetamount(), oldBillitem.getNetamount())) {
            isFixedChange = true;
        }
        if (billItem.getPricetype() == 4 && oldBillitem.getPricetype() == 4 && !Objects.equal(billItem.getNetrate(), oldBillitem.getNetrate())) {
            isFixedChange = true;
        }

        return isFixedChange;
    }

    /**
     * Compares breakdown rows only when both items are type 9; other types return false. Lists of
     * different sizes, or a null list on either side, count as changed. Then row 0 is checked with
     * its first-row hash, the last row with its sum-row hash, and every row with its data-row
     * hash. Example with three rows: row 0 checks the first-row and data-row hashes, row 1 the
     * data-row hash, and row 2 the sum-row and data-row hashes.
     */
    private boolean isBreakDownChange(Quoted_Billitem4tbq oldBillitem, Quoted_Billitem4tbq billItem) {
        Byte oldBillitemType = oldBillitem.getType();
        Byte billItemType = billItem.getType();
        boolean isChange = false;
        if (oldBillitemType == 9 && billItemType == 9) {
            List<Itembreakdown> oldItembreakdown = oldBillitem.extendStrToObject().get().itembreakdown;
            List<Itembreakdown> newItembreakdown = billItem.extendStrToObject().get().itembreakdown;
            if (oldItembreakdown == null || newItembreakdown == null || oldItembreakdown.size() != newItembreakdown.size()) {
                isChange = true;
                return isChange;
            }
            for (int i = 0; i < oldItembreakdown.size(); i++) {

                if (i == 0) {
                    if (oldItembreakdown.get(0).doFirtRowHashCode() != newItembreakdown.get(0).doFirtRowHashCode()) {
                        isChange = true;
                        return isChange;
                    }
                }

                if (i == oldItembreakdown.size() - 1) {
                    if (oldItembreakdown.get(i).doSumRowHashCode() != newItembreakdown.get(i).doSumRowHashCode()) {
                        isChange = true;
                        return isChange;
                    }
                }

                if (oldItembreakdown.get(i).doDataRowHashCode() != newItembreakdown.get(i).doDataRowHashCode()) {
                    isChange = true;
                    return isChange;
                }
            }
        }
        return isChange;
    }

    /**
     * Parses both extend strings. A missing one counts as changed; otherwise the stored hashCode
     * fields decide, with two nulls counting as equal.
     */
    private boolean isDataChange(Quoted_Billitem4tbq oldBillitem, Quoted_Billitem4tbq billItem) {
        return !oldBillitem.extendStrToObject().isPresent() ||
                !billItem.extendStrToObject().isPresent()
                ||
                !Objects.equal(oldBillitem.extendStrToObject().get().hashCode, billItem.extendStrToObject().get().hashCode);
    }

    /**
     * Walks each new subproject whose previous version is in prevSubProjectMap and sorts the
     * differences into the cache. It records renamed subprojects and elements, added, changed and
     * deleted elements and bill items, and price-only edits in billItemPTEMap. Anything that needs
     * a new version sets isAddendum and goes into subprojectChangeSet. Matched old elements and
     * bill items are removed from the two tables as they are found, so whatever remains afterwards
     * is treated as deleted.
     */
    private void compareBillItemData(Map<Integer, Subproject> prevSubProjectMap, ProjectFileUtil.ProjectFileBeanCache cache,
                                     Table<Integer, Integer, Quoted_Element4tbq> oldElementstables,
                                     Table<Integer, Integer, Quoted_Billitem4tbq> oldBillitemstables,
                                     Map<Integer, Quoted_Adopt4tbq> oldAdoptMap
    ) {
        cache.subprojects.stream().forEach(subproject -> {//标段层次
            if (prevSubProjectMap.containsKey(subproject.getTbqsubprojectid())) {//旧的单位工程有这个单位工程

                Subproject oldSubProject = prevSubProjectMap.get(subproject.getTbqsubprojectid());

                // A renamed subproject alone is enough to force a new version.
                if (!Objects.equal(oldSubProject.getName(), subproject.getName())) {
                    cache.isAddendum = true;//修改了单位工程名字定义为修改数据
                    cache.subprojectChangeSet.add(subproject);
                }

                if (cache.elementMap.containsKey(subproject)) {
                    // Guava's row is a live view of the table, so the removals below also shrink
                    // it.
                    Map<Integer, Quoted_Element4tbq> oldEls = oldElementstables.row(oldSubProject.getSubprojectid());


                    // Snapshot keyed by database element id, taken before any removal. It is used
                    // later to tell which leftover bill item rows belong to this subproject's old
                    // elements.
                    Map<Integer, Quoted_Element4tbq> oldElsTemp = Maps.newHashMap();

                    if (oldEls != null) {
                        for (Quoted_Element4tbq e : oldEls.values()) {
                            oldElsTemp.put(e.getElementid(), e);
                        }
                    }
                    cache.elementMap.get(subproject).stream().forEach(element -> {//求出element层

                        if (oldElementstables.contains(oldSubProject.getSubprojectid(), element.getTbqelementid())) {//科目层次
                            // Removing marks the old element as matched, so only unmatched ones
                            // remain for the deleted-element check.
                            Quoted_Element4tbq oldElement = oldElementstables.remove(oldSubProject.getSubprojectid(), element.getTbqelementid());
                            if (oldElement != null) {
                                if (!Objects.equal(oldElement.getName(), element.getName())) {
                                    // A renamed element's tbq element id is recorded in
                                    // elementChangeMap, the set later saved as deleteElementIds.
                                    Set<Integer> elementChangeSet = cache.elementChangeMap.get(subproject);
                                    if (elementChangeSet == null) {
                                        elementChangeSet = Sets.newHashSet();
                                        cache.elementChangeMap.put(subproject, elementChangeSet);
                                    }
                                    if (!elementChangeSet.contains(oldElement.getTbqelementid())) {
                                        elementChangeSet.add(oldElement.getTbqelementid());
                                    }
                                    cache.subprojectChangeSet.add(subproject);
                                    cache.isAddendum = true;//修改科目名称也要作为增补补录数据
                                }
                            }

                            if (cache.billItemMap.containsKey(element)) {
                                cache.billItemMap.get(element).stream().forEach(billItem -> {//对比子目
                                    // Bill items are matched by the old element's database id plus
                                    // the tbq bill item id, and the removal marks the old row as
                                    // matched.
                                    if (oldBillitemstables.contains(oldElement.getElementid(), billItem.getTbqbillitemid())) {//先对比子目工程量，有工程量变化的，做清单汇总报价增补，

                                        Quoted_Billitem4tbq oldBillitem = oldBillitemstables.remove(oldElement.getElementid(), billItem.getTbqbillitemid());

                                        // No fixed-price, breakdown or hash change, so the item
                                        // can be handled in place without a new version.
                                        if (!isFixedChange(oldBillitem, billItem)
                                                && !isBreakDownChange(oldBillitem, billItem)
                                                && !isDataChange(oldBillitem, billItem)
                                        ) {

                                            // Amount, rate and remark are all unchanged, so the
                                            // adopt is dropped from oldAdoptMap and nothing is
                                            // recorded.
                                            if (Objects.equal(oldBillitem.getNetamount(), billItem.getNetamount())
                                                    && Objects.equal(oldBillitem.getNetrate(), billItem.getNetrate())
                                                    && Objects.equal(oldBillitem.getRemark(), billItem.getRemark())

                                            ) {
                                                oldAdoptMap.remove(oldBillitem.getBillitemid());
                                            } else {
                                                // Otherwise the new prices are copied onto the old
                                                // database row, and the row is queued in
                                                // billItemPTEMap, which importChangeProject writes
                                                // back only when no new version is needed.
                                                oldBillitem.setNetamount(billItem.getNetamount());
                                                oldBillitem.setAdjustnetamount(billItem.getAdjustnetamount());
                                                oldBillitem.setNetrate(billItem.getNetrate());
                                                oldBillitem.setAdjustnetrate(billItem.getAdjustnetrate());
                                                oldBillitem.setAdjustnetrateexp(billItem.getAdjustnetrateexp());
                                                oldBillitem.setNetrateexp(billItem.getNetrateexp());
                                                // Remarks merge with ";" when both sides are
                                                // non-empty and differ, so "a" and "b" give "a;b".
                                                // Otherwise a non-empty new remark replaces the old
                                                // one, and an empty one leaves it as is.
                                                if (!StringUtils.isEmpty(oldBillitem.getRemark()) && !StringUtils.isEmpty(billItem.getRemark()) && !Objects.equal(oldBillitem.getRemark(), billItem.getRemark())) {
                                                    oldBillitem.setRemark(oldBillitem.getRemark() + ";" + billItem.getRemark());
                                                } else if (!StringUtils.isEmpty(billItem.getRemark())) {
                                                    oldBillitem.setRemark(billItem.getRemark());
                                                }
                                                if (!StringUtils.isEmpty(oldBillitem.getAdjustremark()) && !StringUtils.isEmpty(billItem.getAdjustremark()) && !Objects.equal(oldBillitem.getAdjustremark(), billItem.getAdjustremark())) {
                                                    oldBillitem.setAdjustremark(oldBillitem.getAdjustremark() + ";" + billItem.getAdjustremark());
                                                } else if (!StringUtils.isEmpty(billItem.getAdjustremark())) {
                                                    oldBillitem.setAdjustremark(billItem.getAdjustremark());
                                                }

                                                List<Quoted_Billitem4tbq> pteChanges = null;
                                                if (!cache.billItemPTEMap.containsKey(subproject)) {
                                                    pteChanges = Lists.newArrayList();
                                                    cache.billItemPTEMap.put(subproject, pteChanges);
                                                } else {
                                                    pteChanges = cache.billItemPTEMap.get(subproject);
                                                }
                                                pteChanges.add(oldBillitem);
                                            }


                                        } else {
                                            // A real change: the new bill item is recorded as
                                            // changed and a new version is forced.
                                            List<Quoted_Billitem4tbq> changes = null;
                                            if (!cache.billItemChangeMap.containsKey(subproject)) {
                                                changes = Lists.newArrayList();
                                                cache.billItemChangeMap.put(subproject, changes);
                                            } else {
                                                changes = cache.billItemChangeMap.get(subproject);
                                            }

                                            changes.add(billItem);
                                            cache.isAddendum = true;
                                            cache.subprojectChangeSet.add(subproject);

                                            // When doIsTakePriceHashCode gives the same value for
                                            // the new item as for the old one, the item is also
                                            // recorded in billItemChangeTakeDataMap, later saved
                                            // as addendumTakeDataIds.
                                            if (Objects.equal(oldBillitem.doIsTakePriceHashCode(billItem), oldBillitem.doIsTakePriceHashCode(oldBillitem))) {
                                                List<Quoted_Billitem4tbq> billItemChangeTakeDataChanges = null;
                                                if (!cache.billItemChangeTakeDataMap.containsKey(subproject)) {
                                                    billItemChangeTakeDataChanges = Lists.newArrayList();
                                                    cache.billItemChangeTakeDataMap.put(subproject, billItemChangeTakeDataChanges);
                                                } else {
                                                    billItemChangeTakeDataChanges = cache.billItemChangeTakeDataMap.get(subproject);
                                                }
                                                billItemChangeTakeDataChanges.add(billItem);
                                            }
                                        }
                                    } else {
                                        //增子目,标记录数据 然后相应的子目下面的数据也要标记为新增子目
                                        addTagForBillItemAdd(cache, subproject, billItem);
                                        // The tag supplies addendumIds, and the flags make
                                        // importChangeProject create a new version.
                                        cache.isAddendum = true;
                                        cache.subprojectChangeSet.add(subproject);
                                    }
                                });
                            }
                        } else {//科目没有找到，这个标记修改、标记新增

                            // An element new to this subproject is recorded by its own tbq element
                            // id, and all of its bill items are recorded as changed.
                            addTagForElement(cache, subproject, element);
                            if (cache.billItemMap.containsKey(element)) {
                                addTagForBillItemAdd(cache, subproject, cache.billItemMap.get(element));
                            }

                            cache.isAddendum = true;
                            cache.subprojectChangeSet.add(subproject);
                        }
                    });

                    // What is left in this row after the loop are old elements that no new element
                    // matched.
                    Map<Integer, Quoted_Element4tbq> deletedElement = oldElementstables.row(oldSubProject.getSubprojectid());

                    if (deletedElement != null && deletedElement.size() > 0) {
                        // This overload records each deleted element's parent tbq element id, not
                        // its own.
                        addTagForElement(cache, subproject, deletedElement.values());
                        cache.isAddendum = true;
                        cache.subprojectChangeSet.add(subproject);
                    }


                    // rowKeySet covers leftover bill items of every changed subproject, so rows
                    // are filtered through oldElsTemp down to this subproject's old elements.
                    Set<Integer> rowKeySet = oldBillitemstables.rowKeySet();
                    if (rowKeySet != null && rowKeySet.size() > 0) {
                        rowKeySet.forEach(rowKey -> {//科目下的子目被删除了
                            if (!oldElsTemp.containsKey(rowKey)) {
                                return;
                            }

                            Quoted_Element4tbq delement = oldElsTemp.get(rowKey);
                            if (delement != null) {
                                // The owning element is recorded by its own tbq element id
                                // whenever it has leftover bill items, including elements that
                                // still exist.
                                addTagForElement(cache, subproject, delement);
                            }
                            Map<Integer, Quoted_Billitem4tbq> deleteBillitems = oldBillitemstables.row(rowKey);
                            if (deleteBillitems != null && deleteBillitems.size() > 0) {
                                // Only leftovers of type 3 contribute to billItemDeleteMap, by
                                // their parent tbq bill item id.
                                addTagForBillItemDelete(cache, subproject, deleteBillitems.values());
                                cache.isAddendum = true;
                                cache.subprojectChangeSet.add(subproject);
                            }
                        });
                    }
                }
            }
        });
    }

    /**
     * Creates the subproject's id set on first use and adds the parent tbq element id of each
     * given element; the set ignores duplicates.
     */
    private void addTagForElement(ProjectFileUtil.ProjectFileBeanCache cache, Subproject subproject, Collection<Quoted_Element4tbq> elements) {
        Set<Integer> elementChangeSet = cache.elementChangeMap.get(subproject);
        if (elementChangeSet == null) {
            elementChangeSet = Sets.newHashSet();
            cache.elementChangeMap.put(subproject, elementChangeSet);
        }
        for (Quoted_Element4tbq delement : elements) {
            if (!elementChangeSet.contains(delement.getTbqpelementid())) {
                elementChangeSet.add(delement.getTbqpelementid());
            }
        }
    }

    /**
     * Same lazily created set as the collection overload, but adds the element's own tbq element
     * id.
     */
    private void addTagForElement(ProjectFileUtil.ProjectFileBeanCache cache, Subproject subproject, Quoted_Element4tbq element) {
        Set<Integer> elementChangeSet = cache.elementChangeMap.get(subproject);
        if (elementChangeSet == null) {
            elementChangeSet = Sets.newHashSet();
            cache.elementChangeMap.put(subproject, elementChangeSet);
        }
        if (!elementChangeSet.contains(element.getTbqelementid())) {
            elementChangeSet.add(element.getTbqelementid());
        }
    }

    /**
     * For leftover bill items of type 3, records the tbq id of their parent bill item; other and
     * null types are skipped. Example: deleted type 3 children under parents 40 and 41 give {40,
     * 41}.
     */
    private void addTagForBillItemDelete(ProjectFileUtil.ProjectFileBeanCache cache, Subproject subproject, Collection<Quoted_Billitem4tbq> billitems) {
        Set<Integer> billItemDeleteSet = cache.billItemDeleteMap.get(subproject);
        if (billItemDeleteSet == null) {
            billItemDeleteSet = Sets.newHashSet();
            cache.billItemDeleteMap.put(subproject, billItemDeleteSet);
        }
        for (Quoted_Billitem4tbq dBillitem : billitems) {
            if ((dBillitem.getType() != null) && dBillitem.getType() == 3 && !billItemDeleteSet.contains(dBillitem.getTbqpbillitemid())) {
                billItemDeleteSet.add(dBillitem.getTbqpbillitemid());
            }
        }
    }

    /**
     * Appends bill items to the subproject's changed list, created on first use; duplicates are
     * kept because the list is not a set.
     */
    private void addTagForBillItemAdd(ProjectFileUtil.ProjectFileBeanCache cache, Subproject subproject, Collection<Quoted_Billitem4tbq> billitems) {
        List<Quoted_Billitem4tbq> changes = null;
        if (!cache.billItemChangeMap.containsKey(subproject)) {
            changes = Lists.newArrayList();
            cache.billItemChangeMap.put(subproject, changes);
        } else {
            changes = cache.billItemChangeMap.get(subproject);
        }
        changes.addAll(billitems);
    }

    /**
     * Single-item form of the method above.
     */
    private void addTagForBillItemAdd(ProjectFileUtil.ProjectFileBeanCache cache, Subproject subproject, Quoted_Billitem4tbq billitem) {
        List<Quoted_Billitem4tbq> changes = null;
        if (!cache.billItemChangeMap.containsKey(subproject)) {
            changes = Lists.newArrayList();
            cache.billItemChangeMap.put(subproject, changes);
        } else {
            changes = cache.billItemChangeMap.get(subproject);
        }
        changes.add(billitem);
    }


    /**
     * Brings one supplier's earlier quote details onto the bill items of a new subproject version.
     * The supplier's addendum record (type 1) keeps the history of subprojects already handled.
     * The main contractor's record (type 0) supplies the change ids recorded since the supplier's
     * last handled subproject. These ids decide for each bill item whether a detail keeps its
     * prices or is cleared, and the surviving details are passed to insertBath against the new
     * bill item ids.
     */
    @Override
    public void compareSubprjectForSupplier(String tbqProjectGUID, Subproject subproject, String mainConUserId, String supplierUserId) {

        //先查询供应商subprojectAddendum
        SubprojectAddendum.ExtendObject extendObject = null;
        SubprojectAddendum.ExtendObject mainConExtendObject = null;
        // Both records are looked up by user, project GUID and tbq subproject id, differing only
        // in the last argument.
        SubprojectAddendum subprojectAddendum = subprojectAddendumMapper.findOne(new SubprojectAddendum(supplierUserId, tbqProjectGUID, subproject.getTbqsubprojectid(), 1));
        SubprojectAddendum mainConSubprojectAddendum = subprojectAddendumMapper.findOne(new SubprojectAddendum(mainConUserId, tbqProjectGUID, subproject.getTbqsubprojectid(), 0));


        if (subprojectAddendum != null) {
            // If this subproject id is already in the history, it was handled for the supplier
            // before, so the method returns without writing and repeat calls change nothing.
            for (int id : subprojectAddendum.extendStrToObject().get().historySubProjectIds) {
                if (id == subproject.getSubprojectid()) {
                    return;
                }
            }
        }


        //不存在则新建SubprojectAddendum
        if (subprojectAddendum != null && subprojectAddendum.extendStrToObject().isPresent()) {
            // An existing record keeps its maps and history and moves to the next version. A
            // missing record, or one whose extend cannot be parsed, is replaced by a fresh one
            // with empty maps at version 1.
            extendObject = subprojectAddendum.extendStrToObject().get();
            extendObject.version++;
        } else {
            subprojectAddendum = new SubprojectAddendum(supplierUserId, tbqProjectGUID, subproject.getTbqsubprojectid(), 1);
            //将 新的SUBPROJECT加入到这个SubprojectAddendum
            extendObject = new SubprojectAddendum.ExtendObject();
            extendObject.version = 1;
            extendObject.addendumIds = Maps.newHashMap();
            extendObject.deleteElementIds = Maps.newHashMap();
            extendObject.deleteBillItemIds = Maps.newHashMap();
            extendObject.addendumTakeDataIds = Maps.newHashMap();
            extendObject.historySubProjectIds = Lists.newArrayList();
        }
        // The current subproject is appended before startId is read, so startId is the entry just
        // before it.
        extendObject.historySubProjectIds.add(subproject.getSubprojectid());

        Set<Integer> changeIds = Sets.newHashSet();

        Set<Integer> dBillItemIds = Sets.newHashSet();
        Set<Integer> dElementIds = Sets.newHashSet();
        Set<Integer> aTakeDataIds = Sets.newHashSet();

        //已存在时，汇总主包在上一个subProjectId之后的增补数据
        if (subprojectAddendum.id != 0 && mainConSubprojectAddendum != null) {

            // Aggregation needs a supplier record with a non-zero id and an existing main
            // contractor record. Otherwise the lists stored below are empty, and every matched
            // detail takes the keep-prices branch.
            if (mainConSubprojectAddendum.extendStrToObject().isPresent()) {

                mainConExtendObject = mainConSubprojectAddendum.extendStrToObject().get();
                Map<String, List<Integer>> addendumIds = mainConExtendObject.addendumIds;
                Map<String, List<Integer>> addendumDeleteBillItemIds = mainConExtendObject.deleteBillItemIds;
                Map<String, List<Integer>> addendumdeleteElementIds = mainConExtendObject.deleteElementIds;
                Map<String, List<Integer>> addendumTakeDataIds = mainConExtendObject.addendumTakeDataIds;

                List<Integer> historySubProjectIds = mainConExtendObject.historySubProjectIds;

                // Example: supplier history [10, 25] after the append gives startId 10, and main
                // contractor history [10, 18, 25] then contributes the ids stored under 18 and 25.
                // The numeric comparison assumes newer subprojects have larger ids.
                int startId = extendObject.historySubProjectIds.get(extendObject.historySubProjectIds.size() - 2);

                historySubProjectIds.forEach(id -> {


                    if (id > startId) {
                        if (addendumIds.containsKey(String.valueOf(id))) {
                            addendumIds.get(String.valueOf(id)).forEach(aid -> changeIds.add(aid));
                        }

                        if (addendumDeleteBillItemIds != null && addendumDeleteBillItemIds.containsKey(String.valueOf(id))) {
                            addendumDeleteBillItemIds.get(String.valueOf(id)).forEach(aid -> dBillItemIds.add(aid));
                        }
                        if (addendumdeleteElementIds != null && addendumdeleteElementIds.containsKey(String.valueOf(id))) {
                            addendumdeleteElementIds.get(String.valueOf(id)).forEach(aid -> dElementIds.add(aid));
                        }
                        if (addendumTakeDataIds != null && addendumTakeDataIds.containsKey(String.valueOf(id))) {

                            addendumTakeDataIds.get(String.valueOf(id)).forEach(aid -> aTakeDataIds.add(aid));
                        }
                    }
                });

            }
        }
        // The aggregated sets are stored under the current subproject id, where
        // compareSubprjectForTender reads the addendum ids back.
        extendObject.addendumIds.put(String.valueOf(subproject.getSubprojectid()), Lists.newArrayList(changeIds));

        if (extendObject.addendumTakeDataIds == null) {
            extendObject.addendumTakeDataIds = Maps.newHashMap();
        }
        extendObject.addendumTakeDataIds.put(String.valueOf(subproject.getSubprojectid()), Lists.newArrayList(aTakeDataIds));

        if (extendObject.deleteElementIds == null) {
            extendObject.deleteElementIds = Maps.newHashMap();
        }
        extendObject.deleteElementIds.put(String.valueOf(subproject.getSubprojectid()), Lists.newArrayList(dElementIds));

        if (extendObject.deleteBillItemIds == null) {
            extendObject.deleteBillItemIds = Maps.newHashMap();
        }
        extendObject.deleteBillItemIds.put(String.valueOf(subproject.getSubprojectid()), Lists.newArrayList(dBillItemIds));


        subprojectAddendum.extendObjectToStr(extendObject);

        // A zero id selects save, and any other id selects update.
        if (subprojectAddendum.id == 0) {
            subprojectAddendumMapper.save(subprojectAddendum);
        } else {
            subprojectAddendumMapper.update(subprojectAddendum);
        }

        List<Quoted_Detail4tbq> details = Lists.newArrayList();

        // New bill items of this subproject, plus the supplier's others for it.
        List<Quoted_Billitem4tbq> billItems = billitemMapper.loadBillItemsBySubprojectIds(Lists.newArrayList(subproject.getSubprojectid()));
        List<Quoted_Billitem4tbq> otherBillitems = billitemMapper.loadBillItemsOthersBySubprojectIdsUserId(Lists.newArrayList(subproject.getSubprojectid()), supplierUserId);

        Map<Integer, Quoted_Detail4tbq> oldDetailsMap = Maps.newHashMap();
        // The main contractor's subproject returned by getSubProjectInfoForTotal is the source of
        // the supplier's old details; when none is found nothing is copied.
        Subproject oldSubP = subprojectMapper.getSubProjectInfoForTotal(subproject.getQueryprojectid(), tbqProjectGUID, subproject.getTbqsubprojectid(), mainConUserId);
        if (oldSubP != null) {
            loadOldSubprojectData(supplierUserId, oldDetailsMap, Lists.newArrayList(oldSubP.getSubprojectid()));

            billItems.stream().forEach(billItem -> {
                Quoted_Detail4tbq detail = oldDetailsMap.get(billItem.getTbqbillitemid());
                if (detail != null) {
                    // Changed bill items that are not take-data items keep a detail only if it has
                    // a remark; its prices are cleared and the bill item's extend is copied in.
                    if (changeIds.contains(billItem.getBillitemid())
                            && !aTakeDataIds.contains(billItem.getBillitemid())
                    ) {
                        if (!StringUtils.isEmpty(detail.getRemark())) {
                            detail.setNetrate("");
                            detail.setNetrateexp("");
                            detail.setNetamount("");
                            detail.setExtend(billItem.getExtend());

                            if (!StringUtils.isEmpty(billItem.getRemark()) && !Objects.equal(detail.getRemark(), billItem.getRemark())) {
                                detail.setRemark(detail.getRemark() + ";" + billItem.getRemark());
                            }

                            detail.setBillitemid(billItem.getBillitemid());
                            details.add(detail);
                        }
                    } else {

                        // Items not in changeIds, or also in the take-data set, keep the detail's
                        // prices; remarks merge with ";" as in compareBillItemData.
                        if (!StringUtils.isEmpty(detail.getRemark()) && !StringUtils.isEmpty(billItem.getRemark()) && !Objects.equal(detail.getRemark(), billItem.getRemark())) {
                            detail.setRemark(detail.getRemark() + ";" + billItem.getRemark());
                        } else if (!StringUtils.isEmpty(billItem.getRemark())) {
                            detail.setRemark(billItem.getRemark());
                        }

                        // For type 9 items, breakdown rows whose rate type is 4 take the bill
                        // item's rate expression row by row at the same index, so the two
                        // breakdown lists are expected to line up.
                        if (billItem.getType() == 9) {
                            if (detail.extendStrToObject().isPresent() && billItem.extendStrToObject().isPresent()) {

                                List<Itembreakdown> billItemItembreakdowns = billItem.extendStrToObject().get().itembreakdown;
                                Quoted_Detail4tbq.ExtendObject extend = detail.extendStrToObject().get();
                                List<Itembreakdown> detailItembreakdowns = extend.itembreakdown;

                                for (int i = 0; i < billItemItembreakdowns.size(); i++) {
                                    if (billItemItembreakdowns.get(i).rateType == 4) {
                                        detailItembreakdowns.get(i).rateExpr = billItemItembreakdowns.get(i).rateExpr;
                                    }
                                }
                                detail.extendObjectToStr(extend);
                            }
                        }

                        // The detail is pointed at the new bill item id before it is passed to
                        // insertBath.
                        detail.setBillitemid(billItem.getBillitemid());
                        details.add(detail);

                    }
                }
            });
            // Others are carried over unchanged, matched by tbq bill item id and pointed at their
            // new bill item ids.
            otherBillitems.forEach(otherBillitem -> {
                Quoted_Detail4tbq detail = oldDetailsMap.get(otherBillitem.getTbqbillitemid());
                if (detail != null) {
                    detail.setBillitemid(otherBillitem.getBillitemid());
                    details.add(detail);
                }
            });

            // An empty result skips the insert call.
            if (details.size() > 0) {
                quotedDetail4tbqMapper.insertBath(details);
            }
        }
    }

    /**
     * 比较招标方 相关数据
     *
     * @param tbqProjectGUID
     * @param subproject
     * @param mainConUserId
     * @param supplierUserId
     * @param needETLDataMap
     */
    @Override
    public void compareSubprjectForTender(String tbqProjectGUID, Subproject subproject, String mainConUserId, String supplierUserId, Map<Integer, Quoted_Billitem4tbq> needETLDataMap) {
        // Tender-side counterpart of compareSubprjectForSupplier. It reads the supplier's addendum
        // ids stored for this subproject and carries details over by three rules. Item type 31 is
        // carried only when needETLDataMap holds the tbq bill item id. Unchanged items are carried
        // with merged remarks and rate expressions. Changed items are carried only when the detail
        // has a remark, with prices cleared. This lookup passes the subproject's own id where the
        // supplier method passes the tbq subproject id.
        SubprojectAddendum subprojectAddendum = subprojectAddendumMapper.findOne(new SubprojectAddendum(supplierUserId, tbqProjectGUID, subproject.getSubprojectid(), 1));

        // changeIds are bill item database ids, matching what compareSubprjectForSupplier stored
        // under the same key.
        Set<Integer> changeIds = Sets.newHashSet(subprojectAddendum.extendStrToObject().get().addendumIds.get(String.valueOf(subproject.getSubprojectid())));

        List<Quoted_Detail4tbq> details = Lists.newArrayList();

        List<Quoted_Billitem4tbq> billItems = billitemMapper.loadBillItemsBySubprojectIds(Lists.newArrayList(subproject.getSubprojectid()));


        Map<Integer, Quoted_Detail4tbq> oldDetailsMap = Maps.newHashMap();
        Subproject oldSubP = subprojectMapper.getSubProjectInfoForTotal(subproject.getQueryprojectid(), tbqProjectGUID, subproject.getTbqsubprojectid(), mainConUserId);
        if (oldSubP != null) {
            loadOldSubprojectData(supplierUserId, oldDetailsMap, Lists.newArrayList(oldSubP.getSubprojectid()));

            billItems.stream().forEach(billItem -> {
                Quoted_Detail4tbq detail = oldDetailsMap.get(billItem.getTbqbillitemid());
                if (detail != null) {
                    // Type 31 items bypass the change check entirely and depend only on
                    // needETLDataMap.
                    if (billItem.getItemType() != null && billItem.getItemType() == 31) {
                        if (needETLDataMap.containsKey(billItem.getTbqbillitemid())) {

                            if (!StringUtils.isEmpty(detail.getRemark()) && !StringUtils.isEmpty(billItem.getRemark()) && !Objects.equal(detail.getRemark(), billItem.getRemark())) {
                                detail.setRemark(detail.getRemark() + ";" + billItem.getRemark());
                            } else if (!StringUtils.isEmpty(billItem.getRemark())) {
                                detail.setRemark(billItem.getRemark());
                            }

                            if (billItem.getType() == 9) {
                                if (detail.extendStrToObject().isPresent() && billItem.extendStrToObject().isPresent()) {

                                    List<Itembreakdown> billItemItembreakdowns = billItem.extendStrToObject().get().itembreakdown;
                                    Quoted_Detail4tbq.ExtendObject extend = detail.extendStrToObject().get();
                                    List<Itembreakdown> detailItembreakdowns = extend.itembreakdown;

                                    for (int i = 0; i < billItemItembreakdowns.size(); i++) {
                                        if (billItemItembreakdowns.get(i).rateType == 4) {
                                            detailItembreakdowns.get(i).rateExpr = billItemItembreakdowns.get(i).rateExpr;
                                        }
                                    }
                                    detail.extendObjectToStr(extend);
                                }
                            }

                            detail.setBillitemid(billItem.getBillitemid());
                            details.add(detail);
                        }

                    } else if (!changeIds.contains(billItem.getBillitemid())) {

                        // Items absent from changeIds keep the detail's prices, as in the supplier
                        // method.
                        if (!StringUtils.isEmpty(detail.getRemark()) && !StringUtils.isEmpty(billItem.getRemark()) && !Objects.equal(detail.getRemark(), billItem.getRemark())) {
                            detail.setRemark(detail.getRemark() + ";" + billItem.getRemark());
                        } else if (!StringUtils.isEmpty(billItem.getRemark())) {
                            detail.setRemark(billItem.getRemark());
                        }


                        if (billItem.getType() == 9) {
                            if (detail.extendStrToObject().isPresent() && billItem.extendStrToObject().isPresent()) {

                                List<Itembreakdown> billItemItembreakdowns = billItem.extendStrToObject().get().itembreakdown;
                                Quoted_Detail4tbq.ExtendObject extend = detail.extendStrToObject().get();
                                List<Itembreakdown> detailItembreakdowns = extend.itembreakdown;

                                for (int i = 0; i < billItemItembreakdowns.size(); i++) {
                                    if (billItemItembreakdowns.get(i).rateType == 4) {
                                        detailItembreakdowns.get(i).rateExpr = billItemItembreakdowns.get(i).rateExpr;
                                    }
                                }
                                detail.extendObjectToStr(extend);
                            }
                        }

                        detail.setBillitemid(billItem.getBillitemid());
                        details.add(detail);

                    } else {
                        // Changed items keep only a detail that has a remark, with its prices
                        // blanked and the new extend copied in.
                        if (!StringUtils.isEmpty(detail.getRemark())) {
                            detail.setNetrate("");
                            detail.setNetrateexp("");
                            detail.setNetamount("");
                            detail.setExtend(billItem.getExtend());
                            if (!StringUtils.isEmpty(billItem.getRemark()) && !Objects.equal(detail.getRemark(), billItem.getRemark())) {
                                detail.setRemark(detail.getRemark() + ";" + billItem.getRemark());
                            }

                            detail.setBillitemid(billItem.getBillitemid());
                            details.add(detail);
                        }
                    }
                }
            });

            if (details.size() > 0) {
                quotedDetail4tbqMapper.insertBath(details);
            }
        }


    }

    /**
     * Creates or updates the addendum record for one user, project GUID, tbq subproject id and
     * type. It stores the cache's change sets as id lists under the new subproject id and appends
     * that id to the history. It runs after the bill items are inserted, because addendumIds and
     * addendumTakeDataIds hold database bill item ids read from the cached objects.
     */
    private void dealSubprojectAddendum(String userId, int type, ProjectFileUtil.ProjectFileBeanCache cache, Subproject subproject) {

        SubprojectAddendum sad = new SubprojectAddendum(userId, cache.project.getTbqProjectGUID(), subproject.getTbqsubprojectid(), type);

        SubprojectAddendum.ExtendObject extendObject = null;
        SubprojectAddendum subprojectAddendum = subprojectAddendumMapper.findOne(sad);

        if (subprojectAddendum != null && subprojectAddendum.extendStrToObject().isPresent()) {
            extendObject = subprojectAddendum.extendStrToObject().get();
        } else {
            subprojectAddendum = sad;
            extendObject = new SubprojectAddendum.ExtendObject();
            extendObject.version = 1;
            // A fresh record starts at version 1 and is raised to 2 before its first save.
            extendObject.addendumIds = Maps.newHashMap();
            extendObject.deleteElementIds = Maps.newHashMap();
            extendObject.deleteBillItemIds = Maps.newHashMap();
            extendObject.historySubProjectIds = Lists.newArrayList();
            extendObject.addendumTakeDataIds = Maps.newHashMap();
        }

        List<Integer> ids1 = Lists.newArrayList();
        if (cache.billItemChangeMap.containsKey(subproject)) {
            List<Quoted_Billitem4tbq> changes = cache.billItemChangeMap.get(subproject);
            changes.forEach(item -> ids1.add(item.getBillitemid()));
        }
        if (extendObject.addendumIds == null) {
            extendObject.addendumIds = Maps.newHashMap();
        }
        // addendumIds holds the database ids of the bill items recorded in billItemChangeMap.
        extendObject.addendumIds.put(String.valueOf(subproject.getSubprojectid()), ids1);


        List<Integer> ids2 = Lists.newArrayList();
        if (cache.elementChangeMap.containsKey(subproject)) {
            Set<Integer> changes = cache.elementChangeMap.get(subproject);
            changes.forEach(item -> ids2.add(item));
        }
        if (extendObject.deleteElementIds == null) {
            extendObject.deleteElementIds = Maps.newHashMap();
        }
        // deleteElementIds holds the tbq element ids tagged in compareBillItemData: renamed and
        // added elements, parents of removed elements, and elements that lost bill items.
        extendObject.deleteElementIds.put(String.valueOf(subproject.getSubprojectid()), ids2);


        List<Integer> ids3 = Lists.newArrayList();
        if (cache.billItemDeleteMap.containsKey(subproject)) {
            Set<Integer> changes = cache.billItemDeleteMap.get(subproject);
            changes.forEach(item -> ids3.add(item));
        }
        if (extendObject.deleteBillItemIds == null) {
            extendObject.deleteBillItemIds = Maps.newHashMap();
        }
        // deleteBillItemIds holds the parent tbq bill item ids recorded by
        // addTagForBillItemDelete.
        extendObject.deleteBillItemIds.put(String.valueOf(subproject.getSubprojectid()), ids3);


        List<Integer> ids4 = Lists.newArrayList();
        if (cache.billItemChangeTakeDataMap.containsKey(subproject)) {
            List<Quoted_Billitem4tbq> changes = cache.billItemChangeTakeDataMap.get(subproject);
            changes.forEach(item -> ids4.add(item.getBillitemid()));
        }
        if (extendObject.addendumTakeDataIds == null) {
            extendObject.addendumTakeDataIds = Maps.newHashMap();
        }
        // addendumTakeDataIds holds the database ids from billItemChangeTakeDataMap.
        extendObject.addendumTakeDataIds.put(String.valueOf(subproject.getSubprojectid()), ids4);


        // Every call raises the version and adds one history entry, so two calls for one
        // subproject leave its id in the history twice.
        extendObject.version++;
        extendObject.historySubProjectIds.add(subproject.getSubprojectid());
        subprojectAddendum.extendObjectToStr(extendObject);

        if (subprojectAddendum.id == 0) {
            subprojectAddendumMapper.save(subprojectAddendum);
        } else {
            subprojectAddendumMapper.update(subprojectAddendum);
        }
    }

    /**
     * Handles a repeated upload with a new digest. When isHaveChange finds nothing, only name,
     * accuracy and the file cache are refreshed. When comparison sets isAddendum, the whole cache
     * is imported as a new project version and the replaced old subprojects are logically deleted.
     * Otherwise the price-only edits are written onto the old rows and the old project's extend is
     * updated. Returns the id of whichever project is current afterwards.
     */
    private int importChangeProject(TBQProjectInfo tBQProjectInfo, ProjectFileUtil.ProjectFileBeanCache cache) {
        Project_Query oldProject = tBQProjectInfo.oldProject;
        List<Subproject> oldSubProjectList = subprojectMapper.getAllSubProjects(oldProject.getQueryprojectid());

        Map<Integer, Subproject> prevSubProjectMap = Maps.newHashMap();

        if (isHaveChange(cache, oldSubProjectList, prevSubProjectMap)) {
            Table<Integer, Integer, Quoted_Element4tbq> oldElementstables =
                    HashBasedTable.create();
            Table<Integer, Integer, Quoted_Billitem4tbq> oldBillitemstables =
                    HashBasedTable.create();
            Map<Integer, Quoted_Adopt4tbq> oldAdoptMap = Maps.newHashMap();
            // The loaders must run before compareBillItemData, which removes matched rows from the
            // tables they fill.
            loadOldSubprojectData(oldElementstables, oldBillitemstables, oldAdoptMap, prevSubProjectMap, cache);
            compareBillItemData(prevSubProjectMap, cache, oldElementstables, oldBillitemstables, oldAdoptMap);

            if (cache.isAddendum) {
                Project_Query.ExtendObject oldProjectExtendObject = null;

                if (oldProject.extendStrToObject().isPresent()) {
                    oldProjectExtendObject = oldProject.extendStrToObject().get();
                } else {
                    oldProjectExtendObject = new Project_Query.ExtendObject();
                    oldProjectExtendObject.version = 1;
                    oldProjectExtendObject.md5 = "";
                    oldProjectExtendObject.type = 0;
                }

                // setNewProject wrote cache.project's extend, so get() finds it. The new version
                // number is one above the old one; for example, old version 3 gives 4.
                Project_Query.ExtendObject newProjectExtendObject = cache.project.extendStrToObject().get();
                newProjectExtendObject.version = oldProjectExtendObject.version + 1;
                newProjectExtendObject.md5 = tBQProjectInfo.md5;
                newProjectExtendObject.type = 2;   //0 for new , 1 for update, 2 for addendum

                cache.project.extendObjectToStr(newProjectExtendObject);
                // Every subproject in the upload, changed or not, is inserted again under the new
                // project.
                importNewProject(cache);

                cache.subprojects.stream().forEach(
                        subproject -> {//逻辑删除被替换的旧单位工程
                            // Only old subprojects that differed are logically deleted here;
                            // delPrevMainProject then receives the new project id, the GUID and
                            // the user id.
                            if (prevSubProjectMap.containsKey(subproject.getTbqsubprojectid())) {
                                subprojectMapper.deleteSubProjectByLogic(prevSubProjectMap.get(subproject.getTbqsubprojectid()).getSubprojectid());
                            }
                        }
                );

                projectMapper.delPrevMainProject(cache.project.getQueryprojectid(), cache.project.getTbqProjectGUID(), tBQProjectInfo.user.getUserid());
                return cache.project.getQueryprojectid();
            } else {
                //change pte data
                cache.billItemPTEMap.values().forEach(values -> {
                    // Price-only edits: each queued old bill item row is updated in place, and any
                    // adopt still present in oldAdoptMap is adjusted by linkPteData and saved.
                    values.forEach(billItem -> {

                        billitemMapper.updateByPrimaryKeySelective(billItem);
                        if (oldAdoptMap.containsKey(billItem.getBillitemid())) {
                            Quoted_Adopt4tbq adopt = oldAdoptMap.get(billItem.getBillitemid());
                            linkPteData(adopt, billItem);
                            quotedAdopt4tbqMapper.updateByPrimaryKeySelective(adopt);
                        }

                    });
                });

                Project_Query.ExtendObject oldProjectExtendObject = null;

                if (oldProject.extendStrToObject().isPresent()) {
                    oldProjectExtendObject = oldProject.extendStrToObject().get();
                } else {
                    oldProjectExtendObject = new Project_Query.ExtendObject();
                    oldProjectExtendObject.version = 1;
                }

                // The new digest replaces the old one on the existing project, with type 1; the
                // version is left as it was.
                oldProjectExtendObject.md5 = tBQProjectInfo.md5;
                oldProjectExtendObject.type = 1;   //0 for new , 1 for update, 2 for addendum
                oldProject.extendObjectToStr(oldProjectExtendObject);
                projectMapper.updateExtendByPrimaryKeySelective(oldProject);
            }
        }

        // Runs on both the no-change path and the in-place path; the new-version path has already
        // returned.
        if (!Objects.equal(oldProject.getName(), tBQProjectInfo.name)
                || !Objects.equal(oldProject.getAccuracy(), tBQProjectInfo.accuracy)) {
            oldProject.setName(tBQProjectInfo.name);
            oldProject.setAccuracy(tBQProjectInfo.accuracy);
            projectMapper.updateByPrimaryKey(oldProject);
        }

        // The cached project file is evicted after the rows are updated.
        fileCacheService.removeProjectFileFromCache(oldProject.getQueryprojectid());

        return oldProject.getQueryprojectid();
    }

    /**
     * Only adopts whose user id is "0", the id getSource labels "PTE", follow the bill item's
     * adjusted amount and rate. Remarks merge with ";" when both are non-empty and differ.
     */
    private void linkPteData(Quoted_Adopt4tbq adopt, Quoted_Billitem4tbq billItem) {
        if (Objects.equal(adopt.getUserid(), "0")) {
            adopt.setAdoptnetamount(billItem.getAdjustnetamount());
            adopt.setAdoptnetrate(billItem.getAdjustnetrate());
            if (!StringUtils.isEmpty(adopt.getAdoptremark()) && !StringUtils.isEmpty(billItem.getRemark()) && !Objects.equal(adopt.getAdoptremark(), billItem.getRemark())) {
                adopt.setAdoptremark(adopt.getAdoptremark() + ";" + billItem.getRemark());
            } else if (!StringUtils.isEmpty(billItem.getRemark())) {
                adopt.setAdoptremark(billItem.getRemark());
            }
        }
    }


    @Override
    public synchronized void updateTenderBase(JSONObject tbqData) throws Exception {
        // Synchronized like the JSON import. Overwrites the rate, amount and expression fields of
        // bill items the user already has, found by project, subproject and bill item ids from the
        // JSON; bill items without a match are skipped. An unknown user makes the call do nothing.
        // A subproject without an "element" array, or any update that does not touch exactly one
        // row, throws RuntimeException.
        User user = userMapper.selectByPrimaryKey(tbqData.getString("userid"));
        if (null != user) {
            JSONArray subprojects = tbqData.getJSONArray("subprojects");
            for (int i = 0; i < subprojects.size(); ++i) {
                JSONArray elements = subprojects.getJSONObject(i).getJSONArray("element");
                if (null == elements) {
                    throw new RuntimeException("get element failed!");
                }
                for (int j = 0; j < elements.size(); ++j) {
                    JSONArray billitems = elements.getJSONObject(j).getJSONArray("billitem");
                    if (null == billitems) {
                        continue;
                    }
                    int billitemSize = billitems.size();
                    for (int k = 0; k < billitemSize; ++k) {
                        JSONObject billitem = billitems.getJSONObject(k);
                        String netRate = billitem.getString("netRate");
                        String netRateExp = billitem.getString("netRateExp");
                        String netAmount = billitem.getString("netAmount");
                        // Found by user, tbq project id, tbq subproject id, bill item id and
                        // parent bill item id, with zeros in the two other positions.
                        Quoted_Billitem4tbq oldBi = billitemMapper.getSameBillItem(user.getUserid(), tbqData.getJSONObject("project").getIntValue("tbqProjectID"),
                                0, subprojects.getJSONObject(i).getIntValue("tbqSubProjectID"), 0,
                                billitem.getIntValue("billItemID"), billitem.getIntValue("pBillItemID"));

                        if (null != oldBi) {
                            oldBi.setNetrate(netRate);
                            oldBi.setNetamount(netAmount);

                            oldBi.setAdjustnetrate(netRate);
                            oldBi.setAdjustnetrateexp(netRateExp);
                            // netRateExp feeds both expression fields, while netRate and netAmount
                            // each feed both the base and the adjusted field.
                            oldBi.setNetrateexp(netRateExp);

                            oldBi.setAdjustnetamount(netAmount);


                            if (billitemMapper.updateByPrimaryKeySelective(oldBi) != 1) {
                                throw new RuntimeException("update billitem tender Base failed!");
                            }
                        }
                    }
                }
            }
        }
    }

    @Override
    public JSONObject loadLastTBQProject(String userid, int tbqProjectID) {

        return null;
    }

    /**
     * Reports through jsonData "ret": "-1" means no project for the user and GUID, "0" no
     * evaluation subprojects, and "-2" no subproject with an adopted bill item. "1" comes with the
     * project id, name and accuracy added.
     */
    @Override
    public void loadEtenderProject(String userid, String tbqProjectGUID, JSONObject jsonData) {
        Project_Query project_Query = projectMapper.loadLastTBQProject(userid, tbqProjectGUID);
        if (project_Query == null) {
            jsonData.put("ret", "-1");
            return;
        }

        List<Integer> subProjectIDs = subprojectMapper.loadEvaluationSubProjectIDs(project_Query.getQueryprojectid());
        if (subProjectIDs.size() == 0) {
            jsonData.put("ret", "0");
            return;
        }

        boolean adopted = getHasAdopt(subProjectIDs);

        if (!adopted) {
            jsonData.put("ret", "-2");
            return;
        }
        jsonData.put("ret", "1");
        jsonData.put("etenderProjectID", project_Query.getQueryprojectid());
        jsonData.put("name", project_Query.getName());
        jsonData.put("accuracy", project_Query.getAccuracy());
    }

    /**
     * Returns true at the first subproject whose bill items have at least one adopt. Each
     * subproject costs up to three queries, and subprojects without elements or bill items are
     * skipped.
     */
    public boolean getHasAdopt(List<Integer> subProjectIDs) {
        for (Integer subProjectID : subProjectIDs) {
            List<Integer> eleIDs = elementMapper.loadTBQElementIDs(subProjectID);
            if (judgeExist(eleIDs)) {
                List<Integer> itemIDs = billitemMapper.loadBillItemIDs(eleIDs);
                if (judgeExist(itemIDs)) {
                    int count = quotedAdopt4tbqMapper.loadAdoptItemCount(itemIDs);
                    if (count > 0) {
                        return true;
                    }
                }
            }
        }
        return false;

    }

    /**
     * True for a non-null, non-empty list.
     */
    public boolean judgeExist(List<Integer> ids) {
        if (ids != null && ids.size() > 0) {
            return true;
        }
        return false;
    }


    @Override
    public void loadEtenderSubProjectNew(String userid, int tbqSubProjectID, int etenderProjectID, JSONObject jsonData) {
    }


    /**
     * Builds the JSON view of one subproject: its id and name, then an "element" array with each
     * element's bill items priced from their adopts. If no subproject matches the project id and
     * tbq subproject id, jsonData is left untouched.
     */
    @Override
    public void loadEtenderSubProject(String userid, int tbqSubProjectID, int etenderProjectID, JSONObject jsonData) {

        //根据etenderProjectID, tbqSubProjectID加载对应的单位工程
        Subproject sp = subprojectMapper.loadEtenderSubProject(etenderProjectID, tbqSubProjectID);

        if (null == sp) {
            return;
        }

        jsonData.put("etenderSubProjectID", sp.getSubprojectid());
        jsonData.put("name", sp.getName());
        JSONArray element = new JSONArray();
        List<Quoted_Element4tbq> element4tbqs = elementMapper.loadAllTBQElement(sp.getSubprojectid());
        // Adopts are loaded for this one subproject through the "ids" parameter map and keyed by
        // bill item id.
        Map<String, Object> filter = Maps.newHashMap();
        filter.put("ids", Lists.newArrayList(sp.getSubprojectid()));
        Map<Integer, Quoted_Adopt4tbq> adoptsMap = Maps.newHashMap();
        List<Quoted_Adopt4tbq> adopts = quotedAdopt4tbqMapper.selectByPrimaryKeyOthersByIds(filter);
        List<Quoted_Element4tbq> chaElement4tbqs = Lists.newArrayList();
        List<Quoted_Element4tbq> secElement4tbqs = Lists.newArrayList();
        List<Quoted_Element4tbq> pageElement4tbqs = Lists.newArrayList();
        Map<Integer, List<Quoted_Billitem4tbq>> biMap = Maps.newHashMap();
        Map<String, String> userNames = Maps.newHashMap();

        adopts.forEach(ad -> {
            adoptsMap.put(ad.getBillitemid(), ad);
            // Each distinct adopt user id costs one supplier name query; repeats reuse userNames.
            if (!userNames.containsKey(ad.getUserid())) {
                userNames.put(ad.getUserid(), supplierMapper.getSupplierName(userid, ad.getUserid()));
            }
        });


        // Bill items are grouped by database element id, the key used when each element is
        // written.
        List<Quoted_Billitem4tbq> bis = billitemMapper.loadTBQBillItemsBySubprojectIds(Lists.newArrayList(sp.getSubprojectid()));
        bis.forEach(bi -> {
            List<Quoted_Billitem4tbq> biList = biMap.get(bi.getElementid());
            if (biList == null) {
                biList = Lists.newArrayList();
                biMap.put(bi.getElementid(), biList);
            }
            biList.add(bi);
        });

        // Elements are split into types 1, 2 and 3; any other or null type is left out of the
        // output.
        element4tbqs.forEach(el -> {
            if (el.getType() != null) {
                if (el.getType() == 1) {
                    chaElement4tbqs.add(el);
                } else if (el.getType() == 2) {
                    secElement4tbqs.add(el);
                } else if (el.getType() == 3) {
                    pageElement4tbqs.add(el);
                }
            }
        });


        // Type 1 elements appear twice: first as type 1 entries with empty bill item arrays, then,
        // in the loop below, as type 2 entries with their bill items. Type 2 and type 3 elements
        // follow, all written as type 2.
        operateElement(chaElement4tbqs, element);

        for (Quoted_Element4tbq element4tbq : chaElement4tbqs) {
            JSONObject ele = new JSONObject();
            ele.put("elementID", element4tbq.getTbqelementid());
            ele.put("pElementID", element4tbq.getTbqpelementid());
            ele.put("name", element4tbq.getName());
            ele.put("type", 2);
            JSONArray billitem = new JSONArray();
            operateBillItem(biMap.get(element4tbq.getElementid()), element4tbq, userid, billitem, adoptsMap, userNames);
            ele.put("billitem", billitem);
            element.add(ele);
        }
        for (Quoted_Element4tbq element4tbq : secElement4tbqs) {
            JSONObject ele = new JSONObject();
            ele.put("elementID", element4tbq.getTbqelementid());
            ele.put("pElementID", element4tbq.getTbqpelementid());
            ele.put("name", element4tbq.getName());
            ele.put("type", 2);
            JSONArray billitem = new JSONArray();
            operateBillItem(biMap.get(element4tbq.getElementid()), element4tbq, userid, billitem, adoptsMap, userNames);
            ele.put("billitem", billitem);
            element.add(ele);
        }
        for (Quoted_Element4tbq element4tbq : pageElement4tbqs) {
            JSONObject ele = new JSONObject();
            ele.put("elementID", element4tbq.getTbqelementid());
            ele.put("pElementID", element4tbq.getTbqpelementid());
            ele.put("name", element4tbq.getName());
            ele.put("type", 2);
            JSONArray billitem = new JSONArray();
            operateBillItem(biMap.get(element4tbq.getElementid()), element4tbq, userid, billitem, adoptsMap, userNames);
            ele.put("billitem", billitem);
            element.add(ele);
        }

        jsonData.put("element", element);
    }

    /**
     * Appends one entry per element, with type 1 and an empty bill item array.
     */
    public void operateElement(List<Quoted_Element4tbq> element4tbqs, JSONArray element) {
        for (Quoted_Element4tbq element4tbq : element4tbqs) {
            JSONObject ele = new JSONObject();
            ele.put("elementID", element4tbq.getTbqelementid());
            ele.put("pElementID", element4tbq.getTbqpelementid());
            ele.put("name", element4tbq.getName());
            ele.put("type", 1);
            JSONArray billitem = new JSONArray();
            ele.put("billitem", billitem);
            element.add(ele);
        }
    }

    /**
     * Appends one JSON entry per bill item of the element; a null list adds nothing. With an
     * adopt, rate and amount come from the adopt with commas removed, so "1,250.00" becomes
     * "1250.00", together with source, contractor name and adopt remark. Without an adopt they
     * start empty. operateFixType then overrides fixed price types with the bill item's own
     * values.
     */
    public void operateBillItem(List<Quoted_Billitem4tbq> items, Quoted_Element4tbq element4tbq, String userid,
                                JSONArray billitem, Map<Integer, Quoted_Adopt4tbq> adoptsMap, Map<String, String> userNames) {
        if (items != null) {
            for (Quoted_Billitem4tbq item : items) {
                JSONObject bi = new JSONObject();
                bi.put("elementID", element4tbq.getTbqelementid());
                bi.put("billItemID", item.getTbqbillitemid());
                bi.put("pBillItemID", item.getTbqpbillitemid());
                bi.put("description", item.getDescription());
                bi.put("trade", item.getTrade());
                bi.put("unit", item.getUnit());
                bi.put("type", item.getType());
                bi.put("qty", item.getQty());
                bi.put("priceType", item.getPricetype());
                Quoted_Adopt4tbq quoted_Adopt4tbq = adoptsMap.get(item.getBillitemid());
                if (quoted_Adopt4tbq != null) {
                    bi.put("netRate", quoted_Adopt4tbq.getAdoptnetrate().replaceAll(",", ""));
                    bi.put("netAmount", quoted_Adopt4tbq.getAdoptnetamount().replaceAll(",", ""));
                    bi.put("source", getSource(quoted_Adopt4tbq, userid, item));
                    bi.put("contractor", userNames.get(quoted_Adopt4tbq.getUserid()));
                    bi.put("remark", quoted_Adopt4tbq.getAdoptremark());
                    operateFixType(bi, item, true);
                } else {
                    bi.put("netRate", "");
                    bi.put("netAmount", "");
                    // Without an adopt no remark key is written, and a source key appears only for
                    // price types 3 and 4.
                    bi.put("contractor", "");
                    operateFixType(bi, item, false);
                }

                billitem.add(bi);
            }
        }
    }

    /**
     * Price type 3 always shows the bill item's own net amount and type 4 its own net rate,
     * whatever the adopt says; without an adopt these two also get source "PTE". Other price types
     * are left as written.
     */
    public void operateFixType(JSONObject bi, Quoted_Billitem4tbq item, boolean hasAdopte) {

        if (hasAdopte) {
            if (item.getPricetype() == 3) {
                bi.put("netAmount", item.getNetamount());
            } else if (item.getPricetype() == 4) {
                bi.put("netRate", item.getNetrate());
            }
        } else {
            if (item.getPricetype() == 3) {
                bi.put("netAmount", item.getNetamount());
                bi.put("source", "PTE");
            } else if (item.getPricetype() == 4) {
                bi.put("netRate", item.getNetrate());
                bi.put("source", "PTE");
            }
        }
    }

    /**
     * User id "0" maps to "PTE" and "-1" to "UD"; any other id is resolved to a supplier name.
     */
    public String getSource(Quoted_Adopt4tbq quoted_Adopt4tbq, String userid, Quoted_Billitem4tbq item) {
        Map<String, String> adoptV = new HashMap<>();
        adoptV.put("0", "PTE");
        adoptV.put("-1", "UD");

        String suppUserId = quoted_Adopt4tbq.getUserid();
        if (null != adoptV.get(suppUserId)) {
            return adoptV.get(suppUserId);
        }
        return getSourceForUser(suppUserId, userid, item);
    }

    public String getSourceForUser(String suppUserId, String userid, Quoted_Billitem4tbq item) {
        // Every "#" is stripped before the user lookup, so "u7#" looks up "u7"; a null id looks up
        // the empty string.
        String rSupplierId = suppUserId == null ? "" : suppUserId.replace("#", "");

        User u = userMapper.selectByPrimaryKey(rSupplierId);
        if (u == null)
            return "";
        // Suppliers are searched within the requesting user's list by the supplier user's email,
        // and the first one found names the source.
        List<Supplier> l = supplierMapper.selectSubcontractByEmail(userid, u.getEmail());
        if (l != null && !l.isEmpty() && l.get(0) != null) {
            log.debug("userid={} company={} supplier={}", u.getUserid(), u.getCompany(), l.get(0).getName());
            // An id that contained "#" keeps the marker, so the supplier name comes back with "#"
            // appended.
            if (null != suppUserId && suppUserId.indexOf("#") > -1) {
                return l.get(0).getName() + "#";
            }
            return l.get(0).getName();
        }
        // An unknown user or no matching supplier gives the empty string.
        return "";
    }

}
