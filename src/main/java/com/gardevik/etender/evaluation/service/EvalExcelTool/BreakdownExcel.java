/*
 * Writes an evaluation comparison sheet from JSON page data. The description column spans a set
 * number of sheet columns, and rows of bill type "16" expand into one sheet row per breakdown
 * item. evalExportBreakSheet walks the pages in order. For each page, evalHeadHasBreak reserves
 * mark rows, then writes the supplier banner rows and the column headers and records column names
 * in subHead. evalBillItemHasBreak then writes the data rows, using subHead to find each column's
 * role. Styles are read from inherited ExcelBase fields, so initStyle must run before exporting.
 */
package com.gardevik.etender.evaluation.service.EvalExcelTool;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.gardevik.etender.common.excel.POIUtil;
import com.gardevik.etender.common.util.DataUtil;
import com.gardevik.etender.evaluation.domain.BillMark;
import com.gardevik.etender.dto.Itembreakdown;
import com.gardevik.etender.evaluation.mark.BillMarkService;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.ss.util.RegionUtil;

/**
 * Description: breakdown 导出工具类
 */
public class BreakdownExcel extends ExcelBase {
    /**
     * Gets the first look at every data row; when its method returns true the row is treated as
     * handled and the normal cell writing is skipped.
     */
    private TownHouse townHouse;
    /**
     * Supplies the BillMark whose markConditions count decides how many blank rows open each page.
     */
    private BillMarkService billMarkService;

    /**
     * Only stores the collaborators; no styles are set here, so initStyle still has to be called.
     */
    public BreakdownExcel(TownHouse townHouse, BillMarkService billMarkService) {
        this.billMarkService = billMarkService;
        this.townHouse = townHouse;
    }


    /**
     * 向表格中插入数据 eval
     *
     * @param i sheet num
     * @param titleJSON 供应商数据
     * @param sheet sheet
     * @param tagRateBackColor 高低颜色
     */
    public void evalExportBreakSheet(int i, JSONObject titleJSON, Sheet sheet, Map<String, CellStyle> tagRateBackColor, int projectId, int mutiRoundsId) {
        // Marks the sheet unfinished before any work, so a failure caught below leaves the flag
        // false.
        sheetFinish.put(i, false);
        Integer sheetIndex = i;
        try {
            // Each element of "tables" is one page, read below for its datas, columns, colModels,
            // rowNumber and discount entries.
            JSONArray pages = JSON.parseArray(titleJSON.getString("tables"));
            String isExtendMore = titleJSON.getString("isExtendMore");
            int rowIndex = 0; // 当前sheet开始行
            // The number of sheet columns the description column spans; if it is absent, unboxing
            // it into the int parameters throws and the sheet stays marked unfinished.
            Integer breakdown = titleJSON.getInteger("breakdownWidth");
            for (int pageIndex = 0; pageIndex < pages.size(); pageIndex++) {
                JSONObject page = pages.getJSONObject(pageIndex);
                JSONArray table = JSON.parseArray(page.getString("datas"));
                JSONArray colNames = JSON.parseArray(page.getString("columns"));
                // Filled fresh per page by the header step with column names in column order; the
                // data step then looks up column j by that same position.
                List<String> subHead = new ArrayList<>();
                // 处理头部
                int colSize = evalHeadHasBreak(sheet, page, rowIndex, subHead, pageIndex, isExtendMore, breakdown, projectId, mutiRoundsId);
                //填充数据
                int dataRowSize = evalBillItemHasBreak(table, sheet, colSize, titleJSON.getString("type"), colNames, subHead, breakdown, tagRateBackColor);
                // colSize already counts from the page's start row, so adding the data rows gives
                // the next page's absolute start. Example: 2 mark rows, 3 banner rows and 2 header
                // rows on page 0 give colSize 7; 4 plain data rows move rowIndex to 11.
                rowIndex = colSize + dataRowSize;
            }
            // Reached only when every page was written without an exception.
            sheetFinish.put(sheetIndex, true);
        } catch (Exception e) {
            // The exception is printed and not rethrown, so callers learn of a failure only
            // through sheetFinish.
            e.printStackTrace();
        }

    }

