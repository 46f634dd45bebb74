/*
 * Removes rows from a tender page's row list that fail the checkbox screen cached for a project.
 * filterAllData runs one filterData pass per criterion that has any checked box, so a row must
 * survive every pass. Each pass rebuilds a tree from the flat rows and marks matching rows as
 * search and their ancestors as ref. It then walks the tree with loopAndGetNode to collect rows
 * that are neither, and deletes those rows from the list. Every match test reads the screen again
 * through getEvalScreen.
 */
package com.gardevik.etender.service;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.gardevik.etender.dao.Project_QueryMapper;
import com.gardevik.etender.domain.BillItemFilterNode;
import com.gardevik.etender.domain.Project_Query;
import com.gardevik.etender.domain.TenderProjectPageIndex;
import com.gardevik.etender.service.core.impl.EvaluationProjectManage;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.springframework.stereotype.Service;

/**
 * Apply search filtering to data
 */
@Service
public class BillItemFilterService {

    /**
     * filterAllData passes 1 to 4 for description, unit, trade code and element code; filterData
     * compares that value with the FILTER_ constants, which share those numbers, and with UNIT in
     * its >= tests.
     */
    public static final int NO_DESCRIPTION_UNIT = 0;
    public static final int DESCRIPTION = 1;
    public static final int UNIT = 2;
    public static final int DESCRIPTION_UNIT = 3;
    public static final int FILTER_DES = 1;
    public static final int FILTER_UNIT = 2;
    public static final int FILTER_TRADECODE = 3;
    public static final int FILTER_ELEMENTCODE = 4;

    private final Project_QueryMapper projectQueryMapper;

    private final EvaluationProjectManage evaluationProjectManage;

    public BillItemFilterService(Project_QueryMapper projectQueryMapper, EvaluationProjectManage evaluationProjectManage) {
        this.projectQueryMapper = projectQueryMapper;
        this.evaluationProjectManage = evaluationProjectManage;
    }

    /**
     * A null from getFilterCol means no cached screen, so the page stays untouched; result slots
     * select passes in the order description, unit, trade code, element code.
     */
    public void filterAllData(final TenderProjectPageIndex.PageData pageData, final int projectId, final TenderProjectPageIndex.ElementTree elementTree) {
        boolean[] result = getFilterCol(projectId);
        if (result == null) {
            return;
        }
        if (result[0]) {
            filterData(pageData, DESCRIPTION, elementTree, projectId);
        }
        if (result[1]) {
            filterData(pageData, UNIT, elementTree, projectId);
        }
        if (result[2]) {
            filterData(pageData, DESCRIPTION_UNIT, elementTree, projectId);
        }
        if (result[3]) {
            filterData(pageData, 4, elementTree, projectId);
        }
    }

