/*
 * Writes one row of a bid-score summary worksheet into an Apache POI row. The row comes from a
 * JSON object whose keys "0", "1", ... hold the cell texts in column order, and whose key equal to
 * showDataSize holds a row-type code. The two public entry points read that code and the row's
 * place in the repeated template. They then pick a left-border style (top, middle or bottom) or
 * the total-row layout, and hand off to private writers. Those writers create a cell per column,
 * choose a style from the matching header text in subHead, and turn numeric strings into numeric
 * cell values. The break variant spreads the "description" column over breakD merged cells and
 * moves every later column right by breakD - 1.
 */
package com.gardevik.etender.evaluation.service.EvalExcelTool;

import com.alibaba.fastjson.JSONObject;
import com.gardevik.etender.common.excel.POIUtil;
import com.gardevik.etender.common.util.DataUtil;
import com.gardevik.etender.evaluation.service.EvaluationAccuracyService;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.util.CellRangeAddress;

public class TownHouse extends ExcelBase{

    /**
     * 复制投标得分总表excel
     *
     * @param data         这一行的数据
     * @param showDataSize 投标人的个数
     * @param row          这一行
     * @param tableSize    模板的行数
     * @param i            这是复制的第几次模板
     * @param subHead      列头
     * @return boolean
     */
    public boolean townhouseSubmissionEvalHasBreak(JSONObject data, int showDataSize, Row row, int tableSize, int i,
                                                   List<String> subHead, int breakdown) {
        // Returns true only when the row type is 13, 24, 25 or 26; any other code leaves the row
        // untouched and returns false.
        boolean result = false;
        // The type code sits at key showDataSize, right after the cell values at keys 0 to
        // showDataSize - 1.
        int repIteType = data.getInteger(showDataSize + "");
        // This check must come before the plain type-13 branch: a type-13 row that is the last
        // template copy (i == tableSize - 1) is written as the total row, and the last six keys of
        // the JSON are not written.
        if (i == tableSize - 1 && 13 == repIteType) {//最后一行合计
            collectionRowDataHasBreak(row.getSheet(), data,row, breakdown, subHead, 6);
            result = true;
        } else if (13 == repIteType) {//24个character的行头 3-计值 8-参加评标公司
            townhouseCollectionHasBreak(data, row, 0, townhouseDesLeftTop, sumSubMissionStyle, showDataSize, subHead, breakdown);
            result = true;
        } else if (24 == repIteType) {//特征值行头
            townhouseCollectionHasBreak(data, row, 0, townhouseDesLeft, sumSubMissionStyle, showDataSize, subHead, breakdown);
            result = true;
        } else if (25 == repIteType) {//最后一行模板
            if (i == tableSize - 1) {//最后一行是合计
                townhouseCollectionHasBreak(data, row, 0, townhouseDesLeftBottom, sumSubMissionStyle, showDataSize, subHead, breakdown);
            } else {
                townhouseCollectionHasBreak(data, row, 0, townhouseDesLeft, sumSubMissionStyle, showDataSize, subHead, breakdown);
            }
            result = true;
        } else if (26 == repIteType) {//投标人行
            // Type-26 rows use the bottom-left style for blank cells, which also makes the
            // page-ref column take the bottom-right border.
            townhouseCollectionHasBreak(data, row, 0, townhouseDesLeftBottom, sumSubMissionStyleNoBorder, showDataSize, subHead, breakdown);
            result = true;
        }
        return result;
    }