    // 处理头部
    private int evalHeadHasBreak(Sheet sheet, JSONObject page, int rowIndex, List<String> subHead, int pageIndex, String isExtendMore, int breakdown, int projectId, int mutiRoundsId) {
        // Looked up for every page because each page reserves its own mark rows.
        BillMark billMark = billMarkService.findOne(projectId, mutiRoundsId);
        // Creates markConditions.size() empty rows from rowIndex; with zero conditions no rows are
        // added and startRow equals rowIndex.
        int markLength = createBlankRow(sheet, rowIndex, billMark); //创建 mark 空行, 返回 mark 的行数
        int startRow = markLength + rowIndex;

        // The first page always gets headers; later pages get them only when isExtendMore is the
        // string "true".
        boolean isHead = pageIndex == 0 || "true".equals(isExtendMore);

        // Pages without headers still need subHead, so names are taken from colModels; rowIndex is
        // returned unchanged, so data rows begin at the page's start row.
        if (!isHead) {
            int rowStart = 0;
            // 获取头部的字段顺序
            JSONArray colModels = JSON.parseArray(page.getString("colModels"));
            for (int h = 0; h < colModels.size(); h++) {
                JSONObject colData = colModels.getJSONObject(h);
                subHead.add(colData.getString("name"));
            }
            return rowStart + rowIndex;
        }

        //向 mark 单元格中添加 eval 公式
        setEvalMark(sheet, breakdown - 1, billMark);

        int rowStart = 0;
        JSONArray colNames = JSON.parseArray(page.getString("columns"));
        // Returns startRow plus three on page 0 (after the banner rows) and 0 otherwise, so on
        // later header pages the header begins at rowIndex.
        rowStart = dealUserInfoHeader(sheet, breakdown, page, rowIndex, startRow, pageIndex, rowStart, colNames);
        int headStart = rowStart + rowIndex;
        // rowNumber arrives as a string; a non-numeric value throws NumberFormatException, which
        // is caught in evalExportBreakSheet.
        int rowNumber = Integer.parseInt(page.getString("rowNumber"));
        // headEnd is inclusive: with headStart 5 and rowNumber 2 the header occupies rows 5 and 6.
        int headEnd = headStart + rowNumber - 1;
        rowStart += rowNumber;
        // The header rows must exist first, because the header writers fetch them with
        // getRow(headStart) and getRow(headEnd).
        for (int i = 0; i < rowNumber; i++) {
            sheet.createRow(headStart + i);
        }
        ExcelHeaderEntity excelHelp = new ExcelHeaderEntity();
        excelHelp.sheet = sheet;
        excelHelp.subHead = subHead;
        excelHelp.page = page;
        // 填充表头以及样式
        setHeaderDescriptionAndStyle(excelHelp, breakdown, subHead, colNames, headStart, headEnd);
        // The returned value is the absolute index of the first data row of this page.
        return rowStart + rowIndex;
    }


    // 创建 mark 空行
    private int createBlankRow(Sheet sheet, int rowIndex, BillMark billMark) {
        int markConditionsLength = billMark.markConditions.size();
        for (int markRow = 0; markRow < markConditionsLength; markRow++) {
            sheet.createRow(markRow + rowIndex);
        }
        return markConditionsLength;
    }

    // 处理user信息得到表格的头部
    private int dealUserInfoHeader(Sheet sheet, int breakdown, JSONObject page, int rowIndex, int startRow, int pageIndex, int rowStart, JSONArray colNames) {
        // Banner rows are written only on page 0; other pages return the rowStart passed in.
        if (pageIndex == 0) {
            // startRow already includes rowIndex. Because this branch runs only for page 0, where
            // rowIndex is 0, adding rowIndex again still puts the rows at startRow, startRow+1 and
            // startRow+2.
            rowStart = startRow;
            Row row = sheet.createRow(rowStart++ + rowIndex);
            Row row2 = sheet.createRow(rowStart++ + rowIndex);
            Row row3 = sheet.createRow(rowStart++ + rowIndex);
            // Passes breakdown minus one, so inside supplierInfoHasBreak that parameter is the
            // count of extra columns the description adds, and startRow arrives as its markLength
            // parameter.
            supplierInfoHasBreak(sheet, row, row2, row3, colNames, rowIndex, page, breakdown - 1, startRow);
        }
        return rowStart;
    }