    /**
     * filter data based on filter rule
     *
     * @param pageData    tree data
     * @param filterType  filter rule
     * @param elementTree element tree
     * @param projectId   project id
     */
    public void filterData(final TenderProjectPageIndex.PageData pageData, final int filterType, final TenderProjectPageIndex.ElementTree elementTree, final int projectId) {
        if (pageData.pageDatas == null) {
            return;
        }
        // Summary element trees are returned unfiltered.
        boolean isSum = TenderProjectPageIndex.isSummary(elementTree);
        if (isSum) {
            return;
        }
        final Set<TenderProjectPageIndex.PageTreeData> removes = Sets.newHashSet();
        BillItemFilterNode firstNode = null;
        BillItemFilterNode pNode = null;
        Map<Integer, BillItemFilterNode> billItemMap = new HashMap<>();
        // The loop stops before the last row, so that row never enters the tree and is never
        // removed.
        for (int i = 0; i < pageData.pageDatas.size() - 1; i++) {
            TenderProjectPageIndex.PageTreeData pageTreeData = pageData.pageDatas.get(i);
            BillItemFilterNode node = new BillItemFilterNode();
            node.setPageTreeData(pageTreeData);
            node.setChildren(new ArrayList<>());
            // Rows without a billitemid share key 0, so a later such row replaces the earlier map
            // entry.
            billItemMap.put(pageTreeData.rowData.get("billitemid") == null ? 0 : (Integer) pageTreeData.rowData.get("billitemid"), node);
            // Row 0 becomes the root and first current parent, and is never classified or searched
            // itself.
            if (i == 0) {
                firstNode = node;
                pNode = node;
            } else {
                int reportitemtype = pageTreeData.reportitemtype;
                int flag = pageTreeData.rowData.get("flag") == null ? -1 : (Integer) pageTreeData.rowData.get("flag");
                int pbillItemId = pageTreeData.rowData.get("billitempid") == null ? -1 : (int) pageTreeData.rowData.get("billitempid");
                // Every row after the first must carry a non-empty description array, read before
                // the type check, or the cast or get(0) throws.
                JSONArray ja = (JSONArray) pageTreeData.rowData.get("description");
                String description = ((JSONObject) ja.get(0)).getString("description");
                String unit = pageTreeData.rowData.get("unit") == null ? "" : pageTreeData.rowData.get("unit").toString();
                String tradeCode = pageTreeData.rowData.get("tradeCode") == null ? "" : pageTreeData.rowData.get("tradeCode").toString();
                String elementCode = pageTreeData.rowData.get("elementCode") == null ? "" : pageTreeData.rowData.get("elementCode").toString();
                // Element rows chain downward: each becomes a child of the current parent and then
                // the new current parent, so consecutive element rows nest.
                if (isElement(reportitemtype)) {
                    node.setP(pNode);
                    pNode.getChildren().add(node);
                    pNode = node;
                } else if (isHeading(reportitemtype) || isNote(reportitemtype) || isBreakDown(reportitemtype) || isBillItem(reportitemtype) || isOthers(flag)) {
                    if (isBreakDown(reportitemtype)) {
                        // Breakdown rows are matched on the pte map's adjustbreakdown text instead
                        // of their description.
                        description = ((Map) pageTreeData.rowData.get("pte")).get("adjustbreakdown").toString();
                    }
                    // Rows flagged 3 or 31 never match; on passes 2 to 4, breakdowns and headings
                    // never match either, so only description passes search them.
                    if (isOthers(flag)) {
                        node.setSearch(false);
                    } else if (isBreakDown(reportitemtype) && filterType >= UNIT) {
                        node.setSearch(false);
                    } else if (isHeading(reportitemtype) && filterType >= UNIT) {
                        node.setSearch(false);
                    } else if (filterType == FILTER_DES) {
                        node.setSearch(searchDes(description, projectId));
                    } else if (filterType == FILTER_UNIT) {
                        node.setSearch(searchUnit(unit, projectId));
                    } else if (filterType == FILTER_TRADECODE) {
                        node.setSearch(searchTradeCode(tradeCode, projectId));
                    } else if (filterType == FILTER_ELEMENTCODE) {
                        node.setSearch(searchElementCode(elementCode, projectId));
                    }
                    // A row hangs under the row whose billitemid equals its billitempid when that
                    // row is already mapped, otherwise under the current element; a missing
                    // billitempid becomes -1.
                    BillItemFilterNode pNodeColl = billItemMap.get(pbillItemId);
                    if(null==pNodeColl){
                        node.setP(pNode);
                    }else{
                        node.setP(pNodeColl);
                    }
                    node.getP().getChildren().add(node);
                    // Marking ancestors as soon as a match is found lets loopAndGetNode keep the
                    // whole path from the root to each match.
                    if (node.isSearch()) {
                        refParentNode(node);
                    }
                }
            }
        }
        loopAndGetNode(firstNode, removes);
        if (removes.size() > 0) {
            removes.forEach(remove -> pageData.pageDatas.remove(remove));
        }
    }