    /**
     * Writes the total row as one cell per key for the first data.size() - notBillData keys, with
     * the description filled into breakD merged cells. breakIndex starts at that count, so no
     * column counts as lying after description until description is found. Example with breakD = 3
     * and description at key 2: keys 0 and 1 go to columns 0 and 1, description fills and merges
     * columns 2 to 4, and key 3 lands at 3 + 3 - 1 = 5.
     */
    private void collectionRowDataHasBreak(Sheet sheet, JSONObject data, Row row, int breakD, List<String> subHead, int notBillData) {

        Integer c = 0;
        //description列横向合并breakD列
        int breakIndex = data.size() - notBillData;
        for (int g = 0; g < data.size() - notBillData; g++) {
            Cell cl = null;
            String cellV = data.getString(g + "");
            boolean isDes = subHead.get(g).equals("description");
            if (isDes) {
                breakIndex = g;
                // Every merged cell gets the text and the style; cl ends as the last of them, and
                // that is the cell the final style rule below restyles.
                for (int colI = 0; colI < breakD; colI++) {
                    cl = POIUtil.createCell(row, c + colI, cellV, "#ffffff");
                    cl.setCellStyle(sumSubMissionStyle);

                }
                sheet.addMergedRegion(new CellRangeAddress(row.getRowNum(), row.getRowNum(), c, c + (breakD - 1)));
            } else if(g>breakIndex){
                cl = POIUtil.createCell(row, c + breakD - 1, cellV, "#ffffff");
                setNumberCol(cellV, cl);
                if (subHead.get(g).indexOf(".%") > 0) {
                    cl.setCellStyle(sumPercentStyle);
                }else{
                    cl.setCellStyle(sumSubMissionStyle);
                }
            }else{
                cl = POIUtil.createCell(row, c, cellV, "#ffffff");
                cl.setCellStyle(sumSubMissionStyle);
            }
            // This rule replaces the style set above. && binds before ||, so a cell goes
            // borderless when it is blank and not among the last four keys, or when it lies before
            // description. If no description header exists, breakIndex never drops and every
            // written cell goes borderless. Headers with ".%" after position 0 get the percent
            // style.
            if ("".equals(cellV) && g < data.size() - 4||g < breakIndex) {
                cl.setCellStyle(sumSubMissionStyleNoBorder);
            } else if (subHead.get(g).indexOf(".%") > 0) {
                cl.setCellStyle(sumPercentStyle);
            } else{
                cl.setCellStyle(sumSubMissionStyle);
            }
            // c advances by one per key, so the breakD - 1 offset is added on top of it.
            c += 1;
        }


    }



    /**
     * 投标得分总表
     *
     * @param data         行数据
     * @param row          这一行
     * @param i            复制的第几个格式
     * @param showDataSize 投标人个数
     * @param tableSize    模板的行数
     * @param type         站内0 站外1 在线评标2
     * @return boolean
     */
    public boolean townhouseSubmissionEval(JSONObject data,
                                           int showDataSize, Row row, int tableSize, int i, List<String> subHead,
                                           String type) {
        boolean result = false;
        int repIteType = data.getInteger(showDataSize + "");

        if (i == tableSize - 1 && 13 == repIteType) {//最后一行合计
            submissionCollection(data, row, 0, sumSubMissionStyle, sumSubMissionStyleNoBorder, showDataSize, subHead, type);
            result = true;
        } else if (13 == repIteType) {//24个character的行头 3-计值 8-参加评标公司
            townhouseCollectionSubmissionEval(data, row, 0, townhouseDesLeftTop, sumSubMissionStyle, showDataSize, subHead);
            result = true;
        } else if (24 == repIteType) {//特征值行头
            townhouseCollectionSubmissionEval(data, row, 0, townhouseDesLeft, sumSubMissionStyle, showDataSize, subHead);
            result = true;
        } else if (25 == repIteType) {//最后一行模板
            if (i == tableSize - 1) {//最后一行是合计
                townhouseCollectionSubmissionEval(data, row, 0, townhouseDesLeftBottom, sumSubMissionStyle, showDataSize, subHead);
            } else {
                townhouseCollectionSubmissionEval(data, row, 0, townhouseDesLeft, sumSubMissionStyle, showDataSize, subHead);
            }
            result = true;
        } else if (26 == repIteType) {//投标人行
            townhouseCollectionSubmissionEval(data, row, 0, townhouseDesLeftBottom, sumSubMissionStyleNoBorder, showDataSize, subHead);
            result = true;
        }
        return result;
    }

    /**
     * 合计行
     */
    private void submissionCollection(JSONObject data, Row row, Integer c, CellStyle sumStyle, CellStyle sumStyleNoBorder, int showDataSize, List<String> subHead, String type) {
        // Writes showDataSize cells for the total row from column c onward, without merging. A
        // cell is a detail-total slot when it is blank and not the last column, or when it is
        // column 1. Under an "amount" header such a slot gets the sum style and a numeric value;
        // otherwise it goes borderless. Other cells get the percent style if the header has ".%"
        // after its first character, else the sum style, and their numeric text becomes a number.
        for (int g = 0; g < showDataSize; g++) {

            Cell cl = null;
            String cellV = data.getString(g + "");


            if (("".equals(cellV) && g < showDataSize - 1)//明细合计的公式列
                    || g == 1 //类别列
            ) {
                cl = POIUtil.createCell(row, c, cellV, "#ffffff");
                if (subHead.get(g).contains("amount")) {//合计相关的格式
                    cl.setCellStyle(sumStyle);
                    // Unlike setNumberCol, no commas are stripped before parsing here.
                    if (DataUtil.isNumeric(cellV) || cellV.matches("((-)?[0-9]\\d*\\.?\\d*)|(0\\.\\d*[0-9])")) {
                        cl.setCellValue(Double.parseDouble(cellV));
                    }
                } else {//明细合计中的类不加格式
                    cl.setCellStyle(sumStyleNoBorder);
                }

            } else if (subHead.get(g).indexOf(".%") > 0) {  //diff%列 带%的百分比格式
                cl = POIUtil.createCell(row, c, cellV, "#ffffff");
                setNumberCol(cellV, cl);
                cl.setCellStyle(sumPercentStyle);
            } else  {
                cl = POIUtil.createCell(row, c, cellV, "#ffffff");
                setNumberCol(cellV, cl);
                cl.setCellStyle(sumStyle);
            }

            c += 1;
            // Column width is set after each cell, from the output type and that column's header.
            POIUtil.setColumnWidthForSubmission(cl, type, subHead.get(g));
        }
    }