    // 设置头部描述以及样式
    private void setHeaderDescriptionAndStyle(ExcelHeaderEntity excelHelp, int breakdown, List<String> subHead,
                                              JSONArray colNames, int headStart, int headEnd) {
        // c is the sheet column and h the JSON column; they differ after description, which takes
        // breakdown sheet columns.
        int c = 0;
        // 设置表头各列
        for (int h = 0; h < colNames.size() - 1; h++) {
            JSONObject colData = colNames.getJSONObject(h); //每一列数据
            String colValue = colData.getString("value");
            JSONObject children = (JSONObject) colData.get("children");
            Cell threadCell = POIUtil.createCell(excelHelp.sheet.getRow(headStart), c, colValue, "#ceffff");
            POIUtil.setForegroundColor(theadStyle, "#ceffff");
            threadCell.setCellStyle(theadStyle);
            // Appended in JSON column order, so subHead index j in the data rows matches h here.
            subHead.add(colData.getString("name"));
            // Description covers columns c to c+breakdown-1 merged across all header rows.
            // Example: breakdown 5 at c 2 covers columns 2 to 6, and the next column lands at 7.
            if (colData.getString("name").equals("description")) {
                mergeBreakdownCol(excelHelp.sheet.getRow(headStart), excelHelp.sheet.getRow(headEnd), threadCell, breakdown, colData, headStart, headEnd, c, c + (breakdown - 1));
                c += breakdown;
                continue;
            }
            // Every other column takes exactly one sheet column.
            loopChildrenGenHeaderCell(excelHelp, colValue, children, headStart, headEnd, c);
            c++;
        }
        // Runs after every header cell exists, so merging sees the whole header.
        mergeColumns(excelHelp, headStart, breakdown);
    }

