/*
 * Summary mode read from the project header's sumtype, each constant carrying its numeric code.
 */
package com.gardevik.etender.evaluation.common;

/**
 * 工程的汇总方式(文件头的 sumtype)
 */
public enum SumarryType {
    /**
     * 默认汇总
     */
    DEFAULT(0),
    /**
     * 印尼小计汇总: 分部下增加一级小计
     */
    YNSUBTOTAL(1);

    private final int value;

    SumarryType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
