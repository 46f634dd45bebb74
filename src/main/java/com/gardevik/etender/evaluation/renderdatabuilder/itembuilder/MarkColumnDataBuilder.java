/*
 * Builders for marker columns: percent, symbol, reference and colour. All of them default to a
 * cell with no border. Each nested builder's build writes its columns through createCell. Color
 * first stores the row's colour in its Context, and its getBackgrand hook reads that value while
 * createCell builds the style. Each instance has its own Context, so the stored colour stays until
 * the next row overwrites it.
 */
package com.gardevik.etender.evaluation.renderdatabuilder.itembuilder;

import com.gardevik.etender.common.renderobject.RenderBackgrand;
import com.gardevik.etender.common.renderobject.RenderBorder;

import java.util.Map;

/**
 * 基础信息列数据计算器
 */

public abstract class MarkColumnDataBuilder
        extends ColumnDataBuilder<ColumnDataBuilder.Params, MarkColumnDataBuilder.Context> {

    /**
     * Creates a new Context for each builder, so Color instances never share a colour.
     */
    protected MarkColumnDataBuilder(ColumnDataBuilder.Params params) {

        super(params, new MarkColumnDataBuilder.Context());
    }

    /**
     * No border on any side, unlike the base default of four thin lines.
     */
    @Override
    protected RenderBorder getBorder() {
        RenderBorder.Style left = RenderBorder.Style.NONE;
        RenderBorder.Style top = RenderBorder.Style.NONE;
        RenderBorder.Style right = RenderBorder.Style.NONE;
        RenderBorder.Style bottom = RenderBorder.Style.NONE;
        return renderStyleCache.getBorder(left, top, right, bottom);
    }

    /**
     * 百分比列数据计算器
     */
    public static class Percent extends MarkColumnDataBuilder {

        public Percent(ColumnDataBuilder.Params params) {
            super(params);
        }

        /**
         * Writes the left and right percent columns, each with "%" appended by the override below.
         */
        @Override
        public void build(int row, Map<String, Object> data) {
            createCell(row, "left_percent", getString(data, "left_percent"));
            createCell(row, "right_percent", getString(data, "right_percent"));
        }

        /**
         * Appends "%" to any non-empty value, e.g. 15 gives "15%", while a missing value stays "".
         * Inherited helpers that call getString, such as getNegativeValue, also see the suffix.
         */
        @Override
        protected String getString(Map<String, Object> data, String key) {
            String value = super.getString(data, key);
            if (!value.isEmpty()) value += "%";
            return value;
        }
    }

    /**
     * 符号列数据计算器
     */
    public static class Symbol extends MarkColumnDataBuilder {

        public Symbol(ColumnDataBuilder.Params params) {
            super(params);
        }

        @Override
        public void build(int row, Map<String, Object> data) {

            // Passes the symbol text through unchanged, with the inherited borderless style.
            createCell(row, "left_symbol", getString(data, "left_symbol"));
            createCell(row, "right_symbol", getString(data, "right_symbol"));
        }
    }

    /**
     * 定额编号列数据计算器
     */
    public static class Reference extends MarkColumnDataBuilder {

        public Reference(ColumnDataBuilder.Params params) {
            super(params);
        }

        @Override
        public void build(int row, Map<String, Object> data) {
            // Writes the reference column in the font named below; everything else uses the
            // defaults.
            createCell(row, "reference", getString(data, "reference"));
        }

        @Override
        protected String getFontName() {
            return "Book Antiqua";
        }
    }

    /**
     * 颜色列数据计算器
     */
    public static class Color extends MarkColumnDataBuilder {

        public Color(ColumnDataBuilder.Params params) {
            super(params);
        }

        @Override
        public void build(int row, Map<String, Object> data){
            // Must run before createCell, because the style, including its background, is resolved
            // inside that call. A missing "color" key stores "" rather than null.
            context.setBackGrandColor(getString(data, "color"));
            // The cell's content is always empty; only its background carries the row's colour.
            createCell(row, "color", "");
        }

        @Override
        protected RenderBackgrand getBackgrand() {
            return renderStyleCache.getBackgrand(context.getBackGrandColor());
        }

        /**
         * Draws lines on the left and right sides only.
         */
        @Override
        protected RenderBorder getBorder() {
            RenderBorder.Style left = RenderBorder.Style.THIN;
            RenderBorder.Style top = RenderBorder.Style.NONE;
            RenderBorder.Style right = RenderBorder.Style.THIN;
            RenderBorder.Style bottom = RenderBorder.Style.NONE;
            return renderStyleCache.getBorder(left, top, right, bottom);
        }
    }

    /**
     * Holds the background colour set by Color.build. It is null until the first build call.
     */
    public static class Context implements ColumnDataBuilder.Context {

        private String backGrandColor = null;

        public String getBackGrandColor() {
            return backGrandColor;
        }

        public void setBackGrandColor(String backGrandColor) {
            this.backGrandColor = backGrandColor;
        }
    }
}