    /**
     * Column names with a dot prefix and no space mark groups; when a new prefix appears, the
     * group just ended, from startIndex up to column h-1, gets its three-row banner. The first
     * group start merges the leading columns as one block. Prefix "pte" gets the PTE banner and
     * any other prefix gets a numbered supplier banner. Column h lands at sheet column
     * h+breakdown; for example, with breakdownWidth 5 a column at h 3 sits at sheet column 7.
     */
    private void supplierInfoHasBreak(Sheet sheet, Row row, Row row2, Row row3, JSONArray colNames, int rowIndex, JSONObject page, int breakdown, int markLength) {
        String supIndex = ""; //供应商序号
        int startIndex = 0;
        int supColorIndex = 0;
        int supplierIndex = 0;
        for (int h = 0; h < colNames.size() - 1; h++) {
            JSONObject colData = colNames.getJSONObject(h);
            String colName = colData.getString("name");
            if (colName.indexOf(".") > 0 && !colName.split("\\.")[0].equals(supIndex) && colName.indexOf(" ") < 0) {
                //供应商列(例如：s1.totalPrice)
                supColorIndex += 1;
                //供应商开始
                if (supIndex.equals("")) {
                    //Bidders
                    sheet.addMergedRegion(new CellRangeAddress(markLength + rowIndex, markLength + rowIndex + 2, 0, h - 1 + breakdown));
                }
                //PTE列
                else if (supIndex.equals("pte")) {
                    // The PTE banner spans the three banner rows over the group's columns and gets
                    // borders on its bottom and right edges.
                    Cell threadCell = POIUtil.createCell(row, startIndex, "Pre-Tender Estimate (PTE)", "#e9e9e9");
                    threadCell.setCellStyle(supplierBackGroudStylePte);
                    CellRangeAddress cra = new CellRangeAddress(markLength + rowIndex, markLength + rowIndex + 2, startIndex, h - 1 + breakdown);
                    sheet.addMergedRegion(cra);
                    RegionUtil.setBorderBottom(1, cra, sheet);
                    RegionUtil.setBorderRight(1, cra, sheet);
                }
                //供应商
                else {
                    supplierIndex += 1;
                    // supplierIndex counts suppliers only, but supColorIndex also counts the PTE
                    // and leading groups, so the colour alternation includes them.
                    submissionEvalSupplier(sheet, row, getSupplierShowIndex(page, supplierIndex), page.getString("discount"), rowIndex, startIndex, markLength, h - 1 + breakdown, getSupplierBackGroundColor(supColorIndex));
                }
                // Remembers the prefix so later columns of the same group do not start a new one,
                // and shifts the next group's start by the description's extra columns.
                supIndex = colName.split("\\.")[0];
                startIndex = h + breakdown;
            }
            //最后一个供应商
            if (h == colNames.size() - 2) {
                // When h is the second-to-last index, no further prefix change can close the open
                // group, so it is closed here; the discount array's size decides whether it is a
                // supplier or the PTE.
                JSONArray discountArray = JSON.parseArray(page.getString("discount"));
                // More than one discount entry treats the final group as a supplier; otherwise it
                // is drawn as the PTE.
                if (discountArray.size() > 1) {
                    supColorIndex += 1;
                    supplierIndex += 1;
                    submissionEvalSupplier(sheet, row, getSupplierShowIndex(page, supplierIndex), page.getString("discount"), rowIndex, startIndex, markLength, h + breakdown, getSupplierBackGroundColor(supColorIndex));
                } else {
                    Cell threadCell = POIUtil.createCell(row, startIndex, "Pre-Tender Estimate (PTE)", "#e9e9e9");
                    threadCell.setCellStyle(supplierBackGroudStylePte);
                    CellRangeAddress cra = new CellRangeAddress(markLength + rowIndex, markLength + rowIndex + 2, startIndex, h + breakdown);
                    sheet.addMergedRegion(cra);
                    RegionUtil.setBorderBottom(1, cra, sheet);
                    RegionUtil.setBorderRight(1, cra, sheet);
                }
            }
        }
    }

    /**
     * Writes the header text into every spanned column of both the top and bottom header rows
     * before merging, so each cell under the merged region carries theadStyle; rows between them
     * are left unfilled.
     */
    private void mergeBreakdownCol(Row row, Row subRow, Cell threadCell, int breakdown, JSONObject colData, int startRow, int endRow, int startCol, int endCol) {
        for (int colI = 0; colI < breakdown; colI++) {
            threadCell = POIUtil.createCell(row, startCol + colI, colData.getString("value"), "#ceffff");
            threadCell.setCellStyle(theadStyle);
            if (null != subRow) {
                threadCell = POIUtil.createCell(subRow, startCol + colI, colData.getString("value"), "#ceffff");
                threadCell.setCellStyle(theadStyle);
            }
        }
        row.getSheet().addMergedRegion(new CellRangeAddress(startRow, endRow, startCol, endCol));
    }