    /**
     * Gives the cell a numeric value when its text, with commas removed, is numeric, so "1,234.5"
     * becomes 1234.5. The regex accepts an optional minus, digits and an optional decimal part.
     * Text that fails both tests leaves the cell as it is.
     */
    private void setNumberCol(String rateV, Cell cl) {
        String noThousand = rateV.replaceAll(",", "");
        if (DataUtil.isNumeric(noThousand) || rateV.matches("((-)?[0-9]\\d*\\.?\\d*)|(0\\.\\d*[0-9])")) {
            cl.setCellValue(Double.parseDouble(noThousand));
        }
    }



    /**
     * 普通得分总表
     */
    private void townhouseCollectionHasBreak(JSONObject data, Row row, Integer c, CellStyle sumStyle,
                                       CellStyle sumStyleNoBorder, int showDataSize, List<String> subHead,int breakD) {
        // Writes a non-total row in the break layout. Column roles are found from subHead before
        // the loop: first the page-ref slot, then lists of columns whose header contains "rate",
        // "remark", ".difference" (any case) or ".%". Each match must start after position 0, so a
        // header that begins with the word does not match.
        int repIteType = data.getInteger(showDataSize + "");
        int pageRefIndex = 0;
        // indexOf > 0 means a header at position 0 is never taken as the page-ref column.
        if (subHead.indexOf("Page Ref.") > 0) {
            pageRefIndex = subHead.indexOf("Page Ref.");
        }

        List<Integer> rateIndex = new ArrayList<Integer>();
        for (int i = 0; i < subHead.size(); i++) {
            if (subHead.get(i).indexOf("rate") > 0) {
                rateIndex.add(i);
            }
        }

        List<Integer> remarkIndex = new ArrayList<Integer>();
        for (int i = 0; i < subHead.size(); i++) {
            if (subHead.get(i).indexOf("remark") > 0) {
                remarkIndex.add(i);
            }
        }

        List<Integer> differenceIndex = new ArrayList<Integer>();
        for (int i = 0; i < subHead.size(); i++) {
            if (subHead.get(i).toLowerCase().indexOf(".difference") > 0) {
                differenceIndex.add(i);
            }
        }
        List<Integer> percentIndex = new ArrayList<Integer>();
        for (int i = 0; i < subHead.size(); i++) {
            if (subHead.get(i).indexOf(".%") > 0) {
                percentIndex.add(i);
            }
        }
        // An exact "rate" header after position 0 replaces "Page Ref." as the slot written blank
        // with a right border. It is not in rateIndex, since there the word sits at position 0.
        if (subHead.indexOf("rate") > 0) {
            pageRefIndex = subHead.indexOf("rate");
        }

        for (int g = 0; g < showDataSize; g++) {
            Cell cl = null;
            // Columns past description are shifted by breakD - 1 to clear the merged block; with
            // no description header every column stays at c.
            int colIndex = (subHead.indexOf("description") >= 0 && g > subHead.indexOf("description")) ? c + breakD - 1 : c;
            String cellV = data.getString(g + "");
            boolean isDes = subHead.get(g).equals("description");
            // Trailing zeros are cut from the text: "12.0" and "12.00" both become "12", while
            // "12.50" is kept.
            if (cellV.endsWith(".0")) {
                cellV = cellV.substring(0, cellV.length() - 2);
            } else if (cellV.endsWith(".00")) {
                cellV = cellV.substring(0, cellV.length() - 3);
            }
            // Branch order sets precedence: page-ref slot, remark, rate, difference, percent, any
            // other non-blank value, description, and last blank cells, which take the caller's
            // left-border style.
            if (pageRefIndex > 0 && g == pageRefIndex) {
                cl = POIUtil.createCell(row, colIndex, "", "#ffffff");
                // The right border mirrors the row's left border: top for type 13, bottom when the
                // caller passed the bottom-left style, plain otherwise. The identity comparison
                // works because the caller passes the same style object.
                if (13 == repIteType) {
                    cl.setCellStyle(townhouseDesRightTop);
                } else {
                    if (sumStyle == townhouseDesLeftBottom) {
                        cl.setCellStyle(townhouseDesRightBottom);
                    } else {
                        cl.setCellStyle(townhouseDesRight);
                    }
                }
            } else if (remarkIndex.contains(g)) {
                cl = POIUtil.createCell(row, colIndex, cellV, "#ffffff");
                cl.setCellStyle(sumSubMissionStyle);
            } else if (rateIndex.contains(g)) {
                cl = POIUtil.createCell(row, colIndex, cellV, "#ffffff");
                cl.setCellStyle(townhouseRate);
            }  else if (differenceIndex.contains(g)) {
                cl = POIUtil.createCell(row, colIndex, cellV, "#ffffff");
                cl.setCellStyle(townhouseSumAmount);
            }else if (percentIndex.contains(g)) {
                cl = POIUtil.createCell(row, colIndex, cellV, "#ffffff");
                cl.setCellStyle(townhouseSumPercent);
            } else if (!"".equals(cellV)&&(!isDes)) {
                cl = POIUtil.createCell(row, colIndex, cellV, "#ffffff");
                cl.setCellStyle(townhouseSumAmount);
            } else if(isDes){
                // The description text is written to each of the breakD cells starting at c,
                // unshifted, and those cells are then merged in this row.
                for (int colI = 0; colI < breakD; colI++) {
                    cl = POIUtil.createCell(row, c + colI, cellV, "#ffffff");
                    cl.setCellStyle(sumSubMissionStyle);
                }
                row.getSheet().addMergedRegion(new CellRangeAddress(row.getRowNum(), row.getRowNum(), c, c + (breakD - 1)));
            }else{
                cl = POIUtil.createCell(row, colIndex, cellV, "#ffffff");
                cl.setCellStyle(sumStyle);
            }
            c += 1;
        }
    }


