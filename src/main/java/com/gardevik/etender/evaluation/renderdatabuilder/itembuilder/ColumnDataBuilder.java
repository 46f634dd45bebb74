/*
 * Base for builders that turn one row's data map into styled RenderCells. The constructor copies
 * the parts of Params into protected fields. A subclass's build calls createCell for each column
 * model. createCell finds the column through HeaderData, assembles a RenderStyle from overridable
 * font, formatter, border, alignment and background hooks resolved through RenderStyleCache, and
 * appends the cell to the shared cell list. getInteger, getString and getNegativeValue read typed
 * values and return fixed fallbacks when data is missing.
 */
package com.gardevik.etender.evaluation.renderdatabuilder.itembuilder;

import com.gardevik.etender.common.renderobject.RenderAlign;
import com.gardevik.etender.common.renderobject.RenderBackgrand;
import com.gardevik.etender.common.renderobject.RenderBorder;
import com.gardevik.etender.common.renderobject.RenderCell;
import com.gardevik.etender.common.renderobject.RenderColumnInfo;
import com.gardevik.etender.common.renderobject.RenderFont;
import com.gardevik.etender.common.renderobject.RenderFormatter;
import com.gardevik.etender.common.renderobject.RenderMergeInfo;
import com.gardevik.etender.common.renderobject.RenderStyle;
import com.gardevik.etender.common.renderobject.RenderStyleCache;
import com.gardevik.etender.common.util.DataUtil;
import com.gardevik.etender.evaluation.renderdatabuilder.pagebuilder.HeaderData;

import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.springframework.util.StringUtils;

/**
 * 数据计算器基类
 */

public abstract class ColumnDataBuilder<P extends ColumnDataBuilder.Params, C extends ColumnDataBuilder.Context> {

    /**
     * Holds the render targets a builder writes to. Builders given the same Params append to the
     * same renderCells list and share its style cache and header.
     */
    public static class Params {

        private RenderStyleCache renderStyleCache;
        private RenderColumnInfo renderColumnInfo;
        private RenderMergeInfo renderMergeInfo;
        private List<RenderCell> renderCells;
        private HeaderData headerData;

        public Params(
                RenderStyleCache renderStyleCache,
                RenderColumnInfo renderColumnInfo,
                RenderMergeInfo renderMergeInfo,
                List<RenderCell> renderCells,
                HeaderData headerData) {
            this.renderStyleCache = renderStyleCache;
            this.renderColumnInfo = renderColumnInfo;
            this.renderMergeInfo = renderMergeInfo;
            this.renderCells = renderCells;
            this.headerData = headerData;
        }

        public RenderStyleCache getRenderStyleCache() {
            return renderStyleCache;
        }

        public RenderColumnInfo getRenderColumnInfo() {
            return renderColumnInfo;
        }

        public RenderMergeInfo getRenderMergeInfo() {
            return renderMergeInfo;
        }

        public List<RenderCell> getRenderCells() {
            return renderCells;
        }

        public HeaderData getHeaderData() {
            return headerData;
        }
    }

    /**
     * Marker for per-builder mutable state, such as a value a build step sets for the style hooks
     * to read.
     */
    public interface Context {
    }

    /**
     * The default font values returned by the font hooks unless a subclass overrides them.
     */
    private static final String DEFAULT_FONT_NAME = "Arial";
    private static final int DEFAULT_FONT_SIZE = 10;
    private static final String DEFAULT_FONT_COLOR = "#000000";

    protected P params;
    protected C context;

    /**
     * Copied out of params in the constructor so subclasses can use them directly.
     */
    protected RenderStyleCache renderStyleCache;
    protected RenderColumnInfo renderColumnInfo;
    protected RenderMergeInfo renderMergeInfo;
    protected List<RenderCell> renderCells;
    protected HeaderData headerData;

    protected ColumnDataBuilder(P params, C context) {
        this.params = params;
        this.context = context;
        renderStyleCache = params.getRenderStyleCache();
        renderColumnInfo = params.getRenderColumnInfo();
        renderMergeInfo = params.getRenderMergeInfo();
        renderCells = params.getRenderCells();
        headerData = params.getHeaderData();
    }

    /**
     * 生成列数据
     */
    public abstract void build(int row, Map<String, Object> data);

    /**
     * 创建列对象
     */
    protected void createCell(int row, String colModel, Object value) {

        // A colModel missing from the header gives -1, and the cell is skipped without error.
        int colIndex = headerData.getIndex(colModel);
        if (colIndex == -1) return;
        // A null value becomes "", so every created cell carries a non-null value.
        if (value == null) value = "";

        // The style is rebuilt from the hooks for each cell, so a context value set in build
        // before createCell affects that cell's style.
        RenderStyle style = getStyle();
        RenderCell cell = new RenderCell(row, colIndex, style);
        cell.setValue(value);

        renderCells.add(cell);
    }