    /**
     * breakRow counts extra sheet rows added by earlier type "16" rows, so each JSON row lands at
     * i + colSize + breakRow. The result starts at the JSON row count and grows by items minus one
     * for each such row.
     */
    private int evalBillItemHasBreak(JSONArray table, Sheet sheet, int colSize, String type, JSONArray colNames, List<String> subHead, int breakdown, Map<String, CellStyle> tagRateBackColor) {
        Row row = null;
        JSONObject data = null;
        int breakRow = 0; //自动增长行
        int result = table.size();//初始化行数
        for (int i = 0; i < table.size(); i++) {
            row = sheet.createRow(i + colSize + breakRow);
            data = table.getJSONObject(i);
            // The last six entries of each row object are not display columns; the entry keyed by
            // showDataSize holds the bill type.
            int showDataSize = data.size() - 6;
            //c 标记处理的列
            int c = 0;
            // A row claimed here still counts one row in the result but gets none of the writing
            // below.
            if (townHouse.townhouseSubmissionEvalHasBreak(data, showDataSize, row, table.size(), i, subHead, breakdown)) {
                continue;
            }
            String billType = data.getString(showDataSize + "");
            //记录 description 所在列
            int breakIndex = showDataSize;
            // 初始化 breakdownRowSize 的值为0
            int breakdownRowSize = 0;
            for (int j = 0; j < showDataSize; j++) {
                String cellValue = data.getString(j + "");
                boolean isDes = subHead.get(j).equals("description");
                // 记录 description 列
                if (isDes) {
                    breakIndex = j;
                }
                // Columns after the description are written at c+breakdown-1, because c advanced
                // by only one for the description. Example: breakdown 5 with description at c 2
                // makes c 3, so the next column is written at 7, matching the header.
                boolean greatBeakIndex = j > breakIndex;
                // 创建单元格
                Cell cl = evalCreateCellHasBreak(isDes, row, c, billType, cellValue, breakdown, i + colSize + breakRow, showDataSize, greatBeakIndex, breakdownRowSize, subHead.get(j));
                // 小节行单独处理
                if ("16".equals(billType)) {
                    // The description holds a JSON array; n items add n-1 rows to breakRow and
                    // result. For later columns of this row, rowSize is then the block's last row,
                    // so rowSize - n + 1 is its first: block start 10 with 4 items gives rowSize
                    // 13 and 13 - 4 + 1 = 10.
                    if (subHead.get(j).contains("description")) {
                        List<Itembreakdown> itembreakdown = JSON.parseArray(cellValue, Itembreakdown.class);
                        breakRow += itembreakdown.size() - 1;
                        result += itembreakdown.size() - 1;
                        breakdownRowSize = itembreakdown.size();
                    }
                    // Type "16" rows skip all value parsing and styling below; their cells are
                    // finished in evalCreateCellHasBreak.
                    c++;
                }
                //描述
                else if (subHead.get(j).contains("description")) {
                    // 根据description的长度设置单元格大小
                    NormalArea.setRowHeight(row, cellValue, data.getString(showDataSize + ""));
                    // Description cells are already styled when created; only the row height is
                    // adjusted from the text.
                    c++;
                } else {
                    // 描述 及备注单元格左对齐，底对齐
                    if (subHead.get(j).equals("description") || subHead.get(j).indexOf("remark") > 0) {
                        // indexOf > 0 matches "remark" only when it does not start the name.
                        submissionLeftColumnStyle(cl, leftHeadingSubMissionStyle, leftBillItemSubMissionStyle, data.getString(showDataSize + ""));
                    } else {
                        // Guards the colNames lookup, since subHead can hold more names than
                        // colNames when it came from colModels.
                        if (j < colNames.size()) {
                            submissionCenterColumnStyle(cl, centerBillItemSubMissionStyle, centerHeadingSubMissionStyle, data.getString(showDataSize + ""));
                            // The lower-cased name chooses the style: "qty", then "rate", then
                            // "%", with every other name styled as an amount.
                            String name = colNames.getJSONObject(j).get("name").toString().toLowerCase();
                            if (isNumberCol(name) && !"16".equals(data.getString(showDataSize + ""))) {
                                //供应商列或PTE, 设置数值
                                String rateV = data.getString(j + "");
                                // Accepts plain signed decimals such as "-12.5"; "1,234.5" fails
                                // here and is stripped of commas below to become 1234.5.
                                if (rateV.matches("((-)?[0-9]\\d*\\.?\\d*)|(0\\.\\d*[0-9])")) {
                                    cl.setCellValue(Double.parseDouble(rateV));
                                    //供应商或PTE列 设置Style
                                    if (name.contains("qty")) {
                                        cl.setCellStyle(qtyEvalStyle);
                                    } else if (name.contains("rate")) {
                                        accuracyStyle(cl, rateEvalStyle, rateEvalStyleColl, data.getString(showDataSize + ""), name);
                                    } else if (name.contains("%")) {
                                        cl.setCellStyle(percentEvalStyle);
                                    } else {
                                        cl.setCellStyle(amountEvalStyle);
                                    }
                                } else if (rateV.equals("") || rateV.equals("-")) {
                                    //不设置数值
                                } else {
                                    rateV = rateV.replaceAll(",", "");
                                    // Text that stays non-numeric after stripping is written as a
                                    // string but still gets the column's numeric style.
                                    if (DataUtil.isNumeric(rateV)) {
                                        cl.setCellValue(Double.parseDouble(rateV));
                                    } else {
                                        cl.setCellValue(rateV);
                                    }
                                    //供应商或PTE列 设置Style
                                    if (name.contains("qty")) {
                                        cl.setCellStyle(qtyEvalStyle);
                                    } else if (name.contains("rate")) {
                                        accuracyStyle(cl, rateEvalStyle, rateEvalStyleColl, data.getString(showDataSize + ""), name);
                                    } else if (name.contains("%")) {
                                        cl.setCellStyle(percentEvalStyle);
                                    } else {
                                        cl.setCellStyle(amountEvalStyle);
                                    }
                                }
                            }
                            if (name.indexOf(".s") > 0) {
                                setHighestOrMin(cl, data, j);
                            }
                            setGreatOrLessColor(cl, data, j, tagRateBackColor);
                            // 标记未报价
                            setMarkUnQuoted(cl, data, j);
                        }
                    }
                    // Guards the subHead lookup before setting the column width.
                    if (j < subHead.size()) {
                        POIUtil.setColumnWidthForSubmission(cl, type, subHead.get(j));
                    }
                    c++;
                }

            }
        }
        // Counts every sheet row written for this page, including rows from breakdown expansion.
        return result;
    }

