/*
 * Supplies shared Apache POI styling and layout helpers for the evaluation Excel exports.
 * initCellStyle fills the public CellStyle fields from POIUtil factories for one workbook. The
 * other methods pick among those fields by a bill-row type code and a column name, or mark cells
 * from marker maps keyed "-1", "-3", "-4" and "-5" in a row's JSON. Further helpers build nested
 * header cells, merged regions and evaluation-mark rows, and stream a finished SXSSFWorkbook to an
 * HTTP response. The style fields start as null, so initCellStyle must run on the target workbook
 * before any styling helper is used.
 */
package com.gardevik.etender.evaluation.service.EvalExcelTool;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.gardevik.etender.common.excel.POIUtil;
import com.gardevik.etender.evaluation.domain.BillMark;
import com.gardevik.etender.evaluation.dbupgrade.etl.upgrade_003.dto.MarkCondition;

import java.io.IOException;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.servlet.http.HttpServletResponse;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.ss.util.RegionUtil;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Members are public or protected so that subclasses and callers can share the styles and helpers.
 * After initCellStyle, an instance's style fields belong to the workbook it was given.
 */
public class ExcelBase {

    /**
     * These name markers are matched with String.contains against column names, so any name
     * holding "qty" anywhere counts as a quantity column, and matching is case-sensitive.
     */
    public  static final String QTY = "qty";
    public static final String RATE = "rate";
    public static final String AMOUNT = "amount";
    public static final String DIFFERENCE = "difference";
    public static final String PERCENT = "%";
    /**
     * Key used to read a supplier's display code from each object in a page's "discount" array.
     */
    public static final String INDEX = "index";

    /**
     * Built from the runtime class, so a subclass logs under its own name.
     */
    public Logger logger = LoggerFactory.getLogger(this.getClass());

    /**
     * 定义线程池 最多可以5个线程，
     */
    public ExecutorService fixedThreadPool = Executors.newFixedThreadPool(5);

    /**
     * Parsed once when the class loads; fastjson accepts the single-quoted keys. An entry with
     * "children" is a parent header over two sub-header labels, e.g. "Quotation" over "Amount" and
     * "Project (%)".
     */
    public static JSONArray aiHead = JSON.parseArray("[" +
            "  {'name':'Item'}," +
            "  {'name':'Description'}," +
            "  {'name':'Page No.'}," +
            "  {'name':'PTE Amount'}," +
            "  {'name':'Quotation','children':['Amount','Project (%)']}," +
            "  {'name':'Compare with PTE','children':['Difference','PTE (%)']}" +
            "  ]");


    /**
     * 数字格式正则
     */
    public static final String NUMBER_FOMAT = "((-)?[0-9]\\d*\\.?\\d*)|(0\\.\\d*[0-9])";

    /**
     * 批量导出 标示 sheet页生成完毕
     */
    public Map<Integer, Boolean> sheetFinish = new HashMap();

    /**
     * All the CellStyle fields below are assigned only in initCellStyle and stay null until it
     * runs.
     */
    public CellStyle leftBillItemSubMissionStyle; //左侧 项目
    public CellStyle leftHeadingSubMissionStyle; //左侧 子分部
    public CellStyle centerBillItemSubMissionStyle; //底色中间项目
    public CellStyle quotedSubMissionBackgroudStyle; //不带底色的居中
    public CellStyle centerHeadingSubMissionStyle; //居中
    public CellStyle centerBillItemIntegerSubMissionStyle;

    public CellStyle centerHeadingIntegerSubMissionStyle;
    public CellStyle sumSubMissionStyle; //子分部统计
    public CellStyle sumSubMissionStyleNoBorder; //子分部统计 无边框
    public CellStyle sumPercentStyle; //最终统计百分比
    public CellStyle italicCenterSubMissionStyle; //子分部统计
    public CellStyle italicCenterNormalStyle;
    public CellStyle italicCenterPercentStyle;
    public CellStyle simpleItalicBackgroudStyle;
    public CellStyle italicSubMissionStyle;  //左侧 子分部统计 统计
    /**
     * getSupplierBackGroundColor alternates between the Odd and Even styles; the Pte style is not
     * returned by it.
     */
    public CellStyle supplierBackGroudStyleOdd,//单数列 样式
            supplierBackGroudStyleEven,
            supplierBackGroudStylePte;//双数列、 pte列

