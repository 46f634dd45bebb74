/*
 * Holds one imported spreadsheet entry whose id packs several numeric parts joined by underscores,
 * along with extra column names and values and description and unit text. matchSame compares a
 * group id, a description and optionally a unit against the first id part and the stored text.
 */
package com.gardevik.etender.dto;

import com.google.common.base.Objects;

import java.util.ArrayList;
import java.util.List;

public class ImportExcel {

    public String id;// g-88 p-193 r-1045 g_p_r_exc

    public String value;

    public static final String UNIQUEID = "unique_";

    public List<String> exColNames;// 项目名称,工程名称,标段名称,GetBidName之类的值,是否有分ExCol

    public List<String> exColValue;// 工程名称具体值

    public String bd_percent;// 开办费和风险费计算值

    public int projectId;

    public String bd_rate;

    /**
     * 内容描述
     */
    public String des;
    /**
     * 特征描述
     */
    public String unit;

    public ImportExcel() {
        exColNames = new ArrayList<String>();
        exColValue = new ArrayList<String>();
    }

    /**
     * Reads the third id part: when it is 1 the unit is ignored, otherwise the unit must match as
     * well. The check compares combined hash codes rather than the values themselves. Example: id
     * "7_5_1" with gId 7 and the same description matches whatever the units are.
     */
    public boolean matchSame(Integer gId, String dess, String units) {
        if (getInfo(2) == 1) {
            return Objects.hashCode(gId, dess) == Objects.hashCode(getInfo(0), this.des);
        } else {
            return Objects.hashCode(gId, dess, units) == Objects.hashCode(getInfo(0), this.des, this.unit);
        }
    }

    public boolean isExlCol() {
        // True only when the id splits into exactly four underscore-separated parts.
        return id.split("_").length == 4;
    }

    public int getInfo(int i) {
        // Parses part i of the id; a non-numeric part throws NumberFormatException and an id with
        // too few parts throws ArrayIndexOutOfBoundsException.
        return Integer.parseInt(id.split("_")[i]);
    }
}