    /**
     * For a type "16" description, writes one sheet row per item starting at rowSize; column
     * offsets 0 to 4 hold item, description, percentage, unit and rate. The first and last rows
     * use the total style, and columns left of the description are merged down the block. In that
     * case cl stays null. Other columns are placed by greatBeakIndex and their column name.
     */
    private Cell evalCreateCellHasBreak(boolean isDes, Row row, int c, String repIteType, String cellValue, int breakD, int rowSize, int dataSize, boolean greatBeakIndex, int breakdownRowSize, String colName) {
        Cell cl = null;
        Sheet sheet = row.getSheet();
        if (isDes) {
            //报表为eval 时候，设置多行展示
            if ("16".equals(repIteType)) { //16: 小节
                List<Itembreakdown> itembreakdown = JSON.parseArray(cellValue, Itembreakdown.class);
                for (int i = 0; i < itembreakdown.size(); i++) {
                    Itembreakdown item = itembreakdown.get(i);
                    if (null != item) {
                        // A null item gets no row, which leaves that row of the block empty.
                        Row breakR = sheet.createRow(rowSize + i);
                        for (int colI = 0; colI < breakD; colI++) {
                            Cell cell = POIUtil.createCell(breakR, c + colI, cellValue, "#ffffff");
                            //第一行和最后一行小结，需要指定Style
                            if (i == 0 || i == itembreakdown.size() - 1) {
                                cell.setCellStyle(breakdownTotalStyle);
                            } else {
                                cell.setCellStyle(breakdownBIllitemStyle);
                            }
                            if (colI == 0) {
                                //item 单元格
                                cell.setCellValue(item.item);
                            }
                            if (colI == 1) {
                                cell.setCellValue(item.description);
                                // Fixes the width of the breakdown description column regardless
                                // of its text.
                                cell.getSheet().setColumnWidth(cell.getColumnIndex(), 12984);
                                if (i > 0 && i < itembreakdown.size() - 1) {
                                    cell.setCellStyle(breakdownBIllitemLeftStyle);
                                }
                            }
                            if (colI == 2) {
                                //percentage 单元格,Number格式
                                if (item.percentageExpr.matches("((-)?[0-9]\\d*\\.?\\d*)|(0\\.\\d*[0-9])")) {
                                    // Numeric percentages are stored as numbers so the sheet can
                                    // compute on them; anything else stays as text.
                                    cell.setCellValue(Double.parseDouble(item.percentageExpr));
                                } else {
                                    cell.setCellValue(item.percentageExpr);
                                }
                                cell.setCellStyle(breakdownBIllitemStyle);
                            }
                            if (colI == 3) {
                                //unit 单元格
                                cell.setCellValue(item.unit);
                            }
                            if (colI == 4) {
                                //rate 单元格
                                if (i == 0) {
                                    // 只在第一行显示
                                    cell.setCellValue(item.rateExpr);
                                } else {
                                    //其余行设置为空
                                    cell.setCellValue("");
                                }
                                cell.getSheet().setColumnWidth(3256, 20);
                            }
                        }
                        //供应商，PTE单元格 按照centerBillItemSubMissionStyle 样式进行处理
                        for (int colIndex = 0; colIndex < dataSize - (c + 1); colIndex++) {
                            // Fills the columns after the description span with empty centred
                            // cells, so the block rows show the same grid as the other rows.
                            Cell cell = POIUtil.createCell(breakR, c + breakD + colIndex, "", "#ffffff");
                            cell.setCellStyle(centerBillItemSubMissionStyle);
                        }
                    }
                }
                //合并前面单元格
                for (int h = c - 1; h >= 0; h--) {
                    // Merges each column before the description down the block. Example: c 2 with
                    // 4 items at row 10 merges columns 0 and 1 over rows 10 to 13.
                    sheet.addMergedRegion(new CellRangeAddress(rowSize, rowSize + itembreakdown.size() - 1, h, h));
                }
            } else {
                // An ordinary description fills breakD cells in one row and merges them
                // horizontally; the last cell is returned.
                for (int colI = 0; colI < breakD; colI++) {
                    cl = POIUtil.createCell(row, c + colI, cellValue, "#ffffff");
                    submissionLeftColumnStyle(cl, leftHeadingSubMissionStyle, leftBillItemSubMissionStyle, repIteType);
                }
                sheet.addMergedRegion(new CellRangeAddress(row.getRowNum(), row.getRowNum(), c, c + (breakD - 1)));
            }
        } else {
            //不可进行 merge
            if (!greatBeakIndex) {
                // Columns before the description keep their position c unchanged.
                cl = POIUtil.createCell(row, c, cellValue, "#ffffff");
            }
            //可进行 merge
            else {
                // In a type "16" row, a non-empty Page Ref is written once in the block's first
                // row at the shifted column and merged down to the last row.
                if (colName.equals("Page Ref.") && "16".equals(repIteType) && null != cellValue && !"".equals(cellValue)) {
                    cl = POIUtil.createCell(sheet.getRow(rowSize - breakdownRowSize + 1), c + breakD - 1, cellValue, "#ffffff");
                    cl.setCellStyle(centerBillItemSubMissionStyle);
                    sheet.addMergedRegion(new CellRangeAddress(rowSize - breakdownRowSize + 1, rowSize, c + breakD - 1, c + breakD - 1));
                } else if (colName.contains("rate") && "16".equals(repIteType) && null != cellValue && !"".equals(cellValue)) {
                    // Rate values come as their own item array; item 0 is skipped and item i goes
                    // to the block's first row plus i, for example row 11 for i 1 when the block
                    // starts at 10.
                    List<Itembreakdown> itembreakdown = JSON.parseArray(cellValue, Itembreakdown.class);
                    //从 1 开始，只处理小结下面的数据
                    for (int i = 1; i < itembreakdown.size(); i++) {
                        Itembreakdown item = itembreakdown.get(i);
                        // A null item ends the loop early, returning the last cell written.
                        if (null == item)
                            return cl;
                        Row srow = sheet.getRow(rowSize - breakdownRowSize + 1 + i);
                        // Rows that do not exist are skipped rather than created.
                        if (null != srow) {
                            cl = POIUtil.createCell(sheet.getRow(rowSize - breakdownRowSize + 1 + i), c + breakD - 1, item.rateExpr, "#ffffff");
                            cl.setCellStyle(centerBillItemSubMissionStyle);
                            setBreakdownColStyle(colName, cl, item);
                            if (i == itembreakdown.size() - 1) {
                                // The last item's rate cell gets the total style instead of the
                                // breakdown column style.
                                cl.setCellStyle(breakdownRateTotal);
                            }
                        }
                    }
                } else if ("16".equals(repIteType)) {
                    // Other columns of a type "16" row get no cell, only a vertical merge over the
                    // block.
                    sheet.addMergedRegion(new CellRangeAddress(rowSize - breakdownRowSize + 1, rowSize, c + breakD - 1, c + breakD - 1));
                } else {
                    // Ordinary columns after the description are shifted right by breakD-1.
                    cl = POIUtil.createCell(row, c + breakD - 1, cellValue, "#ffffff");
                }
            }
        }
        return cl;
    }

