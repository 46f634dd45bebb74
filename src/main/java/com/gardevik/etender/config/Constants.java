package com.gardevik.etender.config;

import com.google.common.collect.ImmutableSet;

import java.util.Set;

/**
 * 常量
 */
public final class Constants {

    /**
     * 表示未报价的金额文本
     */
    public static final Set<String> UNPRICED = ImmutableSet.of("");

    private Constants() {
    }
}
