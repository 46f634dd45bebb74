/*
 * Writes an analysis section into an Excel sheet from JSON, using Apache POI. Each page of the
 * first section becomes a three-row grouped header followed by one row per data entry, stacked
 * directly below the previous page. The header layout comes from the inherited aiHead array plus
 * the page's supplier list. setSubHead flattens that same layout into one sub-heading per column,
 * so the data pass can find a column's heading by index. Cell styles are inherited fields, so an
 * initStyle overload must run before either export method.
 */
package com.gardevik.etender.evaluation.service.EvalExcelTool;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.gardevik.etender.common.excel.POIUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.ss.util.RegionUtil;

public class InteligentAnalysis extends ExcelBase{

    /**
     * Only the first element of sections is read, and its "tables" string is parsed as the page
     * array. For example, a page whose header starts at row 0 and has 5 data rows fills rows 0-7,
     * and the next page starts at row 8.
     */
    public void exportInteligentAnalysis(final JSONArray sections, final Sheet sheet) {
        final JSONObject sectionData = sections.getJSONObject(0);
        final JSONArray pages = JSON.parseArray(sectionData.getString("tables"));
        int rowIndex = 0;

        for (int i = 0; i < pages.size(); ++i) {
            final JSONObject page = pages.getJSONObject(i);
            final JSONArray table = JSON.parseArray(page.getString("datas"));
            final List<String> subHead = new ArrayList<>();

            // subHead is rebuilt for every page because the supplier list, and so the column
            // count, can differ between pages.
            final int startRow = InteligentAnalysisHead(sheet, page, sheet.getWorkbook(), rowIndex, subHead);

            InteligentAnalysisBillItem(table, sheet, startRow, subHead);

            rowIndex = startRow + table.size();
        }
    }

    /**
     * filterName records the chosen name in sheetName, so passing one map for all sheets of a
     * workbook keeps their names distinct.
     */
    public void exportInteligentAnalysis(final JSONArray sections, final Workbook wb, final Map<String, Integer> sheetName) {
        final JSONObject sectionData = sections.getJSONObject(0);

        final Sheet sheet = wb.createSheet(NormalArea.filterName(sectionData.getString("name"), 0, sheetName));

        exportInteligentAnalysis(sections, sheet);
    }

    private int InteligentAnalysisHead(Sheet sheet, JSONObject page, Workbook wb, int rowIndex, List<String> subHead) {
        processCell(sheet, page, wb, rowIndex);
        setSubHead(page, subHead);
        return rowIndex + 3;//因为业务分析需要3行来表示表头，所以返回起始行加3
    }

    /**
     * Must list headings in the same left-to-right order that processCell lays out columns. A
     * plain entry adds its name. An entry with "children" adds, for every supplier, its own
     * children and then the next entry's children. Two suppliers with two children in each list
     * add eight headings.
     */
    private void setSubHead(JSONObject page, List<String> subHead){
        // The last aiHead entry is never visited directly, because a "children" entry also reads
        // the entry after it.
        for (int h = 0; h < aiHead.size() - 1; h++) {
            final JSONObject colData = aiHead.getJSONObject(h);
            final boolean isContractor = null != colData.getString("children");
            if (isContractor) {
                final JSONArray suppliers = JSON.parseArray(page.getString("suppliers"));
                for (int d = 0; d < suppliers.size(); d++) {
                    JSONArray children = JSON.parseArray(colData.getString("children"));
                    for(int index = 0; index < children.size(); index ++){
                        subHead.add(children.get(index).toString());
                    }
                    children = JSON.parseArray(aiHead.getJSONObject(h + 1).getString("children"));
                    for(int index = 0; index < children.size(); index ++){
                        subHead.add(children.get(index).toString());
                    }
                }
            } else {
                subHead.add(colData.getString("name"));
            }
        }
    }

