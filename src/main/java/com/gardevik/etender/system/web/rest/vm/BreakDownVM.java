/*
 * Carries one breakdown value whose id packs four underscore-separated parts, read back by the
 * getters; for example id "12_3_rate_u7" gives bill item 12, index 3, type "rate" and user "u7".
 */
package com.gardevik.etender.system.web.rest.vm;

import org.springframework.util.StringUtils;

public class BreakDownVM {

    public String id;

    public String value;
    public String subProjectId;
    public String remark;

    public static final String PERCENT_TYPE = "percent";

    public static final String RATE_TYPE = "rate";

    /**
     * A null or empty id gives null; too few parts throws ArrayIndexOutOfBoundsException.
     */
    public Integer getBillItemId() {
        return StringUtils.isEmpty(id) ? null : Integer.valueOf(id.split("_")[0]);

    }


    public Integer getIndex() {
        return StringUtils.isEmpty(id) ? null : Integer.valueOf(id.split("_")[1]);
    }

    public String getType() {
        return StringUtils.isEmpty(id) ? null : id.split("_")[2];
    }

    public String getUserId() {
        return StringUtils.isEmpty(id) ? null : id.split("_")[3];

    }

}
