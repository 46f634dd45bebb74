/*
 * Lists keep the order of cache.expandcolumns. Parent ids are keyed through String.valueOf, and
 * child ids go through Integer.valueOf. The map is never cleared, so calling deal twice on the
 * same cache appends every id again.
 */
package com.gardevik.etender.evaluation.convertor;

import com.gardevik.etender.common.util.ProjectFileUtil;
import com.google.common.collect.Lists;

import java.util.List;

/**
 * 按父扩展列id收集子扩展列id, 填充 cache.expandcolumnMap
 */
public class ExtendColumnsDeal {

    protected ProjectFileUtil.EvaluationFileBeanCache cache;

    public ExtendColumnsDeal(ProjectFileUtil.EvaluationFileBeanCache cache) {
        this.cache = cache;
    }

    public void deal() {
        // Each entry is handled once: its parent's list is fetched or created, then its id is
        // appended.
        cache.expandcolumns.forEach(expandcolumn -> {
            List<Integer> expandcolumnList = null;
            if(cache.expandcolumnMap.containsKey(String.valueOf(expandcolumn.pid))){
                expandcolumnList = cache.expandcolumnMap.get(String.valueOf(expandcolumn.pid));
            }else{
                expandcolumnList = Lists.newArrayList();
                cache.expandcolumnMap.put(String.valueOf(expandcolumn.pid),expandcolumnList);
            }
            expandcolumnList.add(Integer.valueOf(expandcolumn.id));
        });
    }
}
