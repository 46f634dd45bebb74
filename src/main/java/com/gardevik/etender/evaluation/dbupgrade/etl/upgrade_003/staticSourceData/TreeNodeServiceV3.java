/*
 * Writes an ElementTree to, and reads it back from, a per-project static file named treeNode
 * through StaticFileHandleV3.
 */
package com.gardevik.etender.evaluation.dbupgrade.etl.upgrade_003.staticSourceData;

import com.gardevik.etender.evaluation.dbupgrade.etl.upgrade_003.common.files.StaticFileHandleV3;
import com.gardevik.etender.evaluation.dbupgrade.etl.upgrade_003.util.TenderProjectPageIndexV3.ElementTree;

import org.springframework.core.io.Resource;
import org.springframework.stereotype.Service;

/********************************************************
 * 标书树节点结构 对象
 ********************************************************/
@Service
public class TreeNodeServiceV3 {

    /*** 静态资源 fs 处理对象 */
    private StaticFileHandleV3 staticFileHandleV3;
	/** 构造注入 */
    public TreeNodeServiceV3(StaticFileHandleV3 staticFileHandleV3) {
        this.staticFileHandleV3 = staticFileHandleV3;
    }


    public void storageFile(int projectId, ElementTree elementTree) throws Exception {
        // The file name must match the one loadFile reads; storage errors reach the caller as
        // Exception.
        staticFileHandleV3.storageFile(projectId, elementTree, "treeNode");

    }


    /**
     * 加载树节点
     * */
    public Resource loadFile(int projectId){
        return staticFileHandleV3.loadFile(projectId, "treeNode");
    }

}
