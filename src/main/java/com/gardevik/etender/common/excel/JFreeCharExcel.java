/*
 * Draws three kinds of chart from an evaluation's summary JSON with JFreeChart and writes each as
 * a PNG through the storage service into the Temp folder. The bar chart reads only each bidder's
 * sumData. The line and pie charts first run the rows through SummaryTable, which filters them and
 * finds one amount column per bidder. Bidders are then paired with those columns by position, so
 * the order of the discount list must match the column order.
 */
package com.gardevik.etender.common.excel;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.gardevik.etender.common.cons.TBQReportItemType;
import com.gardevik.etender.common.storage.StorageService;
import com.google.common.collect.Lists;

import java.io.File;
import java.io.IOException;
import java.util.List;

import org.jfree.chart.ChartFactory;
import org.jfree.chart.ChartUtils;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.plot.CategoryPlot;
import org.jfree.chart.renderer.category.LineAndShapeRenderer;
import org.jfree.data.category.DefaultCategoryDataset;
import org.jfree.data.general.DefaultPieDataset;
import org.springframework.stereotype.Component;

/**
 * 评标总汇总页的统计图(JFreeChart), 生成 PNG 到存储目录 /Temp, 供导出 Excel 时插入图片
 * discount: 投标人列表 [{index, name, percent, sumData}]
 * datas:    总汇总页的行, 键为列序号("0","1",...), 与 columns 的位置一一对应
 * columns:  总汇总页的列 [{name: colModel, value: 标题}], 投标人金额列的 colModel 为 "投标人.xxxamount"
 */
@Component
public class JFreeCharExcel {

    /**
     * This folder name is passed to storageService.createFile for every chart file.
     */
    public static final String TEMP_DIR = "/Temp";

    /**
     * All sizes are pixel dimensions handed to ChartUtils.saveChartAsPNG.
     */
    private static final int BAR_WIDTH = 800;
    private static final int BAR_HEIGHT = 400;
    private static final int LINE_WIDTH = 800;
    private static final int LINE_HEIGHT = 460;
    private static final int PIE_WIDTH = 400;
    private static final int PIE_HEIGHT = 300;

    private final StorageService storageService;

    public JFreeCharExcel(StorageService storageService) {
        this.storageService = storageService;
    }

    /**
     * 柱状图: 各投标人的折扣金额, 文件 name.png
     */
    public void makeBarChart(JSONArray discountArray, JSONArray datasArray, String name) throws IOException {
        DefaultCategoryDataset dataset = new DefaultCategoryDataset();
        for (int i = 0; i < discountArray.size(); i++) {
            JSONObject discount = discountArray.getJSONObject(i);
            // A missing or non-numeric sumData is drawn as a zero bar. "1,234.5" is drawn as
            // 1234.5.
            Double value = toNumber(discount.get("sumData"));
            // All bars form one series keyed by index. Two bidders with the same index share one
            // bar, and the later value replaces the earlier.
            dataset.addValue(value == null ? 0d : value, "Discount", discount.getString("index"));
        }
        JFreeChart chart = ChartFactory.createBarChart("Discount", "Contractor", "Amount", dataset);
        save(chart, name + ".png", BAR_WIDTH, BAR_HEIGHT);
    }

    /**
     * 折线图: 横轴为总汇总的各行(分部), 每个投标人一条线, 文件 name.png
     */
    public void makeLineAndShapeChart(JSONArray discountArray, JSONArray datasArray, JSONArray columns, String name)
            throws IOException {
        SummaryTable table = new SummaryTable(columns, datasArray);
        DefaultCategoryDataset dataset = new DefaultCategoryDataset();
        // The smaller count bounds both lists. With 3 bidders and 2 amount columns, only the first
        // two bidders get lines.
        int count = Math.min(discountArray.size(), table.amountCols.size());
        for (int row = 0; row < table.rows.size(); row++) {
            JSONObject data = table.rows.get(row);
            String label = table.label(data, row);
            for (int u = 0; u < count; u++) {
                // Non-numeric cells are added as null, not as 0.
                dataset.addValue(toNumber(data.get(table.amountCols.get(u))),
                        discountArray.getJSONObject(u).getString("index"), label);
            }
        }
        JFreeChart chart = ChartFactory.createLineChart("Final Collection Summary", "", "Amount", dataset);
        CategoryPlot plot = chart.getCategoryPlot();
        // The cast holds because createLineChart installs a LineAndShapeRenderer. Showing shapes
        // marks each data point.
        LineAndShapeRenderer renderer = (LineAndShapeRenderer) plot.getRenderer();
        renderer.setDefaultShapesVisible(true);
        save(chart, name + ".png", LINE_WIDTH, LINE_HEIGHT);
    }