    /**
     * Header style that loopChildrenGenHeaderCell applies to every header cell it writes.
     */
    public CellStyle theadStyle;

    public CellStyle breakdownHeadStyle;
    public CellStyle breakdownBIllitemStyle;
    public CellStyle breakdownTotalStyle;
    public CellStyle breakdownBackgroundStyle;
    public CellStyle breakdownBIllitemLeftStyle;
    public CellStyle breakdownRateTotal;
    public CellStyle townhouseDesLeft;
    public CellStyle townhouseDesLeftTop;
    public CellStyle townhouseDesLeftBottom;
    public CellStyle townhouseDesRight;
    public CellStyle townhouseDesRightTop;
    public CellStyle townhouseDesRightBottom;
    public CellStyle townhouseAmount;
    public CellStyle townhouseRate;
    public CellStyle townhouseSumAmount;
    public CellStyle townhouseSumPercent;

    /**
     * 无报价样式
     */
    public CellStyle evalUnQuotedStyle;


    /**
     * 极大值、极小值 样式
     */
    public CellStyle maxStyle, minStyle;

    public CellStyle leftAIBillStyle;
    public CellStyle leftAIRankStyle;
    public CellStyle centerAIBillStyle;
    public CellStyle centerAIRankStyle;
    public CellStyle centerAIRankHighestStyle;
    public CellStyle centerAIRankLowestStyle;
    /**
     * setNumberColStyle passes the plain variants as bill-item styles and the "Coll" variants as
     * heading styles to accuracyStyle.
     */
    public CellStyle rateEvalStyle,
            amountEvalStyle,
            qtyEvalStyle,
            percentEvalStyle,
            //项目最大统计列样式
            centerAIBillPercentStyle,
            //元素最大统计列样式
            centerAIElementPercentStyle,
            //元素单项数值列(非最大) 样式
            centerAIElementStyle,
    rateEvalStyleColl,
    amountEvalStyleColl,
    qtyEvalStyleColl,
    percentEvalStyleColl;

    public static final int ACCURACY_NA = 4;

