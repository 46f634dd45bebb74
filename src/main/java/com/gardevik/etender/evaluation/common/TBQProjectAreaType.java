/*
 * Project area read from the header's areatype; getAreaType maps a stored code back to its
 * constant.
 */
package com.gardevik.etender.evaluation.common;

/**
 * 工程所属地区(文件头的 areatype), 决定评标数据的组装方式
 */
public enum TBQProjectAreaType {
    /**
     * 默认地区
     */
    DEFAULT(0),
    /**
     * 印尼
     */
    INA(1),
    /**
     * 马来西亚
     */
    MAY(2);

    private final int value;

    TBQProjectAreaType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    /**
     * 按 areatype 的值取地区, 未知的值按默认地区处理
     */
    public static TBQProjectAreaType getAreaType(int value) {
        // Linear scan over the constants: 2 returns MAY, while 5 or -1 match nothing and fall back
        // to DEFAULT.
        for (TBQProjectAreaType type : values()) {
            if (type.value == value) {
                return type;
            }
        }
        return DEFAULT;
    }
}