    /**
     * loop all node,get delete data.
     *
     * @param node
     * @param removes
     */
    public void loopAndGetNode(BillItemFilterNode node, Set<TenderProjectPageIndex.PageTreeData> removes) {
        if (null == node) {
            return;
        }
        // A node that is neither a match nor an ancestor of one is removed, but its children are
        // still visited and may stay on their own.
        if (!node.isRef() && !node.isSearch()) {
            removes.add(node.getPageTreeData());
            if (null != node.getChildren()) {
                for (BillItemFilterNode cNode : node.getChildren()) {
                    if (node.isSearch()) {
                        cNode.search = true;
                    }
                    loopAndGetNode(cNode, removes);
                }
            }
        } else {
            // A matched node forces its descendants to match, so every row under a match is kept;
            // an ancestor-only node passes nothing down.
            for (BillItemFilterNode cNode : node.getChildren()) {
                if (node.isSearch()) {
                    cNode.search = true;
                }
                loopAndGetNode(cNode, removes);
            }
        }
    }

    /**
     * mark all parents of a matched node as referenced.
     *
     * @param node
     */
    public void refParentNode(BillItemFilterNode node) {
        // Climbs from the parent, setting ref, and stops at the first ancestor already marked; the
        // match itself is not marked. Example: root R, element E, heading H, bill item B under H:
        // a match on B marks H, E, R; a later match under H stops at once.
        while (!Objects.isNull(node) && null != node.getP() && !node.getP().isRef()) {
            node = node.getP();
            node.ref = true;
        }
    }