    /**
     * 饼图: 每个投标人一张, 各分部金额占比, 文件 discount.index + name + ".png"
     */
    public void makePieChart(JSONArray discountArray, JSONArray datasArray, JSONArray columns, String name)
            throws IOException {
        SummaryTable table = new SummaryTable(columns, datasArray);
        for (int u = 0; u < discountArray.size(); u++) {
            JSONObject discount = discountArray.getJSONObject(u);
            DefaultPieDataset<String> dataset = new DefaultPieDataset<>();
            // A bidder without a matching amount column still gets a chart, with an empty dataset.
            if (u < table.amountCols.size()) {
                for (int row = 0; row < table.rows.size(); row++) {
                    JSONObject data = table.rows.get(row);
                    Double value = toNumber(data.get(table.amountCols.get(u)));
                    // Zero, negative and unreadable amounts are left out, so only positive shares
                    // appear as slices.
                    if (value != null && value > 0) {
                        dataset.setValue(table.label(data, row), value);
                    }
                }
            }
            // Index "A" with name "Alpha" gives the title "A Alpha"; with no name the title is
            // just "A".
            String title = discount.getString("index")
                    + (discount.getString("name") == null ? "" : " " + discount.getString("name"));
            JFreeChart chart = ChartFactory.createPieChart(title, dataset);
            // Index "A" with name "pie" gives the file "Apie.png", so each bidder gets its own
            // file.
            save(chart, discount.getString("index") + name + ".png", PIE_WIDTH, PIE_HEIGHT);
        }
    }

    private void save(JFreeChart chart, String fileName, int width, int height) throws IOException {
        File file = storageService.createFile(fileName, TEMP_DIR);
        ChartUtils.saveChartAsPNG(file, chart, width, height);
    }

    /**
     * 数值; 去掉千分位, 不是数字时为 null
     */
    static Double toNumber(Object value) {
        // Numbers pass straight through without text parsing.
        if (value instanceof Number) {
            return ((Number) value).doubleValue();
        }
        if (value == null) {
            return null;
        }
        // Thousands separators and surrounding spaces are removed: " 12,345.60 " becomes 12345.6,
        // and "abc" ends as null.
        String text = value.toString().replace(",", "").trim();
        if (text.isEmpty()) {
            return null;
        }
        try {
            return Double.valueOf(text);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * 总汇总表: 按 columns 找出描述列、类型列和各投标人的金额列(按出现顺序, 与 discount 顺序一致),
     * 保留有描述且不是合计行的数据行
     */
    private static class SummaryTable {
        /**
         * Holds column positions as text ("0", "1", ...) because data rows are keyed that way.
         */
        private final List<String> amountCols = Lists.newArrayList();
        private final List<JSONObject> rows = Lists.newArrayList();
        /**
         * Holds the first column whose colModel contains "description" in any letter case.
         */
        private String descCol = null;

        private SummaryTable(JSONArray columns, JSONArray datasArray) {
            String typeCol = null;
            List<String> users = Lists.newArrayList();
            for (int i = 0; i < columns.size(); i++) {
                String colModel = columns.getJSONObject(i).getString("name");
                if (colModel == null) {
                    continue;
                }
                String lower = colModel.toLowerCase();
                int dot = colModel.lastIndexOf('.');
                // Only an exact "type" is the type column. It is tested first, so it is never
                // taken as a description or amount column.
                if ("type".equals(colModel)) {
                    typeCol = String.valueOf(i);
                } else if (descCol == null && lower.contains("description")) {
                    descCol = String.valueOf(i);
                } else if (dot > 0 && lower.substring(dot + 1).contains("amount")) {
                    String user = colModel.substring(0, dot);
                    // Each bidder prefix keeps only its first amount column, giving at most one
                    // column per bidder.
                    if (!users.contains(user)) {
                        users.add(user);
                        amountCols.add(String.valueOf(i));
                    }
                }
            }
            for (int r = 0; r < datasArray.size(); r++) {
                JSONObject data = datasArray.getJSONObject(r);
                Integer type = typeCol == null ? null : data.getInteger(typeCol);
                // Total rows are dropped so the charts do not count the same amounts twice. Rows
                // without a type value are kept.
                if (type != null && TBQReportItemType.isTotalUnit(type)) {
                    continue;
                }
                // Only a description of spaces drops the row. A row with no description value at
                // all is kept.
                if (descCol != null && data.getString(descCol) != null && data.getString(descCol).trim().isEmpty()) {
                    continue;
                }
                rows.add(data);
            }
        }

        /**
         * Row 0 with description " Earthworks " gives "1 Earthworks"; with no description it gives
         * "1". row counts only the rows kept after filtering.
         */
        private String label(JSONObject data, int row) {
            String desc = descCol == null ? null : data.getString(descCol);
            // 分类轴的键要唯一, 描述重复时用行号区分
            return (row + 1) + (desc == null ? "" : " " + desc.trim());
        }
    }
}
