/*
 * Groups two lists of page render settings into lookup maps keyed by page ID, so the heading or
 * body settings of one page can be fetched directly. Within each list, the first entry for a page
 * ID is kept and later entries with the same ID are skipped.
 */
package com.gardevik.etender.dto;

import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;

public class OthersPDFRenderInfos {
    public List<OthersPDFRenderInfo> headingRenderInfos;
    public List<OthersPDFRenderInfo> othersPDFRenderInfos;

    /**
     * A null list leaves its map null, except that a non-null heading list also creates an empty
     * body map. For example, page IDs 5, 5, 7 give two entries, and 5 maps to the first element.
     */
    public OthersPDFRenderInfoMap convertOthersPDFRenderInfosToMap(){
        OthersPDFRenderInfoMap othersPDFRenderInfoMap = new OthersPDFRenderInfoMap();
        if(headingRenderInfos != null){
            othersPDFRenderInfoMap.headingRenderInfoMap = Maps.newHashMap();
            othersPDFRenderInfoMap.othersPDFRenderInfoMap = Maps.newHashMap();
            headingRenderInfos.forEach(item -> {
                if(!othersPDFRenderInfoMap.headingRenderInfoMap.containsKey(item.pageId)){
                    othersPDFRenderInfoMap.headingRenderInfoMap.put(item.pageId, item);
                }
            });
        }
        if(othersPDFRenderInfos != null){
            if(othersPDFRenderInfoMap.othersPDFRenderInfoMap == null){
                othersPDFRenderInfoMap.othersPDFRenderInfoMap = Maps.newHashMap();
            }
            othersPDFRenderInfos.forEach(item -> {
                if(!othersPDFRenderInfoMap.othersPDFRenderInfoMap.containsKey(item.pageId)){
                    othersPDFRenderInfoMap.othersPDFRenderInfoMap.put(item.pageId, item);
                }
            });
        }
        return othersPDFRenderInfoMap;
    }

    public static class OthersPDFRenderInfoMap {
        public Map<Integer, OthersPDFRenderInfo> headingRenderInfoMap;
        public Map<Integer, OthersPDFRenderInfo> othersPDFRenderInfoMap;
    }
}