    /**
     * Every style comes from a POIUtil factory called with wb. POI styles belong to the workbook
     * that created them, so pass the workbook that will hold the cells. Calling this again
     * replaces every field.
     */
    public void initCellStyle(Workbook wb) {
        leftHeadingSubMissionStyle = POIUtil.quotedHeadingStyle(wb);
        centerHeadingSubMissionStyle = POIUtil.quotedHeadStyle(wb);
        centerHeadingIntegerSubMissionStyle = POIUtil.quotedHeadIntegerStyle(wb);
        leftBillItemSubMissionStyle = POIUtil.quotedBIllitemStyle(wb);
        centerBillItemSubMissionStyle = POIUtil.quotedCenterStyle(wb);
        quotedSubMissionBackgroudStyle = POIUtil.quotedCenterBackgroundStyle(wb);
        centerBillItemIntegerSubMissionStyle = POIUtil.quotedCenterIntegerStyle(wb);
        // These three fields come from three separate factory calls, so accuracyStyle and
        // setGreatOrLessColor can tell them apart by field.
        italicCenterSubMissionStyle = POIUtil.simpleItalic_centerStyle(wb);
        italicCenterNormalStyle = POIUtil.simpleItalic_centerStyle(wb);
        italicCenterPercentStyle = POIUtil.simpleItalic_centerStyle(wb);
        simpleItalicBackgroudStyle = POIUtil.simpleItalicBackgroudStyle(wb);
        italicSubMissionStyle = POIUtil.simpleItalicStyle(wb);
        sumSubMissionStyle = POIUtil.submissionCollectionHasBorder(wb);

        sumPercentStyle = POIUtil.percentCollectionHasBorder(wb);
        sumSubMissionStyleNoBorder = POIUtil.submissionCollection(wb);
        theadStyle = POIUtil.quotedTheadStyle(wb);
        breakdownHeadStyle = POIUtil.breakdownHeadStyle(wb);
        breakdownBIllitemStyle = POIUtil.breakdownBIllitemStyle(wb);
        breakdownTotalStyle = POIUtil.breakdownTotalStyle(wb);
        breakdownBackgroundStyle = POIUtil.breakdownBackgroundStyle(wb);
        breakdownBIllitemLeftStyle = POIUtil.breakdownBIllitemLeftStyle(wb);
        breakdownRateTotal = POIUtil.fontBold(wb);
        townhouseDesLeft = POIUtil.townhouseDesLeft(wb);
        townhouseDesLeftTop = POIUtil.townhouseDesLeftTop(wb);
        townhouseDesLeftBottom = POIUtil.townhouseDesLeftBottom(wb);
        townhouseDesRight = POIUtil.townhouseDesRight(wb);
        townhouseDesRightTop = POIUtil.townhouseDesRightTop(wb);
        townhouseDesRightBottom = POIUtil.townhouseDesRightBottom(wb);
        townhouseAmount = POIUtil.townhouseAmount(wb);
        townhouseRate = POIUtil.townhouseRate(wb);
        townhouseSumAmount = POIUtil.townhouseSumAmount(wb);
        townhouseSumPercent = POIUtil.townhouseSumPercent(wb);
        evalUnQuotedStyle = POIUtil.evalUnQuotedStyle(wb);
        maxStyle = POIUtil.highestStyle(wb);
        minStyle = POIUtil.minimumStyle(wb);
        leftAIBillStyle = POIUtil.leftAIBillStyle(wb);
        leftAIRankStyle = POIUtil.leftAIRankStyle(wb);
        centerAIBillStyle = POIUtil.centerAIBillStyle(wb);
        centerAIRankStyle = POIUtil.centerAIRankStyle(wb);
        centerAIRankHighestStyle = POIUtil.centerAIRankHighestStyle(wb);
        centerAIRankLowestStyle = POIUtil.centerAIRankLowestStyle(wb);
        // The background colours are given to POIUtil as hex strings.
        supplierBackGroudStyleOdd = POIUtil.supplierBackGroudStyleOdd(wb, "#c1c1c1");
        supplierBackGroudStyleEven = POIUtil.supplierBackGroudStyleEven(wb, "#A9A9A9");
        supplierBackGroudStylePte = POIUtil.supplierBackGroudStylePte(wb, "#e9e9e9");
        rateEvalStyle = POIUtil.quotedCenterStyleRate(wb);
        amountEvalStyle = POIUtil.quotedCenterStyleAmount(wb);
        qtyEvalStyle = POIUtil.quotedCenterStyleQty(wb);
        percentEvalStyle = POIUtil.quotedCenterStylePercent(wb);
        centerAIBillPercentStyle = POIUtil.centerAIBillPercentStyle(wb);
        centerAIElementPercentStyle = POIUtil.quotedCenterPercentStyle(wb);
        centerAIElementStyle = POIUtil.centerAIElementStyle(wb);
        rateEvalStyleColl = POIUtil.quotedCenterStyleRateColl(wb);
        amountEvalStyleColl = POIUtil.quotedCenterStyleAmountColl(wb);
        qtyEvalStyleColl = POIUtil.quotedCenterStyleQtyColl(wb);
        percentEvalStyleColl = POIUtil.quotedCenterStylePercentColl(wb);
    }

    /**
     * Inner, non-static class: creating one needs an enclosing ExcelBase instance. It carries
     * per-sheet write state between helpers. loopChildrenGenHeaderCell reads sheet, and
     * mergeColumns reads sheet and page.
     */
    public class ExcelHeaderEntity {
        //sheet
        public Sheet sheet;
        //是子项，工料机，组成部门excel
        public boolean handelExtend;
        //单页面
        public JSONObject page;
        //extend值
        public String isExtendMore;
        // 页码
        public int pageIndex;
        // 表头
        public List<String> subHead;
        //  从哪开始算起的行数
        public int rowStart;
        //当前 row
        public Row row;
        //列数据
        public JSONObject colData;
        //总行
        public int rowIndex;
        //第index条 写入数据
        public int wirteRowIndex;
        //projectID
        public int projectId;
        /**
         * 集体评标 审定策略计算列
         */
        public int mutiRoundsId;
        //标记row 有几行
        public int markLength;
    }