    /**
     * Row one holds supplier titles and the plain column titles merged down all three rows. Row
     * two holds the two group names for each supplier, and row three holds the single
     * sub-headings.
     */
    private void processCell(final Sheet sheet, final JSONObject page, final Workbook wb, final int rowIndex) {
        int colIndex = 0;
        final Row row1 = sheet.createRow(rowIndex);
        final Row row2 = sheet.createRow(rowIndex + 1);
        final Row row3 = sheet.createRow(rowIndex + 2);
        //三行表头，通过合并单元格模拟分组标题
        for (int h = 0; h < aiHead.size() - 1; h++) {
            final JSONObject colData = aiHead.getJSONObject(h);
            final boolean isContractor = null != colData.getString("children");
            if (isContractor) {
                final JSONArray suppliers = JSON.parseArray(page.getString("suppliers"));
                for (int d = 0; d < suppliers.size(); d++) {
                    JSONObject ContractorInfo = suppliers.getJSONObject(d);
                    String firstRow = ContractorInfo.getString("index") + " " + ContractorInfo.getString("name");
                    JSONArray secondRow = JSON.parseArray(colData.getString("children"));
                    JSONArray threeRow = JSON.parseArray(aiHead.getJSONObject(h + 1).getString("children"));
                    
                    createCellAndMerge(wb, sheet, row1, colIndex, firstRow, rowIndex, rowIndex, colIndex, (colIndex + 3));//这里将一个承包商模块在表头第一行合并为一个格子，占4列

                    createCellAndMerge(wb, sheet, row2, colIndex, colData.getString("name"), rowIndex + 1, rowIndex + 1, colIndex, (colIndex +1));//二级标题
                    for(int index = 0; index < secondRow.size(); index ++){//第三行逐列写入子标题，不合并
                        createCellAndMerge(wb, sheet, row3, (colIndex + index), secondRow.get(index).toString(), null, 0, 0, 0);
                    }

                    // The second group starts right after the first group's sub-headings, so it
                    // begins two columns later when the first list has two children.
                    int comparePteCol = colIndex + secondRow.size();
                    createCellAndMerge(wb, sheet, row2, comparePteCol, aiHead.getJSONObject(h + 1).getString("name"), rowIndex + 1, rowIndex + 1, comparePteCol,(comparePteCol + 1));//二级标题
                    for(int index = 0; index < threeRow.size(); index ++){
                        createCellAndMerge(wb, sheet, row3, (comparePteCol + index), threeRow.get(index).toString(), null, 0, 0, 0);
                    }

                    // The step is a fixed four columns per supplier, matching the first-row merge.
                    // The header, subHead and data line up only when the two children lists
                    // together hold four entries.
                    colIndex += 4;
                }
            } else {
                createCellAndMerge(wb, sheet, row1, colIndex, colData.getString("name"), rowIndex, rowIndex + 2, colIndex, colIndex);// 纵向合并三行表头
                colIndex += 1;
            }
        }
    }

    /**
     * Column j is read from the string key j of each row object. The "-1" key holds the row's bill
     * type and is skipped by stopping at data.size() - 1. The final table row is the ranking row.
     */
    private void InteligentAnalysisBillItem(final JSONArray table, final Sheet sheet, final int startRow, final List<String> subHead){
        Row row = null;
        String billType = "7";
        for (int i = 0; i < table.size(); i++) {
            row = sheet.createRow(i + startRow);
            final JSONObject data = table.getJSONObject(i);
            billType = i == table.size()? "0": billType;
            for (int j = 0; j < data.size() - 1; j++) {
                final Cell cl = POIUtil.createCell(row, j, "", "#ffffff");
                // subHead.get(j) gives column j its heading, so subHead needs an entry for every
                // data column.
                setContentStyleForAI(cl, data.getInteger("-1"), j, (i == table.size() - 1), data.getString(j + ""), subHead);
                setContentForAI(data, table, startRow, cl, i, j, subHead);
                setContentWidthForAI(cl, billType, subHead.get(j));
            }
        }
    }

    /**
     * Column 1 gets the left-aligned description styles, and all other columns get centered
     * styles.
     */
    private void setContentStyleForAI(Cell cl, int billType, int j, boolean lastBill, String value, List<String> subHead){
        if(j == 1){//描述column
            setContentStyleForAIDesCol(cl, billType, lastBill);
        } else {
            setContentStyleForAIOthersCol(cl, billType, j, lastBill, value, subHead);
        }
    }

    private void setContentWidthForAI(Cell cl, String billType, String colName){
        POIUtil.setColumnWidthForSubmission(cl, billType, colName);
    }

    /**
     * Numbers are written only outside the ranking row and after the first three columns;
     * everything else, including null, is written as text.
     */
    private void setContentForAI(final JSONObject data, final JSONArray table, int colSize, final Cell cl, int i, int j, List<String> subHead) {
        String rateV = data.getString(j + "");
        final boolean nonLastRow = i < table.size() - 1;
        final boolean nonBefThreeCol = j>2;
        // The pattern must match the whole value, so "-12.5" and "0.25" become numbers, while
        // "1,234.50" fails and falls to the next branch.
        if (nonLastRow && nonBefThreeCol && null != rateV && rateV.matches("((-)?[0-9]\\d*\\.?\\d*)|(0\\.\\d*[0-9])")) {
            cl.setCellValue(Double.parseDouble(rateV));
        } else if(nonLastRow && nonBefThreeCol && (subHead.get(j).contains("Amount") || subHead.get(j).contains("%") || subHead.get(j).contains("Difference")) &&
                null != rateV && !rateV.equals("") && !rateV.equals("-")){
            // In amount, percentage and difference columns, thousands separators are removed, so
            // "1,234.50" is written as 1234.5. The values "" and "-" stay text.
            rateV = rateV.replaceAll(",", "");
            cl.setCellValue(Double.parseDouble(rateV));
        } else{
            cl.setCellValue(rateV);
        }
    }

