/*
 * Saves and reads a project's element tree through StaticFileHandle under the name "treeNode".
 * loadFile returns the stored file as a Resource, while loadTreeData asks the handle for the
 * parsed tree.
 */
package com.gardevik.etender.evaluation.staticSourceData;

import com.gardevik.etender.domain.TenderProjectPageIndex;
import com.gardevik.etender.evaluation.common.files.StaticFileHandle;

import org.springframework.core.io.Resource;
import org.springframework.stereotype.Service;

/**
 * 树状结构静态化存储service
 */
@Service
public class TreeNodeService {
    private StaticFileHandle staticFileHandle;

    public TreeNodeService(StaticFileHandle staticFileHandle) {
        this.staticFileHandle = staticFileHandle;
    }

    /**
     * Exceptions from the handle propagate; StaticResourceServiceImp catches and prints them.
     */
    public void storageFile(int projectId, TenderProjectPageIndex.ElementTree elementTree) throws Exception {
        staticFileHandle.storageFile(projectId, elementTree, "treeNode");
    }

    public Resource loadFile(int projectId) {
        return staticFileHandle.loadFile(projectId, "treeNode");
    }

    public TenderProjectPageIndex.ElementTree loadTreeData(int projectId) {
        return staticFileHandle.getTreeData(projectId);
    }

}