    /**
     * search description.contains all checked names, ignoring case
     *
     * @param des
     * @param projectId
     * @return
     */
    public boolean searchDes(String des, int projectId) {
        // Every checked name must appear as a case-insensitive substring: with concrete and slab
        // checked, Concrete Slab 200mm matches but Concrete Wall does not. No checked box means a
        // match; an empty description fails once any box is checked.
        EvaluationProjectManage.EvaluationProjectCacheBean.EvalScreen evalScreen = getEvalScreen(projectId);
        if (evalScreen == null) {
            return false;
        }
        for (EvaluationProjectManage.EvaluationProjectCacheBean.EvalScreen.CheckBox cb : evalScreen.description) {
            if (cb.checked) {
                if (!des.equals("") && des.toLowerCase().indexOf(cb.name.toLowerCase()) > -1) {
                    continue;
                } else {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * search unit.equals a checked name, ignoring case
     *
     * @param unit
     * @param projectId
     * @return
     */
    public boolean searchUnit(String unit, int projectId) {
        // Any checked name equal to the unit ignoring case matches, so checked M2 matches m2, and
        // a checked (Null) box matches an empty unit; no checked box or no screen means no match.
        EvaluationProjectManage.EvaluationProjectCacheBean.EvalScreen evalScreen = getEvalScreen(projectId);
        if (evalScreen == null) {
            return false;
        }
        for (EvaluationProjectManage.EvaluationProjectCacheBean.EvalScreen.CheckBox cb : evalScreen.unit) {
            if (cb.checked) {
                if ("(Null)".equals(cb.name) && unit.equals("")) {
                    return true;
                }
                if (cb.name.toLowerCase().equals(unit.toLowerCase())) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * search tradecode.
     *
     * @param tradeCode
     * @param projectId
     * @return
     */
    public boolean searchTradeCode(String tradeCode, int projectId) {
        // Same rules as searchUnit, applied to the tradeCode checkboxes.
        EvaluationProjectManage.EvaluationProjectCacheBean.EvalScreen evalScreen = getEvalScreen(projectId);
        if (evalScreen == null) {
            return false;
        }
        for (EvaluationProjectManage.EvaluationProjectCacheBean.EvalScreen.CheckBox cb : evalScreen.tradeCode) {
            if (cb.checked) {
                if ("(Null)".equals(cb.name) && tradeCode.equals("")) {
                    return true;
                }
                if (cb.name.toLowerCase().equals(tradeCode.toLowerCase())) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * search elementcode
     *
     * @param elementCode
     * @param projectId
     * @return
     */
    public boolean searchElementCode(String elementCode, int projectId) {
        // Same rules as searchUnit, applied to the elementCode checkboxes.
        EvaluationProjectManage.EvaluationProjectCacheBean.EvalScreen evalScreen = getEvalScreen(projectId);
        if (evalScreen == null) {
            return false;
        }
        for (EvaluationProjectManage.EvaluationProjectCacheBean.EvalScreen.CheckBox cb : evalScreen.elementCode) {
            if (cb.checked) {
                if ("(Null)".equals(cb.name) && elementCode.equals("")) {
                    return true;
                }
                if (cb.name.toLowerCase().equals(elementCode.toLowerCase())) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Any type below 3 counts as an element, including 0 and negative values.
     */
    public boolean isElement(int type) {
        return type < 3;
    }

    public void treeNode(List<TenderProjectPageIndex.PageTreeData> pageDatas) {
        pageDatas.forEach(pageTreeData -> {

        });
    }

    /**
     * Row type sets: breakdowns 16 to 19, bill items 7, 8 and 10, headings 3 to 6, notes 9.
     */
    public boolean isBreakDown(int type) {
        return type == 19 || type == 17 || type == 16 || type == 18;
    }

    public boolean isBillItem(int type) {
        return type == 7 || type == 8 || type == 10;
    }

    public boolean isHeading(int type) {
        return type == 3 || type == 4 || type == 5 || type == 6;
    }

    /**
     * Applied to the row's flag, not its type, so flag 3 or 31 excludes a row from matching.
     */
    public boolean isOthers(int type) {
        return type == 31 || type == 3;
    }

    public boolean isNote(int type) {
        return type == 9;
    }

    /**
     * 获取过滤的条件列
     *
     * @return boolean[0] ---> description
     * boolean[1] ---> unit
     * boolean[2] ---> tradecode
     * boolean[3] ---> elementcode
     */
    public boolean[] getFilterCol(int projectId) {
        // Each slot turns true once any checkbox in its list is checked; null is returned instead
        // when the project has no cached screen.
        boolean[] result = {false, false, false, false};
        EvaluationProjectManage.EvaluationProjectCacheBean.EvalScreen evalScreen = getEvalScreen(projectId);
        if (evalScreen == null) {
            return null;
        }
        for (EvaluationProjectManage.EvaluationProjectCacheBean.EvalScreen.CheckBox cb : evalScreen.description) {
            if (cb.checked) {
                result[0] = true;
                break;
            }
        }
        for (EvaluationProjectManage.EvaluationProjectCacheBean.EvalScreen.CheckBox cb : evalScreen.unit) {
            if (cb.checked) {
                result[1] = true;
                break;
            }
        }
        for (EvaluationProjectManage.EvaluationProjectCacheBean.EvalScreen.CheckBox cb : evalScreen.tradeCode) {
            if (cb.checked) {
                result[2] = true;
                break;
            }
        }
        for (EvaluationProjectManage.EvaluationProjectCacheBean.EvalScreen.CheckBox cb : evalScreen.elementCode) {
            if (cb.checked) {
                result[3] = true;
                break;
            }
        }
        return result;
    }

    public EvaluationProjectManage.EvaluationProjectCacheBean.EvalScreen getEvalScreen(int projectId) {
        // Loads the project, parses its extend string and uses its md5 field as the evaluation
        // cache key; get() assumes the parse succeeded, and a missing project or cache entry
        // yields null.
        Project_Query project = projectQueryMapper.selectByPrimaryKey(projectId);
        if (project != null) {
            Project_Query.ExtendObject extend = project.extendStrToObject().get();
            EvaluationProjectManage.EvaluationProjectCacheBean evaluationProjectCacheBean = evaluationProjectManage.getdEvaluationProject(extend.md5);
            if (evaluationProjectCacheBean != null) {
                return evaluationProjectCacheBean.screen;
            }
        }
        return null;
    }

}
