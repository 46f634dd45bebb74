/*
 * Parses a JSON object with an `itembreakdown` array into a list of breakdown entries, returning
 * null when parsing gives no object.
 */
package com.gardevik.etender.evaluation.etl.dto;

import com.alibaba.fastjson.JSONObject;
import com.gardevik.etender.evaluation.upgradedomain.versions.JsonDBObjects_v0;

import java.util.List;

public class ItemBreakDownConvert {
    public static List<JsonDBObjects_v0.Itembreakdown> convert(String breakdownString) {
        List<JsonDBObjects_v0.Itembreakdown> ret = null;
        // fastjson returns null for null input, which leaves `ret` null; a JSON object without the
        // `itembreakdown` key gives a null list as well.
        JsonDBObjects_v0.ItembreakdownList itembreakdownDto = JSONObject.parseObject(breakdownString, JsonDBObjects_v0.ItembreakdownList.class);
        if (itembreakdownDto != null) {
            ret = itembreakdownDto.itembreakdown;
        }
        return ret;
    }
}