    /**
     * 普通得分总表
     */
    private void townhouseCollectionSubmissionEval(JSONObject data, Row row, Integer c, CellStyle sumStyle,
                                                   CellStyle sumStyleNoBorder, int showDataSize, List<String> subHead) {
        // Writes a non-total row with one cell per column, without merging or shifting. Besides
        // the break variant's column lists, it finds headers containing ".s" after position 0 and
        // writes them borderless. Unlike the break variant, it turns percent values and non-blank
        // amounts into numbers. Blank cells under an "amount" or difference header get the
        // sum-amount style, and column 1 keeps the row style even when it has text.
        int repIteType = data.getInteger(showDataSize + "");
        int pageRefIndex = 0;
        if (subHead.indexOf("Page Ref.") > 0) {
            pageRefIndex = subHead.indexOf("Page Ref.");
        }

        List<Integer> rateIndex = new ArrayList<Integer>();
        for (int i = 0; i < subHead.size(); i++) {
            if (subHead.get(i).indexOf("rate") > 0) {
                rateIndex.add(i);
            }
        }

        List<Integer> remarkIndex = new ArrayList<Integer>();
        for (int i = 0; i < subHead.size(); i++) {
            if (subHead.get(i).indexOf("remark") > 0) {
                remarkIndex.add(i);
            }
        }

        List<Integer> sIndex = new ArrayList<Integer>();
        for (int i = 0; i < subHead.size(); i++) {
            if (subHead.get(i).indexOf(".s") > 0) {
                sIndex.add(i);
            }
        }

        List<Integer> differenceIndex = new ArrayList<Integer>();
        for (int i = 0; i < subHead.size(); i++) {
            if (subHead.get(i).toLowerCase().indexOf(".difference") > 0) {
                differenceIndex.add(i);
            }
        }
        List<Integer> percentIndex = new ArrayList<Integer>();
        for (int i = 0; i < subHead.size(); i++) {
            if (subHead.get(i).indexOf(".%") > 0) {
                percentIndex.add(i);
            }
        }
        if (subHead.indexOf("rate") > 0) {
            pageRefIndex = subHead.indexOf("rate");
        }

        for (int g = 0; g < showDataSize; g++) {
            Cell cl = null;
            String cellV = data.getString(g + "");
            if (pageRefIndex > 0 && g == pageRefIndex) {
                cl = POIUtil.createCell(row, c, "", "#ffffff");
                if (13 == repIteType) {
                    cl.setCellStyle(townhouseDesRightTop);
                } else {
                    if (sumStyle == townhouseDesLeftBottom) {
                        cl.setCellStyle(townhouseDesRightBottom);
                    } else {
                        cl.setCellStyle(townhouseDesRight);
                    }
                }
            } else if (remarkIndex.contains(g)) {
                cl = POIUtil.createCell(row, c, cellV, "#ffffff");
                cl.setCellStyle(sumSubMissionStyle);
            } else if (sIndex.contains(g)) {
                cl = POIUtil.createCell(row, c, cellV, "#ffffff");
                cl.setCellStyle(sumSubMissionStyleNoBorder);
            } else if (rateIndex.contains(g)) {
                cl = POIUtil.createCell(row, c, cellV, "#ffffff");
                cl.setCellStyle(townhouseRate);
            } else if (percentIndex.contains(g)) {
                cl = POIUtil.createCell(row, c, cellV, "#ffffff");
                setNumberCol(cellV, cl);
                cl.setCellStyle(townhouseSumPercent);
            } else if ("".equals(cellV)&&(subHead.get(g).toLowerCase().indexOf("amount") >= 0 ||
                    differenceIndex.contains(g))) {
                cl = POIUtil.createCell(row, c, cellV, "#ffffff");
                cl.setCellStyle(townhouseSumAmount);
            } else if (!"".equals(cellV)&&(g != 1)) {
                cl = POIUtil.createCell(row, c, cellV, "#ffffff");
                setNumberCol(cellV, cl);
                cl.setCellStyle(townhouseSumAmount);
                // For type-24 rows this overwrites the number just set with formatted text.
                setUnitsAmount(cellV, cl, repIteType);
            } else {
                cl = POIUtil.createCell(row, c, cellV, "#ffffff");
                cl.setCellStyle(sumStyle);
            }

            c += 1;
        }
    }