    /**
     * 获取字体定义
     */
    protected String getFontName() {
        return DEFAULT_FONT_NAME;
    }

    protected int getFontSize() {
        return DEFAULT_FONT_SIZE;
    }

    protected String getFontColor() {
        return DEFAULT_FONT_COLOR;
    }

    protected boolean isFontBold() {
        return false;
    }

    protected boolean isFontItalic() {
        return false;
    }

    protected boolean isFontUnderline() {
        return false;
    }

    /**
     * Resolves the font through the cache from the six hooks, so a subclass changes one attribute
     * by overriding one hook.
     */
    private RenderFont getFont() {

        String name = getFontName();
        int size = getFontSize();
        String color = getFontColor();
        boolean bold = isFontBold();
        boolean italic = isFontItalic();
        boolean underline = isFontUnderline();
        return renderStyleCache.getFont(name, size, color, bold, italic, underline);
    }

    /**
     * 获取格式定义
     */
    protected RenderFormatter getFormatter(int accuracy, boolean percentage) {
        // Passes accuracy and the percentage flag to the cache. The two trailing flags are fixed
        // to true.
        return renderStyleCache.getNumberFormatter(accuracy, percentage, true, true);
    }

    protected RenderFormatter getFormatter() {
        return renderStyleCache.getStringFormatter();
    }

    /**
     * 获取边框定义
     */
    protected RenderBorder getBorder() {
        // Draws a thin line on all four sides by default.
        RenderBorder.Style left = RenderBorder.Style.THIN;
        RenderBorder.Style top = RenderBorder.Style.THIN;
        RenderBorder.Style right = RenderBorder.Style.THIN;
        RenderBorder.Style bottom = RenderBorder.Style.THIN;
        return renderStyleCache.getBorder(left, top, right, bottom);
    }

    /**
     * 获取对齐方式定义
     */
    protected RenderAlign getAlign() {
        // Centres the cell horizontally and vertically; the third argument is fixed to true.
        return renderStyleCache.getAlign(
                RenderAlign.HorizontalStyle.CENTER,
                RenderAlign.VerticalStyle.CENTER,
                true);
    }

    /**
     * 获取背景颜色定义
     */
    protected RenderBackgrand getBackgrand() {
        // Passes a null colour to the cache; subclasses override this hook to pass a row's colour.
        return renderStyleCache.getBackgrand(null);
    }

    /**
     * 获取样式定义
     */
    private RenderStyle getStyle() {
        // Builds the cell style from the no-argument string formatter together with the font,
        // border, alignment and background hooks.
        RenderFont font = getFont();
        RenderFormatter formatter = getFormatter();
        RenderBorder border = getBorder();
        RenderAlign align = getAlign();
        RenderBackgrand backgrand = getBackgrand();
        return renderStyleCache.getStyle(font, border, formatter, align, backgrand);
    }

    /**
     * 获取并转换成整型对象
     */
    protected int getInteger(Map<String, Object> data, String key) {
        // Returns -1 for a null map, a missing key, or a value that is not an Integer, so a Long 5
        // or the string "5" both give -1.
        if (data == null) return -1;
        Object value = data.get(key);
        if (value == null) return -1;
        return value instanceof Integer ? (int) value : -1;
    }

    /**
     * 获取字符串
     */
    protected String getString(Map<String, Object> data, String key) {
        // Returns "" for a null map or a missing key; any other value goes through toString.
        if (data == null) return "";
        Object value = data.get(key);
        if (value == null) return "";
        return value.toString();
    }

    /**
     * 获取负数型对象
     */
    protected Object getNegativeValue(Map<String, Object> data, String key) {
        // A null flag skips the percent handling, so a trailing "%" is left on the value.
        return getNegativeValue(data, key, null);
    }

    /**
     * 获取负数型对象
     */
    protected Object getNegativeValue(Map<String, Object> data, String key, AtomicBoolean percentage) {

        // The result is a Double or the original String. For example, "1,234.5" gives 1234.5, and
        // "12.5%" with a flag gives 0.125 and sets the flag to true. "-", "" and non-numeric text
        // come back unchanged, commas included.
        String originalValue = getString(data, key);
        String value = originalValue;
        double scale = 1d;

        // 剔除金额里的分隔符
        if (!StringUtils.isEmpty(value)) value = value.replace(",", "");

        // 百分比格式数据处理
        if (percentage != null) {

            // The flag is written on every call, so it ends up false when the value has no
            // trailing "%".
            percentage.set(value.endsWith("%"));
            if (percentage.get()) {
                value = value.substring(0, value.length() - 1);
                scale = 0.01d;
            }
        }

        // The empty check also catches a lone "%", which is "" once the sign is removed. In every
        // fallback case the original, unstripped text is returned.
        if (value.equals("-") || value.isEmpty() || !DataUtil.isNumeric(value))
            return originalValue;

        return Double.parseDouble(value) * scale;
    }
}