    /**
     * A null rowStart gives a single unmerged cell. Otherwise the range rowStart..rowEnd by
     * colStart..colEnd is merged, and RegionUtil draws a one-unit bottom and right border across
     * the whole range.
     */
    private void createCellAndMerge(final Workbook wb, final Sheet sheet, final Row row, final int colIndex, final String content, Integer rowStart, int rowEnd, int colStart, int colEnd){
        final Cell threadCell = POIUtil.createCell(row, colIndex, content, "#ceffff");
        // theadStyle is one object shared by every header cell, so this colour applies to all of
        // them.
        POIUtil.setForegroundColor(theadStyle, "#ceffff");
        threadCell.setCellStyle(theadStyle);
        if(null == rowStart){//不需要合并的格子
            return;
        }
        final CellRangeAddress cra = new CellRangeAddress(rowStart, rowEnd, colStart, colEnd);
        sheet.addMergedRegion(cra);
        RegionUtil.setBorderBottom(1, cra, sheet);
        RegionUtil.setBorderRight(1, cra, sheet);
    }
    /**
     * 设置描述列的单元格格式
     */
    private void setContentStyleForAIDesCol(Cell cl, int billType, boolean lastBill){
        if(lastBill){
            cl.setCellStyle(leftAIRankStyle);
        } else if(0 == billType){
            cl.setCellStyle(leftAIBillStyle);
        } else {
            cl.setCellStyle(leftBillItemSubMissionStyle);
        }
    }

    /**
     * 设置描述列之外的其他的单元格格式
     */
    private void setContentStyleForAIOthersCol(Cell cl, int billType, int j, boolean lastBill, String value, List<String> subHead){
        if(lastBill){
            if(value != null && value.equals("Highest")){
                cl.setCellStyle(centerAIRankHighestStyle);
            } else if(value != null && value.equals("Lowest")){
                cl.setCellStyle(centerAIRankLowestStyle);
            } else {
                cl.setCellStyle(centerAIRankStyle);
            }
        }else if(0 == billType){
            // In both bill rows (type 0) and other rows, a heading containing "%" selects the
            // percentage variant.
            if(subHead.get(j).contains("%")){
                cl.setCellStyle(centerAIBillPercentStyle);
            }else {
                cl.setCellStyle(centerAIBillStyle);
            }
        } else if(subHead.get(j).contains("%")){
            cl.setCellStyle(centerAIElementPercentStyle);
        }else {
            cl.setCellStyle(centerAIElementStyle);
        }
    }

    /**
     * Builds every style from this workbook; a POI style belongs to one workbook, so pass the
     * workbook holding the sheet.
     */
    public void initStyle(final Workbook workbook){
        theadStyle = POIUtil.quotedTheadStyle(workbook);

        centerAIRankStyle = POIUtil.centerAIRankStyle(workbook);
        centerAIElementStyle = POIUtil.centerAIElementStyle(workbook);
        centerAIElementPercentStyle = POIUtil.quotedCenterPercentStyle(workbook);
        centerAIBillStyle = POIUtil.centerAIBillStyle(workbook);
        centerAIBillPercentStyle = POIUtil.centerAIBillPercentStyle(workbook);
        centerAIRankLowestStyle = POIUtil.centerAIRankLowestStyle(workbook);
        centerAIRankHighestStyle = POIUtil.centerAIRankHighestStyle(workbook);
        leftBillItemSubMissionStyle = POIUtil.quotedBIllitemStyle(workbook);
        leftAIBillStyle = POIUtil.leftAIBillStyle(workbook);
        leftAIRankStyle = POIUtil.leftAIRankStyle(workbook);

        maxStyle = POIUtil.highestStyle(workbook);
        minStyle = POIUtil.minimumStyle(workbook);
    }

    /**
     * Shares the style objects already built by another ExcelBase instead of creating new ones.
     */
    public void initStyle(final ExcelBase eb){
         theadStyle = eb.theadStyle;

        centerAIRankStyle = eb.centerAIRankStyle;
        centerAIElementStyle = eb.centerAIElementStyle;
        centerAIElementPercentStyle = eb.centerAIElementPercentStyle;
        centerAIBillStyle = eb.centerAIBillStyle;
        centerAIBillPercentStyle = eb.centerAIBillPercentStyle;
        centerAIRankLowestStyle = eb.centerAIRankLowestStyle;
        centerAIRankHighestStyle = eb.centerAIRankHighestStyle;
        leftBillItemSubMissionStyle = eb.leftBillItemSubMissionStyle;
        leftAIBillStyle = eb.leftAIBillStyle;
        leftAIRankStyle = eb.leftAIRankStyle;

        maxStyle = eb.maxStyle;
        minStyle = eb.minStyle;
    }
}