    /**
     * Rewrites the cell as display text for non-blank type-24 rows only. Commas are removed and
     * the value is printed through BigDecimal.valueOf, so large values come out as plain digits
     * rather than exponent form (1.0E7 becomes "10000000"). A trailing ".0" is cut and thousands
     * separators are added back. A negative result is shown in parentheses without its minus sign.
     */
    private void setUnitsAmount(String cellV, Cell cl, int repIteType ) {
        if (24 == repIteType && !"".equals(cellV)) {
            cellV = cellV.replaceAll(",", "");
            try {
                cellV = BigDecimal.valueOf(Double.parseDouble(cellV)).toPlainString();
            } catch (NumberFormatException e) {
                // Unparseable text leaves the value written earlier in place.
                return;
            }
            if (cellV.endsWith(".0")) {
                cellV = cellV.substring(0, cellV.length() - 2);
            }
            cellV = EvaluationAccuracyService.AccuracyTool.addThousandSeparator(cellV);
            // "-," is removed first so a separator placed right after the sign also goes;
            // "-,123,456" would become "(123,456)".
            if (cellV.contains("-")) {
                cellV = "(" + cellV.replace("-,", "").replace("-", "") + ")";
            }
            cl.setCellValue(cellV);
        }
    }

    /**
     * Points this instance's style fields at the same CellStyle objects held by eb; the writers
     * above read these fields for every cell they style.
     */
    public void initStyle(ExcelBase eb) {
        this.sumSubMissionStyle = eb.sumSubMissionStyle;
        this.sumPercentStyle = eb.sumPercentStyle;
        this.sumSubMissionStyleNoBorder = eb.sumSubMissionStyleNoBorder;
        this.townhouseDesLeft = eb.townhouseDesLeft;
        this.townhouseDesLeftTop = eb.townhouseDesLeftTop;
        this.townhouseDesLeftBottom = eb.townhouseDesLeftBottom;
        this.townhouseDesRight = eb.townhouseDesRight;
        this.townhouseDesRightTop = eb.townhouseDesRightTop;
        this.townhouseDesRightBottom = eb.townhouseDesRightBottom;
        this.townhouseAmount = eb.townhouseAmount;
        this.townhouseRate = eb.townhouseRate;
        this.townhouseSumAmount = eb.townhouseSumAmount;
        this.townhouseSumPercent = eb.townhouseSumPercent;
    }

}