    /**
     * A numeric rateExpr replaces the cell's text with a number. An empty value or "-" gets the
     * unquoted style, except in "pte." columns. Any other text keeps the value written at creation
     * and only takes the column's style.
     */
    private void setBreakdownColStyle(String colName, Cell cl, Itembreakdown item) {
        String rateV = item.rateExpr;
        if (rateV.matches("((-)?[0-9]\\d*\\.?\\d*)|(0\\.\\d*[0-9])")) {
            cl.setCellValue(Double.parseDouble(rateV));
            setNumberColStyle(colName, cl);
        } else if (rateV.equals("") || rateV.equals("-")) {
            if (!colName.contains("pte.")) {
                cl.setCellStyle(evalUnQuotedStyle);
            }
        } else {
            rateV = rateV.replaceAll(",", "");
            setNumberColStyle(colName, cl);
        }
    }

    /**
     * Checks run in order, so a name containing both "qty" and "rate" gets the quantity style;
     * rate cells get rateEvalStyle directly here.
     */
    protected void setNumberColStyle(String colName, Cell cl) {
        if (colName.contains("qty")) {
            cl.setCellStyle(qtyEvalStyle);
        } else if (colName.contains("rate")) {
            cl.setCellStyle(rateEvalStyle);
        } else if (colName.contains("%")) {
            cl.setCellStyle(percentEvalStyle);
        } else {
            cl.setCellStyle(amountEvalStyle);
        }
    }