    /**
     * 下载文件 生成文件头
     *
     * @param fileName
     * @param response
     * @param wb
     */
    public void quotedExportData(String fileName, HttpServletResponse response, SXSSFWorkbook wb) {
        // The file name's bytes in the platform default charset are re-read as ISO-8859-1, so its
        // non-ASCII bytes pass through the header unchanged. An IOException is only printed and
        // not rethrown, so the caller gets no signal that the download failed.
        try {
            OutputStream os = response.getOutputStream();
            response.addHeader(
                    "Content-Disposition",
                    "attachment; filename=" + new String(fileName.getBytes(), "iso-8859-1")
            );
            // Headers and the content type are set before wb.write, because they must precede body
            // output on the response.
            response.setContentType("application/x-excel;charset=GBK");
            wb.write(os);
            os.close();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // Runs whether or not writing succeeded. dispose deletes the temporary files that
            // SXSSF uses for flushed rows, after which the workbook cannot be written again.
            if (null != wb) {
                try {
                    wb.dispose();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }


    /**
     * 标设 无报价列
     *
     * @param cl
     * @param data
     * @param j
     */
    public void setMarkUnQuoted(Cell cl, JSONObject data, int j) {
        // Column 0 is never marked. For other columns, data must hold a "-3" object whose keys are
        // column numbers as strings; e.g. j = 5 and "-3" has key "5" gives the unquoted style. A
        // missing "-3" makes getJSONObject return null and the call throw.
        if (j != 0) {
            if (data.getJSONObject("-3").containsKey(j + "")) {
                cl.setCellStyle(evalUnQuotedStyle);
            }
        }
    }

    /**
     * 设置 标红标蓝
     *
     * @param cl
     * @param data
     * @param j
     * @param tagRateBackColor
     */
    public void setGreatOrLessColor(Cell cl, JSONObject data, int j, Map<String, CellStyle> tagRateBackColor) {
        // "-1" maps a column number to a colour string. The caller-owned cache tagRateBackColor
        // holds one style per distinct colour, so repeated colours reuse a style instead of
        // creating a new one per cell. The map must not be shared across workbooks, since its
        // styles belong to the first cell's workbook.
        if (j != 0) {
            if (data.getJSONObject("-1").containsKey(j + "")) {
                String color = data.getJSONObject("-1").getString(j + "");
                if (!tagRateBackColor.containsKey(color)) {
                    tagRateBackColor.put(color, POIUtil.setRateBackColor(cl.getSheet().getWorkbook()));
                    // Copies the number format of italicCenterSubMissionStyle so coloured cells
                    // display numbers the same way. It therefore needs initCellStyle to have run.
                    tagRateBackColor.get(color).setDataFormat(italicCenterSubMissionStyle.getDataFormat());
                    POIUtil.setForegroundColor(tagRateBackColor.get(color), color);

                }
                cl.setCellStyle(tagRateBackColor.get(color));

            }
        }
    }

    /**
     * 精度样式
     *
     * @param cl
     */
    public void accuracyStyle(Cell cl, CellStyle centerBillItemStyle, CellStyle centerHeadingStyle, String type, String name) {
        // A null type leaves the cell's style unchanged. Type strings are compared exactly, so
        // "08" matches nothing and falls to the heading style. The first match wins: type "8" with
        // a name holding "qty", then type "8" with "%", then types 8/9/10, then 7/16
        // (centerBillItemStyle), else centerHeadingStyle. For example, type "8" with name "rate%"
        // gets italicCenterPercentStyle. A null name throws when type is "8".
        if (type != null) {
            if (type.equals(String.valueOf(8)) && name.contains(QTY)) {
                //不四舍五入
                cl.setCellStyle(italicCenterNormalStyle);
            } else if (type.equals(String.valueOf(8)) && name.contains(PERCENT)) {
                //不四舍五入
                cl.setCellStyle(italicCenterPercentStyle);
            } else if (type.equals(String.valueOf(8)) || type.equals(String.valueOf(9)) || type.equals(String.valueOf(10))) {
                cl.setCellStyle(italicCenterSubMissionStyle);
            } else if (type.equals(String.valueOf(7)) || type.equals(String.valueOf(16))) {
                cl.setCellStyle(centerBillItemStyle);
            } else {
                cl.setCellStyle(centerHeadingStyle);
            }
        }
    }

    /**
     * 左侧表格样式
     *
     * @param cl
     */
    public void submissionLeftColumnStyle(Cell cl, CellStyle leftHeadingStyle, CellStyle leftBillItemStyle, String type) {
        // Uses the same type grouping as accuracyStyle but without its qty and percent cases, and
        // applies the left-column styles. A null type leaves the cell untouched.
        if (type != null) {
            if (type.equals(String.valueOf(8)) || type.equals(String.valueOf(9)) || type.equals(String.valueOf(10))) {
                cl.setCellStyle(italicSubMissionStyle);
            } else if (type.equals(String.valueOf(7)) || type.equals(String.valueOf(16))) {
                cl.setCellStyle(leftBillItemStyle);
            } else {
                cl.setCellStyle(leftHeadingStyle);
            }
        }
    }

    /**
     * 中间列表格样式
     *
     * @param cl
     */
    public void submissionCenterColumnStyle(Cell cl, CellStyle centerBillItemStyle, CellStyle centerHeadingStyle, String type) {
        // Applies the same three-way grouping as the last three branches of accuracyStyle, with no
        // special case for the column name.
        if (type == null) {
            return;
        }

        boolean needItalic = type.equals(String.valueOf(8)) || type.equals(String.valueOf(9)) || type.equals(String.valueOf(10));
        boolean normalBillItem = type.equals(String.valueOf(7)) || type.equals(String.valueOf(16));


        if (needItalic) {
            cl.setCellStyle(italicCenterSubMissionStyle);
        } else if (normalBillItem) {
            cl.setCellStyle(centerBillItemStyle);
        } else {
            cl.setCellStyle(centerHeadingStyle);
        }
    }

    /**
     * 设置评标卡左侧百分比样式
     *
     * @param markCell
     * @param defaultStyle
     * @param markCondition
     */
    private void setLeftPercentageValueAndStyle(Cell markCell, CellStyle defaultStyle, MarkCondition markCondition) {
        // An empty left percentage stays empty; otherwise "%" is appended, e.g. "10" becomes
        // "10%". A null percentage throws.
        markCell.setCellStyle(defaultStyle);
        markCell.setCellValue(markCondition.getLeftPercentage().equals("") ? "" : markCondition.getLeftPercentage() + "%");
    }

    /**
     * 设置评标卡的左侧符号值和样式
     *
     * @param markCell
     * @param defaultStyle
     * @param markCondition
     */
    private void setLeftSymbolValueAndStyle(Cell markCell, CellStyle defaultStyle, MarkCondition markCondition) {
        markCell.setCellStyle(defaultStyle);
        markCell.setCellValue(markCondition.getLeftSymbol());
    }

    /**
     * 设置评标卡的基准值和样式
     *
     * @param markCell
     * @param benchmarkStyle
     */
    private void setBenchmarkValueAndStyle(Cell markCell, CellStyle benchmarkStyle) {
        // Writes the literal "x" that sits between the two symbols in a mark row.
        markCell.setCellStyle(benchmarkStyle);
        markCell.setCellValue("x");
    }

    /**
     * 设置评标卡的右侧符号值和样式
     *
     * @param markCell
     * @param defaultStyle
     * @param markCondition
     */
    private void setRightSymbolValueAndStyle(Cell markCell, CellStyle defaultStyle, MarkCondition markCondition) {
        markCell.setCellStyle(defaultStyle);
        markCell.setCellValue(markCondition.getRightSymbol());
    }

    /**
     * Generic setter used by setEvalMark for every text cell of a mark row.
     */
    private void setMarkConditionValueAndStyle(Cell markCell, CellStyle cellStyle, String value) {
        markCell.setCellStyle(cellStyle);
        markCell.setCellValue(value);
    }

    /**
     * 设置评标卡的颜色和样式
     *
     * @param markCell
     * @param colorStyle
     * @param markCondition
     */
    private void setColorValueAndStyle(Cell markCell, CellStyle colorStyle, MarkCondition markCondition) {
        // Changes colorStyle itself and writes no value, so the style passed in must not be shared
        // with cells that should keep another colour.
        markCell.setCellStyle(colorStyle);
        POIUtil.setForegroundColor(colorStyle, markCondition.getColor());
    }

    /**
     * 设置评标卡逻辑
     *
     * @param sheet     sheet
     * @param breakLen  区域长度
     * @param billMark  评标卡信息
     */
    public void setEvalMark(Sheet sheet, int breakLen, BillMark billMark) {
        // A null billMark writes nothing.
        if (billMark == null) { //报价单或者之前没有添加过评标卡
            return;
        } else {
            // Condition i is written into sheet row i, starting at row 0. The loop stops at the
            // first row that does not exist, so the rows must be created before this call.
            for (int row = 0; row < billMark.markConditions.size(); row++) {
                Row markRow = sheet.getRow(row);
                if (markRow == null) {
                    break;
                }
                // Six cells are written from column 2 + breakLen. For example, breakLen 3 fills
                // columns 5 to 10 with: left %, left symbol, "x", right symbol, right %, and the
                // colour cell.
                int startCell = 2 + breakLen;
                MarkCondition markCondition = billMark.markConditions.get(row);
                // New styles are created for every row, so each row's colour cell gets its own
                // style, which setColorValueAndStyle then recolours.
                CellStyle defaultStyle = POIUtil.defaultStyle(sheet.getWorkbook());
                CellStyle benchmarkStyle = POIUtil.evalMarkBenchmarkStyle(sheet.getWorkbook());
                CellStyle colorStyle = POIUtil.quotedCenterStyle(sheet.getWorkbook());
                String markValue = markCondition.getLeftPercentage().equals("") ? "" : markCondition.getLeftPercentage() + "%";
                setMarkConditionValueAndStyle(markRow.createCell(startCell++), defaultStyle, markValue);
                markValue = markCondition.getLeftSymbol();
                setMarkConditionValueAndStyle(markRow.createCell(startCell++), defaultStyle, markValue);
                markValue = "x";
                setMarkConditionValueAndStyle(markRow.createCell(startCell++), benchmarkStyle, markValue);
                markValue = markCondition.getRightSymbol();
                setMarkConditionValueAndStyle(markRow.createCell(startCell++), defaultStyle, markValue);
                // An empty right percentage stays empty; otherwise "%" is appended.
                markValue = markCondition.getRightPercentage().equals("") ? "" : markCondition.getRightPercentage() + "%";
                setMarkConditionValueAndStyle(markRow.createCell(startCell++), defaultStyle, markValue);
                setColorValueAndStyle(markRow.createCell(startCell++), colorStyle, markCondition);
            }
        }

    }

    /**
     * 返回 供应商展示index
     *
     * @param page
     * @param index
     * @return
     */
    public String getSupplierShowIndex(JSONObject page, int index) {
        // The "discount" value is stored as a JSON string and is parsed on every call. index is a
        // position in that array, not a supplier code, and an out-of-range position throws.
        JSONArray discountArray = JSON.parseArray(page.getString("discount"));
        return discountArray.getJSONObject(index).getString(INDEX);
    }

    /**
     * 根据index 返回 背景色
     *
     * @param supColorIndex
     * @return
     */
    public CellStyle getSupplierBackGroundColor(int supColorIndex) {
        // Even indexes return the Odd style and all others the Even style, e.g. 0 gives
        // supplierBackGroudStyleOdd and 1 gives supplierBackGroudStyleEven. A negative odd index
        // has remainder -1, so it also takes the Even style.
        if (supColorIndex % 2 == 0) {
            //浅色
            return supplierBackGroudStyleOdd;
        } else {
            //深色
            return supplierBackGroudStyleEven;
        }
    }


    /**
     * 生成供应商列 评标卡
     *
     * @param sheet
     * @param row
     * @param supIndex
     * @param discountData
     * @param rowIndex
     * @param startIndex
     * @param markLength
     * @param supplierIndexEnd
     * @param supBackColor
     */
    public void submissionEvalSupplier(Sheet sheet, Row row, String supIndex, String discountData, int rowIndex, int startIndex, int markLength, int supplierIndexEnd, CellStyle supBackColor) {
        // Every discount entry whose index equals supIndex gets its label, such as "A
        // SupplierName", written at startIndex in the given row. The entry also gets a merged
        // block three rows high, spanning startIndex to supplierIndexEnd.
        JSONArray discountArray = JSON.parseArray(discountData);
        for (int d = 0; d < discountArray.size(); d++) {
            JSONObject discount = discountArray.getJSONObject(d);
            String supCode = discount.getString(INDEX);
            if (supIndex.equals(supCode)) {
                String supName = discount.getString("name");
                Cell threadCell = POIUtil.createCell(row, startIndex, supIndex + " " + supName, "");
                threadCell.setCellStyle(supBackColor);
                // The merge starts at sheet row markLength + rowIndex, so row should be that same
                // row. For example, markLength 2 and rowIndex 4 merge rows 6 to 8.
                CellRangeAddress cra = new CellRangeAddress(markLength + rowIndex, markLength + rowIndex + 2, startIndex, supplierIndexEnd);
                sheet.addMergedRegion(cra);
                // RegionUtil draws the thin bottom and right borders along the whole merged area,
                // not only on its first cell.
                RegionUtil.setBorderBottom(1, cra, sheet);
                RegionUtil.setBorderRight(1, cra, sheet);
            }

        }
    }


    /**
     * 创建表头
     *
     * @param excelHelp
     * @param colValue
     * @param headerChildren
     * @param headStart
     * @param headEnd
     * @param colIndex
     */
    public void loopChildrenGenHeaderCell(ExcelHeaderEntity excelHelp, String colValue, JSONObject headerChildren, int headStart, int headEnd, int colIndex) {

        // With no children, the label is written into each row from headStart to headEnd of the
        // column and then merged vertically. With children, the label goes only into headStart and
        // the child is handled one row lower. For example, headStart 0, headEnd 2 and one
        // childless child gives the parent in row 0 and the child merged over rows 1 and 2. Every
        // row in the range must already exist.
        if (headerChildren == null) {
            for (int i = headStart; i <= headEnd; i++) {
                Cell threadCell = POIUtil.createCell(excelHelp.sheet.getRow(i), colIndex, colValue, "#ceffff");
                threadCell.setCellStyle(theadStyle);
            }
            // Merging only when headStart < headEnd avoids a single-cell merged region when a leaf
            // reaches the last header row.
            if (null != excelHelp.sheet && headStart < headEnd) {
                excelHelp.sheet.addMergedRegion(new CellRangeAddress(headStart, headEnd, colIndex, colIndex));
            }
        } else {
            Cell cell = POIUtil.createCell(excelHelp.sheet.getRow(headStart), colIndex, colValue, "#ceffff");
            cell.setCellStyle(theadStyle);
            // "children" is read as one object, so each header is a chain of single children, one
            // per row.
            loopChildrenGenHeaderCell(excelHelp, headerChildren.getString("value"), headerChildren.getJSONObject("children"), headStart + 1, headEnd, colIndex);
        }
    }


    /**
     * 单元格 合并
     *
     * @param excelHelp
     * @param headStart     表头开始行
     * @param breakdownLen
     */
    public void mergeColumns(ExcelHeaderEntity excelHelp, int headStart, int breakdownLen) {

        // Each entry's rowIndex counts from 1 relative to headStart. Its start column is found by
        // name in colModelsNameToIndexMap and then shifted by breakdownLen - 1. For example,
        // headStart 3, rowIndex 1, a mapped index of 2, breakdownLen 2 and numberOfColumns 3 merge
        // row 3, columns 3 to 5.
        JSONArray mergeColumnsInfos = excelHelp.page.getJSONArray("mergeColumnsInfos");
        JSONObject colModelsNameToIndexMap = JSON.parseObject(excelHelp.page.getString("colModelsNameToIndexMap"));
        for (int index = 0; index < mergeColumnsInfos.size(); index++) {
            JSONObject mergeColInfo = mergeColumnsInfos.getJSONObject(index);
            // The direct (int) cast needs the JSON value to be an Integer; another numeric type
            // throws ClassCastException.
            int rowIndex = (int) mergeColInfo.get("rowIndex");
            // 分部字段（用于跳过生成excel列的时候特别处理 部门-数据项目）
            int colIndex = (colModelsNameToIndexMap.getInteger(mergeColInfo.get("startColumnName").toString())) + breakdownLen - 1;
            int mergeColumn = (int) mergeColInfo.get("numberOfColumns");
            // A span of one column is skipped, because there is nothing to merge.
            if (mergeColumn > 1) {
                excelHelp.sheet.addMergedRegion(new CellRangeAddress(headStart + rowIndex - 1, headStart + rowIndex - 1,
                        colIndex, colIndex + ((int) mergeColInfo.get("numberOfColumns") - 1)));
            }
        }

    }

    /**
     * 设置 极大、极小 标签
     *
     * @param cl
     * @param data
     * @param j
     */
    public void setHighestOrMin(Cell cl, JSONObject data, int j) {

        // Column 0 is skipped. "-4" (highest) is checked first, so a column listed in both maps
        // gets the up arrow. The arrow replaces the cell's value. "-5" must exist whenever the
        // column is not in "-4".
        if (j != 0) {
            if (data.getJSONObject("-4").containsKey(j + "")) {
                cl.setCellStyle(maxStyle);
                cl.setCellValue("↑");
            } else if (data.getJSONObject("-5").containsKey(j + "")) {
                cl.setCellStyle(minStyle);
                cl.setCellValue("↓");
            }
        }
    }


    /**
     * 是否数字项
     *
     * @param name
     * @return
     */
    public boolean isNumberCol(String name) {
        // Quantity names do not count unless they also contain another marker, e.g. "qtyAmount" is
        // numeric because of "amount". A null name throws.
        return name.contains(AMOUNT) || name.contains(RATE) ||
                name.contains(DIFFERENCE) || name.contains(PERCENT);
    }

    /**
     * 值为零的默认精度
     *
     * @return
     */
    public String accuracyIsZero() {
        // Builds "#,###,###,##0_);\(#,###,###,##0\)": whole numbers with thousands separators, and
        // negatives in parentheses. "_)" pads positive values by the width of ")" so they line up
        // with negatives.
        String formatter = "#,###,###,##0";
        StringBuffer result = new StringBuffer();
        result.append(formatter).append("_);\\(").append(formatter).append("\\)");
        return result.toString();
    }


    /**
     * 根据秤精度 设置模板
     *
     * @param scale 精度
     * @return
     */
    public String accuracyGreaterZero(int scale) {
        // Appends one "0" per decimal place, e.g. scale 2 gives "#,##0.00_);\(#,##0.00\)". A scale
        // of zero or less adds no digits and leaves a trailing point after "#,##0".
        StringBuffer formatLast = new StringBuffer("");
        for (int l = 0; l < scale; l++) {
            formatLast.append(0);
        }
        String formatter = "#,##0." + formatLast;
        StringBuffer result = new StringBuffer();
        result.append(formatter).append("_);\\(").append(formatter).append("\\)");
        return result.toString();
    }


    /**
     * 设置 num 列 Style
     *
     * @param name
     * @param billType
     * @param cl
     */
    protected void setNumberColStyle(final String name, String billType, Cell cl) {
        // Names are checked in the order qty, rate, %, so "rate%" takes the rate styles and any
        // other name takes the amount styles. accuracyStyle then picks among the pair by billType;
        // for type 8 or 9 it ignores both and uses the italic styles.
        if (name.contains(QTY)) {
            accuracyStyle(cl, qtyEvalStyle, qtyEvalStyleColl, billType, name);
        } else if (name.contains(RATE)) {
            accuracyStyle(cl, rateEvalStyle, rateEvalStyleColl, billType, name);
        } else if (name.contains(PERCENT)) {
            accuracyStyle(cl, percentEvalStyle, percentEvalStyleColl, billType, name);
        } else {
            accuracyStyle(cl, amountEvalStyle, amountEvalStyleColl, billType, name);
        }
    }

}
