/*
 * Stores two trees of a subproject as JSON text. elementTree holds one ElementTree root of nested
 * chapters, and dataLevelTree holds a flat list of DataLevelTree nodes that point to their parents
 * by id text. Each StrToObject and ObjectToStr pair converts between a text field and its objects,
 * mapping null to null both ways. A DataLevelTree node's level l counts from 0 at the root, and
 * each child sits at its parent's getNextLevel.
 */
package com.gardevik.etender.domain;

import com.alibaba.fastjson.JSON;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.google.common.collect.Lists;

import java.io.Serializable;
import java.util.List;
import java.util.Map;
import java.util.Optional;

/**
 * 子项目树的索引
 */
public class SubProjectTreeIndex implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Used as the root node's id in DataLevelTree.getRoot, not as its level, which is 0.
     */
    public static final int DEFAULT_ROOT_LEVEL = 1; //默认根节点的等级

    public int id;  //子项目id

    public int projectId;  //项目id

    public String elementTree; //包含章节树

    public String dataLevelTree;   //等级树

    public SubProjectTreeIndex() {}

    public SubProjectTreeIndex(int id) {
        this.id = id;
    }

    public Optional<ElementTree> elementTreeStrToObject() {
        return Optional.ofNullable(elementTree).map(elementTree -> JSON.parseObject(elementTree, ElementTree.class));
    }

    public void elementTreeObjectToStr(ElementTree elementTree) {
        this.elementTree = Optional.ofNullable(elementTree).map(eo -> JSON.toJSONString(eo)).orElse(null);
    }

    /**
     * Parsed as a JSON array because the level tree is kept flat, with the nesting expressed
     * through each node's p.
     */
    public Optional<List<DataLevelTree>> dataLevelTreeStrToObject() {
        return Optional.ofNullable(dataLevelTree).map(dataLevelTree -> JSON.parseArray(dataLevelTree, DataLevelTree.class));
    }

    public void dataLevelTreeObjectToStr(List<DataLevelTree> dataLevelTree) {
        this.dataLevelTree = Optional.ofNullable(dataLevelTree).map(eo -> JSON.toJSONString(eo)).orElse(null);
    }

    public static class ElementTree implements Serializable {

        private static final long serialVersionUID = 1L;

        public String id;   //对应 数据库element_index 中的id

        public List<ElementTree> children; //子内容

        public String label;

        public boolean isAddendum; //是否是补充章节

        public int subProjectId;

        public ElementTree() {}

        public ElementTree(int elementId, String label, int subProjectId) {
            this.id = String.valueOf(elementId);
            // Only this constructor creates the children list; the no-argument constructor leaves
            // it null.
            this.children = Lists.newArrayList();
            this.label = label;
            this.subProjectId = subProjectId;
        }
    }

    public static class DataLevelTree implements Serializable {

        public static final int ELEMENT_TYPE = 0;

        public static final int BILLITEM_TYPE = 1;

        public static final int OTHERS_TYPE = 2;

        private static final long serialVersionUID = 1L;

        public String id;   //由于需要适配前台的id，直接用指定的id

        public String p;   //父节点的id

        public int l;   //当前等级，为前端方便查找而存在

        public int rId;    //数据id 如 章节id  项目id  子项目id

        public int t;   //类型  0：章节 1：清单项  2：其他类型

        public String name;

        public int subProjectId;

        public int projectId;

        public Map<String, Object> rowData;

        public DataLevelTree() {}

        public DataLevelTree(int id, int p, int l, String name) {
            this.id = String.valueOf(id);
            // -1 is the no-parent marker and becomes a null p; any other value becomes its decimal
            // text, so p 4 gives "4".
            if (p == -1) {
                this.p = null;
            } else {
                this.p = String.valueOf(p);
            }
            this.l = l;
            this.name = name;
        }

        public DataLevelTree(int id, int p, int l, String name, boolean isLeaf) {
            this.id = String.valueOf(id);
            if (p == -1) {
                this.p = null;
            } else {
                this.p = String.valueOf(p);
            }
            this.l = l;
            this.name = name;
            // Field initializers run before this body, so isLeaf is true after the four-argument
            // constructor and holds the passed value after this one.
            this.isLeaf = isLeaf;
        }

        public static DataLevelTree getRoot(String projectName) {
            // The root node gets id "1" from DEFAULT_ROOT_LEVEL, no parent and level 0, so its
            // children are built at getNextLevel() = 1.
            return new DataLevelTree(DEFAULT_ROOT_LEVEL, -1, 0, projectName);
        }

        /**
         * These three flags start true on every node, whether built here or parsed from JSON that
         * lacks them.
         */
        public boolean expanded = true;

        public boolean isLeaf = true;

        public boolean loaded = true;

        public boolean ispreamble = false;

        public int linkSumId;

        public int reportType;

        @JsonIgnore
        public int getNextLevel() {
            return l + 1;
        }
    }
}
