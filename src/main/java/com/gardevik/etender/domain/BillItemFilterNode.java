/*
 * Wraps one PageTreeData in a tree node used to filter bill items, with a parent link p, a child
 * list and two flags: ref marks a linked node and search a node found by a search. Both flags
 * start false, and children stays null until a list is set.
 */
package com.gardevik.etender.domain;

import java.util.List;

/**
 * 用来对bill item 进行筛选的节点
 *    1、父子挂靠节点
 *    2、手动关联节点
 *    3、搜索节点
 */
public class BillItemFilterNode {

    private TenderProjectPageIndex.PageTreeData pageTreeData;

    public boolean ref = false;    //是否关联

    public boolean search = false; //是否被搜索到

    /**
     * Back-pointer to the parent; nothing in this class keeps it in step with the parent's
     * children list, so code that links nodes must set both sides.
     */
    private BillItemFilterNode p;   //父节点

    public List<BillItemFilterNode> children; //子节点

    public TenderProjectPageIndex.PageTreeData getPageTreeData() {
        return pageTreeData;
    }

    public void setPageTreeData(TenderProjectPageIndex.PageTreeData pageTreeData) {
        this.pageTreeData = pageTreeData;
    }

    public boolean isRef() {
        return ref;
    }

    public void setRef(boolean ref) {
        this.ref = ref;
    }

    public boolean isSearch() {
        return search;
    }

    public void setSearch(boolean search) {
        this.search = search;
    }

    public BillItemFilterNode getP() {
        return p;
    }

    public void setP(BillItemFilterNode p) {
        this.p = p;
    }

    public List<BillItemFilterNode> getChildren() {
        return children;
    }

    public void setChildren(List<BillItemFilterNode> children) {
        this.children = children;
    }
}