    /**
     * Copies style references from another ExcelBase, so both share the same CellStyle objects;
     * every writer in this class reads these fields, so this must run before evalExportBreakSheet.
     */
    public void initStyle(ExcelBase eb) {
        theadStyle = eb.theadStyle;
        breakdownRateTotal = eb.breakdownRateTotal;
        evalUnQuotedStyle = eb.evalUnQuotedStyle;
        amountEvalStyle = eb.amountEvalStyle;
        percentEvalStyle = eb.percentEvalStyle;
        rateEvalStyleColl = eb.rateEvalStyleColl;
        rateEvalStyle = eb.rateEvalStyle;
        qtyEvalStyle = eb.qtyEvalStyle;
        centerBillItemSubMissionStyle = eb.centerBillItemSubMissionStyle;
        leftHeadingSubMissionStyle = eb.leftHeadingSubMissionStyle;
        leftBillItemSubMissionStyle = eb.leftBillItemSubMissionStyle;
        breakdownBIllitemStyle = eb.breakdownBIllitemStyle;
        breakdownBIllitemLeftStyle = eb.breakdownBIllitemLeftStyle;
        breakdownTotalStyle = eb.breakdownTotalStyle;
        centerHeadingSubMissionStyle = eb.centerHeadingSubMissionStyle;
        breakdownHeadStyle = eb.breakdownHeadStyle;
        breakdownBackgroundStyle = eb.breakdownBackgroundStyle;
        supplierBackGroudStyleOdd = eb.supplierBackGroudStyleOdd;
        supplierBackGroudStyleEven = eb.supplierBackGroudStyleEven;
        supplierBackGroudStylePte = eb.supplierBackGroudStylePte;
        italicCenterSubMissionStyle = eb.italicCenterSubMissionStyle;
        maxStyle = eb.maxStyle;
        minStyle = eb.minStyle;
    }
}
