/*
 * Builds Excel workbooks with Apache POI from JSON bill-of-quantities data and streams each one to
 * the client as an HTTP attachment. Entry points parse rows keyed "0", "1", … plus negative
 * metadata keys, write header rows, bill rows and summary rows, then hand the workbook to
 * quotedExportData or evalExportData. The tender-submission and evaluation paths first run
 * createSubMissionCellStyle, which fills the instance CellStyle fields that every styling helper
 * reads. Those fields, the rownIndex cursor and the sheetFinish map therefore belong to the shared
 * instance, and every entry point that rebuilds the styles is synchronized. In the tender sheets,
 * column A holds hidden identifier strings that the quotation import reads back.
 */
package com.gardevik.etender.common.excel;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.gardevik.etender.common.storage.StorageService;
import com.gardevik.etender.common.util.DataUtil;
import com.gardevik.etender.consultants_quoted.service.i.FileCacheService;
import com.gardevik.etender.dto.Itembreakdown;
import com.gardevik.etender.evaluation.i.EvaluationFileCacheService;
import com.gardevik.etender.evaluation.mark.BillMarkService;
import com.gardevik.etender.evaluation.service.EvalExcelTool.NormalArea;
import com.gardevik.etender.evaluation.service.EvaluationAccuracyService;
import com.gardevik.etender.system.web.rest.util.StringUtil;
import com.google.common.base.CharMatcher;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.servlet.http.HttpServletResponse;

import org.apache.poi.ss.usermodel.BorderStyle;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.DataFormat;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.ss.util.RegionUtil;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;
import org.apache.poi.xssf.usermodel.XSSFRichTextString;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

/**
 * Registered as a Spring service, so one instance, with its style fields, rownIndex and
 * sheetFinish, is shared by every caller.
 */
@Service
public class POIHelper {
    protected Logger logger = LoggerFactory.getLogger(this.getClass());
    private FileCacheService fileCacheService;
    private EvaluationFileCacheService evaluationfileCacheService;
    private StorageService storageService;
    private JFreeCharExcel jFreeCharExcel;
    public static final String REPORT_DIR = "Reports";
    /**
     * Fixed header model for the intelligent-analysis sheet. Plain entries become one column each,
     * and entries with children expand per supplier into two sub-columns. processCell and
     * setSubHead loop to size()-1, so only the first five entries start an iteration. The last
     * entry, "Compare with PTE", is reached only through the h + 1 lookup made while handling
     * "Quotation".
     */
    public static JSONArray aiHead = JSON
            .parseArray("[  {'name':'Item'},  {'name':'Description'},  {'name':'Page No.'},  {'name':'PTE Amount'},  {'name':'Quotation','children':['Amount','Project (%)']},  {'name':'Compare with PTE','children':['Difference','PTE (%)']}  ]");

    /**
     * Five-thread pool used only by submissionEvalHead, which submits its vertical header merges
     * to it.
     */
    private ExecutorService fixedThreadPool = Executors.newFixedThreadPool(5);
    private final EvaluationAccuracyService tenderAccuracyService;

    private final BillMarkService billMarkService;

    /**
     * Spring constructor injection. The two file-cache services supply the cached section JSON,
     * and tenderAccuracyService supplies the decimal scales that setAccuracy turns into number
     * formats.
     */
    public POIHelper(FileCacheService fileCacheService, StorageService storageService, JFreeCharExcel jFreeCharExcel,
            EvaluationAccuracyService tenderAccuracyService, BillMarkService billMarkService,
            EvaluationFileCacheService evaluationfileCacheService) {
        this.fileCacheService = fileCacheService;
        this.storageService = storageService;
        this.jFreeCharExcel = jFreeCharExcel;

        this.billMarkService = billMarkService;
        this.tenderAccuracyService = tenderAccuracyService;
        this.evaluationfileCacheService = evaluationfileCacheService;
    }

    /**
     * Synchronized because createSubMissionCellStyle overwrites the shared style fields, including
     * theadStyle, which the header loop below reads. Header row 0 comes from the first table
     * entry, data rows follow, and the summary row and response writing come after the loop. Any
     * exception is logged and the method returns without writing anything to the response.
     */
    public synchronized void export4tbq2quote_poi(String treeData, String tableData, String summary, String totalAmount,
            String sheetName, HttpServletResponse response) {
        // Keeps only letters, digits and whitespace so the result is a legal sheet and file name;
        // for example "Bill/No.1 (A)" becomes "BillNo1 A".
        sheetName = CharMatcher.javaLetterOrDigit().or(CharMatcher.whitespace()).retainFrom(sheetName);
        String fileName = sheetName + ".xlsx";

        // Line breaks become spaces. Single quotes are escaped and double quotes are turned into
        // single quotes, so fastjson parses the text as single-quoted JSON. For example
        // {"1":"Bob's"} becomes {'1':'Bob\'s'}.
        tableData = tableData.replaceAll("\r", " ");
        tableData = tableData.replaceAll("\n", " ");
        tableData = tableData.replaceAll("'", "\\\\'");
        tableData = tableData.replaceAll("\"", "'");

        JSONArray table = JSON.parseArray(tableData);

        // Streaming workbook: rows are buffered and flushed to temporary storage, which
        // quotedExportData later releases with dispose().
        SXSSFWorkbook wb = new SXSSFWorkbook();
        try {
            Sheet sheet = wb.createSheet(sheetName);
            CellStyle leftBillItemStyle = POIUtil.quotedBIllitemStyle(wb);
            CellStyle leftHeadingStyle = POIUtil.quotedHeadingStyle(wb);
            CellStyle centerBillItemStyle = POIUtil.quotedCenterStyle(wb);
            CellStyle centerHeadingStyle = POIUtil.quotedHeadStyle(wb);
            CellStyle sumStyle = POIUtil.defaultStyle(wb);
            int headerStart = 0;
            // Must run before the loop, because the header branch below styles cells with the
            // theadStyle field this call assigns.
            createSubMissionCellStyle(wb);
            for (int i = 0; i < table.size(); i++) {
                Row row = sheet.createRow(i);
                JSONObject data = table.getJSONObject(i);
                // The header object (i == 0) contributes every key as a column. Data rows carry
                // two extra metadata keys, "-1" (level) and "-2" (type), that are not written. For
                // example, a data row with keys 0..8, -1 and -2 has size 11, so 9 cells are
                // written.
                int num = data.size();
                if (i != 0) {
                    num = num - 2;
                }
                int c = headerStart;
                for (int j = 0; j < num; j++) {
                    Cell cl;
                    if (i == 0) {
                        // Reads keys "0", "1", … in order, so the JSON keys must be consecutive
                        // column indexes starting at 0.
                        cl = POIUtil.createCell(row, c, data.getString((j) + ""), "#ceffff");
                        // The same theadStyle object is recoloured for every header cell, so all
                        // header cells share one fill.
                        POIUtil.setForegroundColor(theadStyle, "#ceffff");
                        cl.setCellStyle(theadStyle);
                    } else {
                        cl = POIUtil.createCell(row, c, data.getString((j) + ""), "#ffffff");
                        // Row height scales with the length of column "1", the description text.
                        POIUtil.changeRowHeight(row, 1, data.getString("1").length());
                        // Columns 0, 1 and 8 take the left-aligned heading or bill-item variant,
                        // and every other column takes the centred one. Both are chosen from the
                        // row's level and type keys.
                        if (j == 0 || j == 1 || j == 8) {
                            quotedLeftColumnStyle(cl, leftHeadingStyle, leftBillItemStyle, wb, data);
                        } else {
                            quotedCenterColumnStyle(cl, centerBillItemStyle, centerHeadingStyle, wb, data);
                        }
                    }
                    POIUtil.setColumnWidthForQuote(cl);
                    c++;
                }
            }
            // The summary row goes at index table.size(), directly below the last written table
            // row.
            quotedCollection(sheet, response, wb, sumStyle, table.size(), summary, totalAmount);
            quotedExportData(fileName, response, wb);

        } catch (Exception e) {
            logger.error("Export4tbq2evaluation:", e);
            return;
        }
    }

    /**
     * Chooses a centred style from the row's type ("-2") and level ("-1"). A null type leaves the
     * cell's current style. An empty type gives a heading style. Type "1" gets the heading style
     * only when the level parses to 3 or less, so level "4" leaves the cell unchanged. Types "3"
     * and "4" are italic, and any other type uses the bill-item style. A non-numeric level makes
     * Integer.parseInt throw, which ends the export in the caller's catch.
     */
    public void quotedCenterColumnStyle(Cell cl, CellStyle centerBillItemStyle, CellStyle centerHeadingStyle, Workbook wb, JSONObject data) {
        String level = data.getString("-1");
        String type = data.getString("-2");
        if (type != null) {
            if (type.equals("")) {
                cl.setCellStyle(centerHeadingStyle);
            } else {
                if (type.equals("1")) {
                    if (level != null && !level.isEmpty() && Integer.parseInt(level) <= 3) {
                        cl.setCellStyle(centerHeadingStyle);
                    }
                } else {
                    if (type.equals("3") || type.equals("4")) {
                        cl.setCellStyle(POIUtil.simpleItalic_centerStyle(wb));
                    } else {
                        cl.setCellStyle(centerBillItemStyle);
                    }
                }
            }
        }
    }

    /**
     * Left-aligned counterpart of quotedCenterColumnStyle, with the same type and level rules but
     * the left heading, left bill-item and simple italic styles.
     */
    public void quotedLeftColumnStyle(Cell cl, CellStyle leftHeadingStyle, CellStyle leftBillItemStyle, Workbook wb, JSONObject data) {
        String level = data.getString("-1");
        String type = data.getString("-2");
        if (type != null) {
            if (type.equals("")) {
                cl.setCellStyle(leftHeadingStyle);
            } else {
                if (type.equals("1")) {
                    if (level != null && !level.isEmpty() && Integer.parseInt(level) <= 3) {
                        cl.setCellStyle(leftHeadingStyle);
                    }
                } else {
                    if (type.equals("3") || type.equals("4")) {
                        cl.setCellStyle(POIUtil.simpleItalicStyle(wb));
                    } else {
                        cl.setCellStyle(leftBillItemStyle);
                    }
                }
            }
        }
    }

    /**
     * Writes the summary row at index size. The summary text goes in column 0, merged across
     * columns 0–6 (A:G); totalAmount goes in column 7 (H), and an empty bordered cell goes in
     * column 8 (I). All three are filled light blue.
     */
    public void quotedCollection(Sheet sheet, HttpServletResponse response, Workbook wb, CellStyle sumStyle, int size, String summary, String totalAmount) {
        Row row = sheet.createRow(size);
        Cell cl = POIUtil.createCell(row, 0, summary, "#bdd9ef");
        Font summaryf = wb.createFont();
        summaryf.setFontName("Arial");
        summaryf.setFontHeightInPoints((short) 10);// 设置字体大小
        summaryf.setColor(IndexedColors.BLACK.getIndex());
        summaryf.setBold(true);// 粗体显示
        // The font is set after the style is attached; this still works because the cell holds a
        // reference to the same sumStyle object.
        cl.setCellStyle(sumStyle);
        sumStyle.setFont(summaryf);
        POIUtil.setForegroundColor(sumStyle, "#bdd9ef");
        sheet.addMergedRegion(new CellRangeAddress(size, size, 0, 6));

        Cell cl2 = POIUtil.createCell(row, 7, totalAmount, "#bdd9ef");
        // Columns 7 and 8 each get their own style object with thin left and right borders and
        // right alignment.
        CellStyle s12 = POIUtil.defaultStyle(wb);
        s12.setBorderLeft(BorderStyle.THIN);
        s12.setBorderRight(BorderStyle.THIN);
        s12.setAlignment(HorizontalAlignment.RIGHT);
        POIUtil.setForegroundColor(s12, "#bdd9ef");
        cl2.setCellStyle(s12);
        cl2 = POIUtil.createCell(row, 8, "", "#bdd9ef");
        s12 = POIUtil.defaultStyle(wb);
        s12.setBorderLeft(BorderStyle.THIN);
        s12.setBorderRight(BorderStyle.THIN);
        s12.setAlignment(HorizontalAlignment.RIGHT);
        POIUtil.setForegroundColor(s12, "#bdd9ef");
        cl2.setCellStyle(s12);
    }

    /**
     * Writes the workbook to the servlet stream as an attachment. The file name's bytes, in the
     * platform charset, are reinterpreted as ISO-8859-1 so they pass unchanged into the header. An
     * empty name, as in the submission exports, produces "attachment; filename=". IOExceptions are
     * only printed. The finally block always disposes the streaming workbook, so it must not be
     * used after this call.
     */
    public void quotedExportData(String fileName, HttpServletResponse response, SXSSFWorkbook wb) {
        try {
            OutputStream outputStream = response.getOutputStream();
            response.addHeader("Content-Disposition",
                    "attachment; filename=" + new String(fileName.getBytes(), "iso-8859-1"));
            response.setContentType("application/x-excel;charset=GBK");
            wb.write(outputStream);
            outputStream.close();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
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
     * Evaluation export built from three JSON strings. The layout is: rows 0–2 hold the adopted,
     * PTE and supplier banner (evalHead); the table starts at row 3 (evalBillItem); statistics
     * start at row table.size() + 3 (evalAnalysisData). Returns filename on success and null after
     * a logged failure. The parsing on the first lines runs outside the try, so malformed JSON
     * reaches the caller.
     */
    public String export4tbq2evaluation_poi(String supplierData, String tableData, String statisticData, String adopted,
            String pte, String sheetName, String filename, HttpServletResponse response) {
        JSONArray supplier = JSON.parseArray(supplierData);
        JSONArray table = JSON.parseArray(tableData);

        JSONArray statistic = JSON.parseArray(statisticData);
        sheetName = CharMatcher.javaLetterOrDigit().or(CharMatcher.whitespace()).retainFrom(sheetName);

        // Declared as Workbook, not SXSSFWorkbook, so it is written by evalExportData and released
        // only by the close() in finally.
        Workbook wb = new SXSSFWorkbook();
        try {
            Sheet sheet = wb.createSheet(sheetName);
            Row row = sheet.createRow(0);
            evalHead(row, supplier, sheet, adopted, pte);
            evalBillItem(row, sheet, wb, table);
            evalAnalysisData(row, sheet, wb, table.size(), statistic);
            evalExportData(filename, response, wb);
        } catch (Exception e) {
            logger.error("Export4tbq2evaluation:", e);
            return null;
        } finally {
            try {
                if (wb != null) {
                    wb.close();
                }
            } catch (Exception e) {
                logger.error("Close:", e);
            }
        }
        return filename;
    }

    /**
     * Fills the three banner rows. The adopted label goes at column 7, merged H1:K3; the PTE label
     * goes at column 11, merged L1:O3; A1:G3 is merged empty. Supplier entry i goes into sheet row
     * i, from column 15 (P), with each value merged over two columns. Only rows 0–2 exist at this
     * point, so the flow expects at most three supplier entries.
     */
    public void evalHead(Row row, JSONArray supplier, Sheet sheet, String adopted, String pte) {

        // Rows 1 and 2 are created here so the merges cover real rows and sheet.getRow(i) in the
        // loop finds them.
        Row row2 = sheet.createRow(1);
        Row row3 = sheet.createRow(2);
        int adoptNo = 7;
        int pteNo = 11;

        Cell cellAdopted = POIUtil.createCellOld(row, adoptNo, adopted, "#fcffd2");// yellow
        Cell cellPte = POIUtil.createCellOld(row, pteNo, pte, "#e9e9e9");// gray
        sheet.addMergedRegion(CellRangeAddress.valueOf("A1:G3"));
        sheet.addMergedRegion(CellRangeAddress.valueOf("H1:K3"));
        sheet.addMergedRegion(CellRangeAddress.valueOf("L1:O3"));

        for (int i = 0; i < supplier.size(); i++) {
            JSONObject data = supplier.getJSONObject(i);
            int num = data.size();
            int supplierNo = 15;
            for (int j = 0; j < num; j++) {
                row = sheet.getRow(i);
                // Supplier cells alternate between two greys by key parity. For example, key 0
                // goes to P:Q in the lighter grey, key 1 to R:S in the darker grey, key 2 to T:U
                // in the lighter grey again.
                if (j % 2 == 0) {
                    POIUtil.createCellOld(row, supplierNo, data.getString((j) + ""), "#c1c1c1");// grey
                } else {
                    POIUtil.createCellOld(row, supplierNo, data.getString((j) + ""), "#A9A9A9");
                }
                logger.debug("row={} cell[{}]={}", i, supplierNo, row.getCell(supplierNo));
                sheet.addMergedRegion(new CellRangeAddress(i, i, supplierNo, supplierNo + 1));// 供应商合并单元格
                supplierNo = supplierNo + 2;
            }
        }
    }

    /**
     * Writes table rows from sheet row 3. Table entry 0 is the header and gets theadStyle. Every
     * later entry drops its "-1" and "-2" metadata keys and is styled by type and level, with
     * fonts built per cell. Column position decides left or centre alignment, and numeric-looking
     * text in most columns changes alignment again.
     */
    public void evalBillItem(Row row, Sheet sheet, Workbook wb, JSONArray table) {
        CellStyle theadStyle = POIUtil.evalTheadStyle(wb);
        CellStyle headingStyleMore3 = POIUtil.evalHeadStyleMore3(wb);
        CellStyle headingStyleLess3 = POIUtil.evalHeadStyleLess3(wb);
        CellStyle centerStyle = POIUtil.evalCenterStyle(wb);
        CellStyle centerHeadStyle = POIUtil.evalHeadCenterStyle(wb);
        CellStyle billitemStyle = POIUtil.defaultStyle(wb);
        for (int i = 0; i < table.size(); i++) {
            JSONObject data = table.getJSONObject(i);
            int num = data.size();
            logger.debug("data size={} table[{}]={}  ", num, i, data);
            if (i != 0) {
                num = num - 2;
            }
            // Offset 3 leaves rows 0–2 to the banner written by evalHead.
            row = sheet.createRow(i + 3);
            int c = 0;
            logger.debug("Level={}", data.getString("-1"));
            for (int j = 0; j < num; j++) {
                Cell cl;
                if (i == 0) {
                    cl = POIUtil.createCell(row, c, data.getString((j) + ""), "#ceffff");
                    cl.setCellStyle(theadStyle);
                    POIUtil.setForegroundColor(theadStyle, "#ceffff");
                    theadStyle.setAlignment(HorizontalAlignment.LEFT);
                    theadStyle.setBorderLeft(BorderStyle.THIN);
                    theadStyle.setBorderRight(BorderStyle.THIN);
                    theadStyle.setBorderTop(BorderStyle.THIN);
                    theadStyle.setBorderBottom(BorderStyle.THIN);
                    theadStyle.setBottomBorderColor(IndexedColors.GREY_25_PERCENT.index);
                    theadStyle.setTopBorderColor(IndexedColors.GREY_25_PERCENT.index);
                } else {
                    cl = POIUtil.createCellOld(row, c, data.getString((j) + ""), "#ffffff");
                    // Edits below mutate the style object that createCellOld attached to this
                    // cell, not a style built for this row.
                    billitemStyle = cl.getCellStyle();
                    cl.setCellStyle(billitemStyle);
                    POIUtil.setForegroundColor(billitemStyle, "#ffffff");
                    billitemStyle.setWrapText(true);
                    Font f = null;
                    // Description length, from key "1", drives the row-height multiplier.
                    int descLen = data.getString("1").length();// 描述
                    POIUtil.changeRowHeight(row, 1, descLen);

                    String level = data.getString("-1");
                    String type = data.getString("-2");
                    f = wb.createFont();
                    f.setFontName("Arial");
                    f.setFontHeightInPoints((short) 10);// 设置字体大小
                    f.setColor(IndexedColors.BLACK.getIndex());

                    // Fonts depend on type: types "3" and "4" are italic; every type except "2",
                    // "3" and "4" is underlined; so types "1" and "" are underlined.
                    if (type != null) {
                        if (type.equals("3") || type.equals("4")) {
                            f.setItalic(true); // 斜体
                        }
                        if (!(type.equals("2") || type.equals("3") || type.equals("4"))) {
                            f.setUnderline(Font.U_SINGLE);
                        }
                        // Type "1" at level 3 or less uses headingStyleLess3. Type "" uses
                        // headingStyleMore3. Level text must parse as an integer when type is "1".
                        if (type.equals("1") && level != null && !level.isEmpty() && Integer.parseInt(level) <= 3) {
                            // 3级及以内的标题
                            cl.setCellStyle(headingStyleLess3);
                        }
                        if (type.equals("")) {
                            // 大于3级的标题
                            cl.setCellStyle(headingStyleMore3);
                        }
                    }
                    // Columns 0, 1, 10, 14 and 18 are the left-aligned text columns and take the
                    // per-cell font. Other columns are centred, using centerHeadStyle for heading
                    // types "1" and "" and centerStyle otherwise.
                    if (j == 0 || j == 1 || j == 10 || j == 14 || j == 18) {
                        headingStyleMore3.setAlignment(HorizontalAlignment.LEFT);
                        billitemStyle.setAlignment(HorizontalAlignment.LEFT);
                        billitemStyle.setAlignment(HorizontalAlignment.LEFT);
                        billitemStyle.setFont(f);
                    } else {
                        if (type.equals("1") || type.equals("")) {
                            centerHeadStyle.setFont(POIUtil.evalHeadingF(wb));
                            cl.setCellStyle(centerHeadStyle);
                        } else {
                            cl.setCellStyle(centerStyle);
                        }
                    }
                }
                // Every column after the first gets thin grey borders on billitemStyle, the style
                // taken from the current cell in data rows.
                if (j > 0) {
                    POIUtil.setForegroundColor(billitemStyle, "#ffffff");
                    billitemStyle.setBorderLeft(BorderStyle.THIN);
                    billitemStyle.setBorderRight(BorderStyle.THIN);
                    billitemStyle.setBorderTop(BorderStyle.THIN);
                    billitemStyle.setBorderBottom(BorderStyle.THIN);
                    billitemStyle.setBottomBorderColor(IndexedColors.GREY_25_PERCENT.index);
                    billitemStyle.setTopBorderColor(IndexedColors.GREY_25_PERCENT.index);
                }
                // For columns other than 0, 1 and 3, commas are removed before the numeric test.
                // For example "1,234.50" is tested as "1234.50", and a numeric result sets left
                // alignment.
                if (j > 0 && j != 1 && j != 3) {
                    String content = data.getString((j) + "");
                    if (content == null || content.equals("")) {

                    } else {
                        content = content.replaceAll(",", "");
                        boolean isNumeric = StringUtil.isNumeric(content);
                        if (isNumeric) {
                            billitemStyle.setAlignment(HorizontalAlignment.LEFT);
                        }
                    }
                }

                POIUtil.setColumnWidth(cl);
                c++;
            }
        }
    }

    /**
     * Appends statistic rows from row tableSize + 3, after the banner and the table. Statistic row
     * 0 puts its label in column 0, merged across 7 columns, and writes its remaining keys from
     * column 7 on light blue. Later rows merge the label across 11 columns, skip keys 1 and 2, and
     * write from key 3 at column 9. Their fill alternates: even rows grey, odd rows white. A null
     * statistic array writes nothing.
     */
    public void evalAnalysisData(Row row, Sheet sheet, Workbook wb, int tableSize, JSONArray statistic) {
        int nextRow = tableSize + 3;
        int analysisSize = statistic == null ? 0 : statistic.size();
        for (int i = 0; i < analysisSize; i++) {
            JSONObject data = statistic.getJSONObject(i);
            int num = data.size();
            row = sheet.createRow(nextRow);
            int c = 0;
            for (int j = 0; j < num; j++) {
                if (j == 0) {
                    if (i == 0) {
                        Cell cl = POIUtil.createCellOld(row, c, data.getString((j) + ""), "#bdd9ef");
                        Font f = wb.createFont();
                        f.setFontName("Arial");
                        f.setFontHeightInPoints((short) 10);// 设置字体大小
                        f.setColor(IndexedColors.BLACK.getIndex());
                        f.setBold(true);
                        CellStyle s1 = cl.getCellStyle();
                        s1.setFont(f);
                        sheet.addMergedRegion(new CellRangeAddress(nextRow, nextRow, c, c + 6));
                        c = 7;
                    } else {
                        Cell cl;
                        if (i % 2 == 0) {
                            cl = POIUtil.createCellOld(row, c, data.getString((j) + ""), "#D3D3D3");
                        } else {
                            cl = POIUtil.createCellOld(row, c, data.getString((j) + ""), "#ffffff");
                        }
                        CellStyle s1 = cl.getCellStyle();
                        Font f = wb.createFont();
                        f.setFontName("Arial");
                        f.setFontHeightInPoints((short) 10);// 设置字体大小
                        f.setColor(IndexedColors.BLACK.getIndex());
                        f.setBold(true);
                        s1.setFont(f);
                        sheet.addMergedRegion(new CellRangeAddress(nextRow, nextRow, c, c + 10));
                        c = 9;
                        // Together with the loop increment, this moves to key 3. For example, a
                        // row with keys 0..5 writes the label, then keys 3, 4 and 5 at columns 9,
                        // 10 and 11.
                        j = j + 2;
                    }

                } else {
                    String content;
                    content = data.getString((j) + "");
                    Cell cl;
                    if (i == 0) {
                        cl = POIUtil.createCellOld(row, c, content, "#bdd9ef");
                    } else {
                        if (i % 2 == 0) {
                            cl = POIUtil.createCellOld(row, c, content, "#D3D3D3");
                        } else {
                            cl = POIUtil.createCellOld(row, c, content, "#ffffff");
                        }

                    }
                    // Value cells get thin left and right borders and right alignment on the style
                    // createCellOld attached.
                    CellStyle s1 = cl.getCellStyle();
                    s1.setBorderLeft(BorderStyle.THIN);
                    s1.setBorderRight(BorderStyle.THIN);
                    s1.setAlignment(HorizontalAlignment.RIGHT);
                    c++;
                }
            }
            nextRow++;
        }
    }

    /**
     * Same streaming as quotedExportData, but with an "application/vnd.ms-excel" content type and
     * no dispose(); the calling method closes the workbook in its finally.
     */
    public void evalExportData(String filename, HttpServletResponse response, Workbook wb) {
        try {
            OutputStream out = response.getOutputStream();
            response.addHeader("Content-Disposition",
                    "attachment; filename=" + new String(filename.getBytes(), "iso-8859-1"));
            response.setContentType("application/vnd.ms-excel;charset=GBK");
            wb.write(out);
            out.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Creates every shared CellStyle field on the given workbook. Cell styles belong to one
     * workbook, so this must run again for each new workbook before any submission, evaluation or
     * AI styling helper runs. setAccuracy later adjusts data formats on several of these fields.
     */
    public void createSubMissionCellStyle(Workbook wb) {
        leftHeadingSubMissionStyle = POIUtil.quotedHeadingStyle(wb);
        centerHeadingSubMissionStyle = POIUtil.quotedHeadStyle(wb);
        centerHeadingIntegerSubMissionStyle = POIUtil.quotedHeadIntegerStyle(wb);
        leftBillItemSubMissionStyle = POIUtil.quotedBIllitemStyle(wb);
        centerBillItemSubMissionStyle = POIUtil.quotedCenterStyle(wb);
        quotedSubMissionBackgroudStyle = POIUtil.quotedCenterBackgroundStyle(wb);
        centerBillItemIntegerSubMissionStyle = POIUtil.quotedCenterIntegerStyle(wb);
        // Kept in two fields: the formatting helpers later set data formats on
        // italicCenterSubMissionStyle only, never on italicCenterNormalStyle.
        italicCenterSubMissionStyle = POIUtil.simpleItalic_centerStyle(wb); // 非独立数据
        italicCenterNormalStyle = POIUtil.simpleItalic_centerStyle(wb);
        simpleItalicBackgroudStyle = POIUtil.simpleItalicBackgroudStyle(wb);
        italicSubMissionStyle = POIUtil.simpleItalicStyle(wb);
        sumSubMissionStyle = POIUtil.submissionCollectionHasBorder(wb);// 合计、汇总、小节等数据 有边框
        sumSubMissionStyleNoBorder = POIUtil.submissionCollection(wb);// 合计、汇总、小节等数据 无边框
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

        evalUnQuotedStyle = POIUtil.evalUnQuotedStyle(wb);
        maxStyle = POIUtil.highestStyle(wb);
        minStyle = POIUtil.minimumStyle(wb);

        leftAIBillStyle = POIUtil.leftAIBillStyle(wb);
        leftAIRankStyle = POIUtil.leftAIRankStyle(wb);
        centerAIBillStyle = POIUtil.centerAIBillStyle(wb);
        centerAIRankStyle = POIUtil.centerAIRankStyle(wb);
        centerAIRankHighestStyle = POIUtil.centerAIRankHighestStyle(wb);
        centerAIRankLowestStyle = POIUtil.centerAIRankLowestStyle(wb);

        // Supplier banner fills are given explicitly; getSupplierBackGroundColor alternates the
        // first two.
        supplierBackGroudStyleOdd = POIUtil.supplierBackGroudStyleOdd(wb, "#c1c1c1");
        supplierBackGroudStyleEven = POIUtil.supplierBackGroudStyleEven(wb, "#A9A9A9");
        supplierBackGroudStylePte = POIUtil.supplierBackGroudStylePte(wb, "#e9e9e9");

        rateEvalStyle = POIUtil.quotedCenterStyleRate(wb);
        amountEvalStyle = POIUtil.quotedCenterStyleAmount(wb);
        qtyEvalStyle = POIUtil.quotedCenterStyleQty(wb);

        centerAIBillPercentStyle = POIUtil.centerAIBillPercentStyle(wb);
        centerAIElementPercentStyle = POIUtil.quotedCenterPercentStyle(wb);
        centerAIElementStyle = POIUtil.centerAIElementStyle(wb);

        rateEvalStyleColl = POIUtil.quotedCenterStyleRateColl(wb);
        amountEvalStyleColl = POIUtil.quotedCenterStyleAmountColl(wb);
        qtyEvalStyleColl = POIUtil.quotedCenterStyleQtyColl(wb);

    }

    /**
     * Every CellStyle field from here on is assigned only in createSubMissionCellStyle and is null
     * until it runs.
     */
    CellStyle leftBillItemSubMissionStyle;
    CellStyle leftHeadingSubMissionStyle;
    CellStyle centerBillItemSubMissionStyle;
    CellStyle quotedSubMissionBackgroudStyle;
    CellStyle centerHeadingSubMissionStyle;
    CellStyle centerBillItemIntegerSubMissionStyle;
    CellStyle centerHeadingIntegerSubMissionStyle;
    CellStyle sumSubMissionStyle;
    CellStyle sumSubMissionStyleNoBorder;
    CellStyle italicCenterSubMissionStyle;
    CellStyle italicCenterNormalStyle;// 电子招标书格式--合计、汇总、小节 非独立数据斜体
    CellStyle simpleItalicBackgroudStyle;// 电子招标书格式--普通材料、机械、停余等斜体背景
    CellStyle italicSubMissionStyle;// 电子招标书格式--普通名斜体

    CellStyle supplierBackGroudStyleOdd;// 单数供应商背景颜色
    CellStyle supplierBackGroudStyleEven;// 偶数供应商背景颜色
    CellStyle supplierBackGroudStylePte;// PTE颜色

    /**
     * Shared header style. Many helpers set its foreground to the same light cyan before each use,
     * so all header cells in a workbook share one object.
     */
    CellStyle theadStyle;

    // 细项信息
    CellStyle breakdownHeadStyle;
    CellStyle breakdownBIllitemStyle;
    CellStyle breakdownTotalStyle;
    CellStyle breakdownBackgroundStyle;
    CellStyle breakdownBIllitemLeftStyle;
    /**
     * Receives the rate number format from setFormatForCol and marks the last Extracted-rate row
     * of a breakdown.
     */
    CellStyle breakdownRateTotal;

    // 电子标书格式townhouse
    CellStyle townhouseDesLeft;
    CellStyle townhouseDesLeftTop;
    CellStyle townhouseDesLeftBottom;
    CellStyle townhouseDesRight;
    CellStyle townhouseDesRightTop;
    CellStyle townhouseDesRightBottom;

    CellStyle townhouseAmount;
    CellStyle townhouseRate;
    CellStyle townhouseSumAmount;

    // 电子评标表
    CellStyle evalUnQuotedStyle;
    /**
     * Applied by setHighestOrMin together with an up or down arrow that replaces the cell text.
     */
    CellStyle maxStyle;
    CellStyle minStyle;

    // ai
    CellStyle leftAIBillStyle;
    CellStyle leftAIRankStyle;
    CellStyle centerAIBillStyle;
    CellStyle centerAIRankStyle;
    CellStyle centerAIRankHighestStyle;
    CellStyle centerAIRankLowestStyle;

    /**
     * Given number formats from the project's accuracy scales in setAccuracy, and used for qty,
     * rate and amount cells in the evaluation sheets.
     */
    CellStyle rateEvalStyle;
    CellStyle amountEvalStyle;
    CellStyle qtyEvalStyle;

    // 百分号颜色
    CellStyle centerAIBillPercentStyle;
    CellStyle centerAIElementPercentStyle;
    CellStyle centerAIElementStyle;

    // 合计，单价综合颜色
    CellStyle rateEvalStyleColl;
    CellStyle amountEvalStyleColl;
    CellStyle qtyEvalStyleColl;

    /**
     * Tender-submission export from the cached project data. Returns without writing a response
     * when no cache exists. Each section becomes a sheet named through NormalArea.filterName, with
     * the same name map passed for every section. Sections carrying "breakdownWidth" use the
     * breakdown layout. Column A is hidden afterwards because it holds the import identifiers.
     */
    public synchronized void exportSubmissionQuoted(int projectId, String leftElementId, String leftElementType,

            HttpServletResponse response) {
        JSONArray sections = null;
        try {
            sections = fileCacheService.loadTenderExcelData(projectId);
            if (sections == null) {
                return;
            }
            // The styles created next are bound to this workbook, so they must be recreated here
            // rather than reused from an earlier export.
            SXSSFWorkbook wb = new SXSSFWorkbook();
            createSubMissionCellStyle(wb);
            Map<String, Integer> sheetName = new HashMap<String, Integer>();
            for (int k = 0; k < sections.size(); k++) {
                JSONObject sectionData = sections.getJSONObject(k);
                String type = sectionData.getString("type");
                Integer breakdown = sectionData.getInteger("breakdownWidth");
                Sheet sheet = wb
                        .createSheet(NormalArea.filterName(sectionData.getString("name"), Integer.parseInt(type), sheetName));
                // A non-null breakdownWidth is what exportBreakSheet relies on when it unboxes it
                // to an int.
                if (null != breakdown) {
                    exportBreakSheet(k, wb, sections, sheetName, sheet);
                } else {
                    exportNoBreakSheet(k, wb, sections, sheetName, sheet);
                }
                // Hidden, not removed, so the import can still read the identifiers written to
                // column A.
                sheet.setColumnHidden(0, true);
            }
            quotedExportData("", response, wb);
        } catch (Exception e) {
            logger.error("Export4tbq2evaluation:", e);
        }
    }

    /**
     * Stacks each page of the section's "tables" below the previous one. submissionHeadHasBreak
     * returns the absolute first data row, and submissionBillItemHasBreak returns how many rows
     * the data took after breakdown expansion, so their sum is the next free row. setAttention
     * receives breakdown - 1 because the description column widens by that many sheet columns.
     */
    public void exportBreakSheet(int k, Workbook wb, JSONArray sections, Map<String, Integer> sheetName, Sheet sheet) {
        JSONObject sectionData = sections.getJSONObject(k);
        String type = sectionData.getString("type");
        Integer breakdown = sectionData.getInteger("breakdownWidth");
        JSONArray pages = JSON.parseArray(sectionData.getString("tables"));
        int rowIndex = 0;
        for (int i = 0; i < pages.size(); i++) {
            JSONObject page = pages.getJSONObject(i);
            JSONArray table = JSON.parseArray(page.getString("datas"));
            JSONArray colNames = JSON.parseArray(page.getString("columns"));

            List<String> subHead = new ArrayList<String>();

            int colSize = submissionHeadHasBreak(sheet, page, wb, rowIndex, subHead, breakdown);
            // 表格数据
            int dataRowSize = submissionBillItemHasBreak(table, sheet, wb, colSize, type, colNames, subHead, breakdown);
            // 获取弹出提示
            setAttention(sheet, wb, rowIndex, subHead, breakdown - 1);
            // 设置打印和分页
            rowIndex = colSize + dataRowSize;
            // A manual page break after each page, with landscape printing; the repeated
            // setLandscape call just sets the same flag again.
            sheet.setRowBreak(rowIndex);
            sheet.getPrintSetup().setLandscape(true);// 横向打印
        }
    }

    /**
     * Same page stacking as exportBreakSheet, but each table entry occupies exactly one sheet row,
     * so the next page starts at colSize + table.size().
     */
    public void exportNoBreakSheet(int k, Workbook wb, JSONArray sections, Map<String, Integer> sheetName, Sheet sheet) {
        JSONObject sectionData = sections.getJSONObject(k);
        String type = sectionData.getString("type");
        JSONArray pages = JSON.parseArray(sectionData.getString("tables"));
        int rowIndex = 0;
        for (int i = 0; i < pages.size(); i++) {
            JSONObject page = pages.getJSONObject(i);
            JSONArray table = JSON.parseArray(page.getString("datas"));
            JSONArray colNames = JSON.parseArray(page.getString("columns"));
            List<String> subHead = new ArrayList<String>();
            int colSize = submissionHead(sheet, page, wb, rowIndex, subHead);
            // 表格数据
            submissionBillItem(table, sheet, wb, colSize, type, colNames, subHead);
            // 获取弹出提示
            setAttention(sheet, wb, rowIndex, subHead, 0);
            // 设置打印和分页
            rowIndex = colSize + table.size();
            sheet.setRowBreak(rowIndex);
            sheet.getPrintSetup().setLandscape(true);// 横向打印
        }
    }

    /**
     * Reserves two blank rows at rowIndex (the note row and a spacer), so the header starts at
     * rowIndex + 2. A missing "colLayer" or "1" means a one-row header; any other value gives a
     * two-row header.
     */
    public int submissionHeadHasBreak(Sheet sheet, JSONObject page, Workbook wb, int rowIndex, List<String> subHead, int breakdown) {
        // 表头细项
        int headStart = createBlankRow(sheet, rowIndex);
        int startRow = headStart + rowIndex;
        boolean nonExtend = null == page.getString("colLayer") || page.getString("colLayer").equals("1");
        if (nonExtend) {
            // 无需扩展
            return oneRowHead(sheet, breakdown, subHead, page, rowIndex, startRow);
        }
        // 需要扩展
        return manyRowHead(sheet, breakdown, subHead, page, rowIndex, startRow);
    }

    /**
     * One-row header. The description column expands into breakdown merged sheet columns, and
     * every other column takes one. subHead gets one name per JSON column, not per sheet column.
     * For example, columns item, description, unit, rate with breakdown 5 give item at 0,
     * description at 1–5, unit at 6 and rate at 7. The last colNames entry is never read.
     */
    public int oneRowHead(Sheet sheet, int breakdown, List<String> subHead, JSONObject page, int rowIndex, int startRow) {
        Row row = sheet.createRow(startRow);
        JSONArray colNames = JSON.parseArray(page.getString("columns"));
        // 增加隐藏列字段 description#unit#rate#amount#0.LSTotalAmt_GMP#0.LSTotalAmtTax_LUMPSUM#0.LSTotalAmtPercent_LUMPSUM_1
        String hideColumn = composeHideCol(colNames);
        int realIndex = 0;
        for (int index = 0; index < colNames.size() - 1; index++) {
            JSONObject colData = colNames.getJSONObject(index);
            Cell threadCell = null;
            // breakdown列扩展
            if (colData.getString("name").equals("description")) {
                // The merge ends at realIndex + breakdown - 1. Adding breakdown - 1 here and the
                // ++ below moves realIndex to the first column after the span.
                mergeBreakdownCol(row, null, threadCell, breakdown, colData, startRow, startRow, realIndex, realIndex + (breakdown - 1));
                realIndex = realIndex + (breakdown - 1);
            } else {
                threadCell = POIUtil.createCell(row, realIndex, colData.getString("value"), "#ceffff");
                threadCell.setCellStyle(theadStyle);
            }
            subHead.add(colData.getString("name"));
            realIndex++;
        }
        // 增加hide
        row.getCell(0).setCellValue(row.getCell(0).getStringCellValue() + hideColumn + "_break");
        // Returns the index of the row after the header, i.e. the first data row.
        return row.getRowNum() + 1;
    }

    /**
     * Two-row header on startRow and startRow + 1. Plain columns merge vertically. The description
     * merges breakdown columns wide over both rows. Each column with children puts its label over
     * two columns of the top row and its child labels below. Each such group adds "#code=showName"
     * to the hidden id, and subHead gets its qtyName when present plus its amoutName, not the
     * child labels.
     */
    public int manyRowHead(Sheet sheet, int breakdown, List<String> subHead, JSONObject page, int rowIndex, int startRow) {
        JSONArray colNames = JSON.parseArray(page.getString("columns"));
        // 增加隐藏列字段 description#unit#rate#amount#0.LSTotalAmt_GMP#0.LSTotalAmtTax_LUMPSUM#0.LSTotalAmtPercent_LUMPSUM_1
        String hideColumn = composeHideCol(colNames);
        int endRow = startRow + 1;
        Row row = sheet.createRow(startRow);
        Row subRow = sheet.createRow(endRow);
        int colIndex = 0, h = 0;
        // description_0.LSTotalAmt_GMP#0.LSTotalAmtTax_LUMPSUM_1
        String exlHideId = "";
        for (; h < colNames.size() - 1; h++) {
            JSONObject colData = colNames.getJSONObject(h);
            Cell threadCell = POIUtil.createCellOld(row, colIndex, colData.getString("value"), "#ceffff");
            POIUtil.setForegroundColor(theadStyle, "#ceffff");
            threadCell.setCellStyle(theadStyle);
            // breakdown列扩展
            if (colData.getString("name").equals("description")) {
                mergeBreakdownCol(row, subRow, threadCell, breakdown, colData, startRow, endRow, colIndex,
                        colIndex + (breakdown - 1));
                subHead.add(colData.getString("name"));
                colIndex = colIndex + breakdown;
            } else if (null == colData.getString("children")) {
                // 跨行
                threadCell = POIUtil.createCellOld(subRow, colIndex, "", "#ceffff");
                threadCell.setCellStyle(theadStyle);
                sheet.addMergedRegion(new CellRangeAddress(startRow, endRow, colIndex, colIndex));
                colIndex++;
                subHead.add(colData.getString("name"));
            } else {
                // Writes the group label again one column to the right, inside the two-column
                // merge added next; the visible text remains the copy at colIndex.
                Cell cellFirst = POIUtil.createCellOld(row, colIndex + 1, colData.getString("value"), "#c1c1c1");
                cellFirst.setCellStyle(theadStyle);
                sheet.addMergedRegion(new CellRangeAddress(startRow, startRow, colIndex, colIndex + 1));// 供应商合并单元格 单数
                JSONArray children = JSON.parseArray(colData.getString("children"));
                // Collects one "#code=showName" pair per supplier group; the leading "#" is
                // stripped before writing.
                exlHideId = exlHideId + "#" + colData.getString("code").toString() + "=" + colData.getString("showName");
                if (colData.getString("qtyName") != null) {
                    subHead.add(colData.getString("qtyName"));
                }
                subHead.add(colData.getString("amoutName"));
                for (int index = 0; index < children.size(); index++) {
                    Cell cellSecond = POIUtil.createCellOld(subRow, colIndex + index, children.get(index).toString(),
                            "#ceffff");
                    cellSecond.setCellStyle(theadStyle);
                }

                // Advances by the child count, while the merge above always spans two columns.
                colIndex += children.size();
            }
        }
        if (exlHideId != "") {
            // The sub-row is updated first and both lines read the top row's original column-A
            // text, so both cells get the same value. For example, signature
            // "_Description#Unit#Rate#Amount" and ids "#S1=Alpha" give "…Amount_S1=Alpha_break".
            // Reversing the two lines would make the sub-row repeat the suffix twice.
            subRow.getCell(0).setCellValue(row.getCell(0).getStringCellValue() + hideColumn + "_" + exlHideId.substring(1)
                    + "_break");
            row.getCell(0).setCellValue(row.getCell(0).getStringCellValue() + hideColumn + "_" + exlHideId.substring(1)
                    + "_break");
        }
        // Returns the first data row: the header's first row plus the "colLayer" count, e.g. 2
        // gives startRow + 2.
        return row.getRowNum() + Integer.parseInt(page.getString("colLayer"));
    }

    /**
     * Writes the column label into every cell of the span on both rows, so every part of the
     * merged area carries the header style, then merges rows startRow..endRow and columns
     * startCol..endCol. The threadCell parameter is only a local copy; the caller's variable is
     * not changed.
     */
    public void mergeBreakdownCol(Row row, Row subRow, Cell threadCell, int breakdown, JSONObject colData, int startRow,
            int endRow, int startCol, int endCol) {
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

    public int submissionBillItemHasBreak(JSONArray table, Sheet sheet, Workbook wb, int rowSize, String type,
            JSONArray colNames, List<String> subHead, int breakdown) {
        Row row = null;
        JSONObject data = null;
        DataFormat format = wb.createDataFormat();
        // breakRow counts the extra sheet rows taken by breakdown items so later table rows shift
        // down. result starts at table.size() and grows by the same amount.
        int breakRow = 0;
        int result = table.size();
        // Stops before the last entry, which is the total row written by collectionRowDataHasBreak
        // after the loop.
        for (int i = 0; i < table.size() - 1; i++) {
            row = sheet.createRow(i + rowSize + breakRow);
            data = table.getJSONObject(i);
            int c = 0;
            boolean isItem = false;// item为16的时候给unit和rate单元格背景色
            String unique_id = data.getString("0");
            int rateAmount = 0;
            boolean hasUnit = false;
            String exColIndex = "";
            // f1b16205c0bf7c5d80291cbf3288717e#1#2#BF#LS#0
            int priceType = data.getInteger("-1");
            String billItemId = null == data.getString("-2") ? "" : data.getString("-2");
            // Three keys are metadata: "-1", "-2" and the report-item type stored under key
            // showDataSize. For example, keys 0..9, -1 and -2 (size 12) show keys 0..8 and read
            // the type from "9".
            int showDataSize = data.size() - 3;
            // Starts past every column, so no column counts as lying after the description until
            // the description itself is reached.
            int breakIndex = showDataSize;
            String repIteType = data.getString(showDataSize + "");
            for (int j = 0; j < showDataSize; j++) {
                String value = data.getString(j + "");
                boolean isDes = subHead.get(j).equals("description");
                if (isDes) {
                    breakIndex = j;
                }
                // Columns after the description are shifted right by breakdown - 1 in
                // createCellHasBreak.
                boolean greatBeakIndex = j > breakIndex;
                String colName = subHead.get(j).toLowerCase();
                // 设置值
                Cell cl = createCellHasBreak(sheet, isDes, row, c, repIteType, value, breakdown, i + rowSize + breakRow,
                        showDataSize, unique_id, billItemId, greatBeakIndex);
                // Type "16" rows hold a JSON Itembreakdown list in the description and take one
                // sheet row per item. Four items add three rows to breakRow and result. For these
                // rows only the column counter advances; the styling steps in the else branch are
                // skipped.
                if ("16".equals(repIteType)) {
                    if (colName.contains("description")) {
                        List<Itembreakdown> itembreakdown = JSON.parseArray(value, Itembreakdown.class);
                        breakRow = breakRow + itembreakdown.size() - 1;
                        result = result + itembreakdown.size() - 1;
                    }
                    c++;
                } else {
                    // 设置背景色
                    rateAmount = setCellStyleForSubmissQuoted(data, cl, colName, wb, isDes, rateAmount);
                    // 判读需不需要设置evelRow的背景色
                    rateAmount = operateRateItemBreak(i, j, rowSize + breakRow, repIteType, subHead, sheet, rateAmount,
                            cl.getColumnIndex());
                    // item item 所在行设置背景
                    if (subHead.get(j).contains("unit")) {
                        // Remembers that a unit column exists; setHideColValue encodes this as
                        // "_2", and its absence as "_1".
                        hasUnit = true;
                        if (data.getString(j + "").toLowerCase().equals("item")) {
                            isItem = true;
                        }
                    }
                    // Rows without an identifier are headings or text and skip the unit-is-"item"
                    // rule.
                    if (!"".equals(unique_id)) {
                        rateAmount = setUnitIsItem(isItem, priceType, cl, rateAmount, colName);
                    }
                    // external amount
                    rateAmount = setExColAmount(priceType, j, cl, rateAmount, colName, value);
                    // item rate 背景色 或者 有值 并且为16
                    setBackColorForBreakAndOthers(subHead, j, cl, sheet, i, rowSize, data, unique_id);
                    // 列宽度
                    if (colName.contains("description")) {
                        // The description drives the row height, using the report-item type stored
                        // under key showDataSize.
                        setRowHeight(row, value, data.getString(showDataSize + ""));
                        c++;
                    } else {
                        setColWidth(j, subHead, type, cl);
                        exColIndex = getExColNameIndex(colNames, exColIndex, j);
                        c++;
                    }
                }
            }
            // 供应商隐藏列
            setHideColValue(unique_id, repIteType, rateAmount, exColIndex, hasUnit, row);

        }
        // The total row goes below all expanded rows. The value 3 tells it how many trailing
        // metadata keys to leave out.
        collectionRowDataHasBreak(sheet, table.getJSONObject(table.size() - 1),
                sheet.createRow(table.size() - 1 + rowSize + breakRow), breakdown, subHead, 3);
        // Number of sheet rows used by this page's data, including breakdown rows and the total
        // row.
        return result;
    }

    /**
     * Multiplies the row's current height by an estimated line count from the text length, after
     * line breaks become spaces. Types 7 to 11 assume about 115 characters per line: length 300
     * gives 1 + 2 = 3, length 500 gives 1 + 4 - 1 = 4, length 700 gives 1 + 6 - 2 = 5. Other
     * types: length 250 gives 1 + 2 = 3, length 150 gives 2, and 100 or fewer characters leave the
     * height unchanged. A non-null, non-numeric type makes parseInt throw.
     */
    public void setRowHeight(Row row, String cellValue, String type) {
        int height = 1;
        if (Objects.isNull(cellValue)) {

        } else {
            cellValue = cellValue.replaceAll("\\r\\n", " ");
            cellValue = cellValue.replaceAll("\\r", " ");
            cellValue = cellValue.replaceAll("\\n", " ");
            if (null != type && (Integer.parseInt(type) >= 7 && Integer.parseInt(type) <= 11)) {
                if (cellValue.length() > 600) {
                    height = height + cellValue.length() / 115 - 2;
                } else {
                    if (cellValue.length() > 451) {
                        height = height + cellValue.length() / 113 - 1;
                    } else {
                        if (cellValue.length() > 115) {
                            height = height + cellValue.length() / 115;
                        } else {
                            height = height + cellValue.length() / 115;
                        }
                    }
                }
            } else {
                if (cellValue.length() > 199) {
                    height = height + cellValue.length() / 100;
                } else {
                    if (cellValue.length() > 107) {
                        height = height + cellValue.length() / 107;
                    } else {
                        height = height + cellValue.length() / 107;
                    }

                }
            }
        }
        // Multiplies rather than sets, so calling this twice on the same row compounds the height.
        if (height > 1) {
            row.setHeight((short) (row.getHeight() * height));
        }
    }

    /**
     * Writes one logical cell in the breakdown layout. A type-16 description expands into one
     * sheet row per breakdown item across breakD columns (item, description, percentage, unit,
     * rate), blanks the trailing columns, tags each item row in column A and merges the other
     * columns vertically. A plain description merges breakD columns horizontally. Other columns
     * land at c, or at c + breakD - 1 once past the description.
     */
    @SuppressWarnings("deprecation")
    public Cell createCellHasBreak(Sheet sheet, boolean isDes, Row row, int c, String repIteType, String cellValue, int breakD,
            int rowSize, int dataSize, String unique, String billItemId, boolean greatBeakIndex) {
        Cell cl = null;
        if (isDes) {
            if ("16".equals(repIteType)) {
                List<Itembreakdown> itembreakdown = JSON.parseArray(cellValue, Itembreakdown.class);
                for (int i = 0; i < itembreakdown.size(); i++) {
                    Itembreakdown item = itembreakdown.get(i);
                    // Item 0 uses the caller's own row index rowSize, so the item rows start on
                    // the bill row itself.
                    Row breakR = sheet.createRow(rowSize + i);
                    for (int colI = 0; colI < breakD; colI++) {
                        Cell cell = POIUtil.createCell(breakR, c + colI, cellValue, "#ffffff");
                        // 底色
                        if (i == 0 || i == itembreakdown.size() - 1) {
                            cell.setCellStyle(breakdownTotalStyle);
                        } else {
                            cell.setCellStyle(breakdownBIllitemStyle);
                        }
                        // 原第一行
                        if (colI == 0) {
                            cell.setCellValue(item.item);
                        }
                        if (colI == 1) {
                            cell.setCellValue(item.description);
                            // Column width 12984 is in 1/256 of a character, about 50 characters,
                            // for the item description.
                            cell.getSheet().setColumnWidth(cell.getColumnIndex(), 12984);
                            if (i > 0 && i < itembreakdown.size() - 1) {
                                cell.setCellStyle(breakdownBIllitemLeftStyle);
                            }
                        }
                        // 原第二行
                        if (colI == 2) {
                            cell.setCellValue(item.percentageExpr);
                            // 若为百分比底色
                            if (i > 0 && i < itembreakdown.size() - 1
                                    && (item.rateType.intValue() == 1 || item.rateType.intValue() == 2)) {
                                // Middle items whose rateType is 1 or 2 get the background style
                                // that marks cells to fill in.
                                cell.setCellStyle(breakdownBackgroundStyle);
                            }
                        }
                        if (colI == 3) {
                            cell.setCellValue(item.unit);
                        }
                        if (colI == 4) {
                            cell.setCellValue(item.rateExpr);
                            // 若有值底色
                            if (i > 0 && (item.rateType.intValue() == 1 || item.rateType.intValue() == 2)) {
                                // On the rate column this marks rateType 1 or 2 for every item
                                // after the first, including the total line.
                                cell.setCellStyle(breakdownBackgroundStyle);
                            }
                            cell.getSheet().setColumnWidth(3256, 20);
                        }
                    }
                    // Blank cells for the data columns after the description. For example,
                    // showDataSize 9 and c 2 give 6 columns, written at sheet columns c + breakD …
                    // e.g. 7–12 when breakD is 5.
                    for (int colI = 0; colI < dataSize - (c + 1); colI++) {
                        Cell cell = POIUtil.createCell(breakR, c + breakD + colI, "", "#ffffff");
                        cell.setCellStyle(centerBillItemSubMissionStyle);
                    }
                    // Each item row gets its own import tag: the row id, "_1_1_break_", the item
                    // position and the bill item id.
                    breakR.createCell(0).setCellValue(unique + "_1_1_break_" + i + "_" + billItemId);
                }
                // Merges columns 1 to c - 1, those before the description, down through all item
                // rows. Column 0 is left out because every item row keeps its own tag.
                for (int h = 1; h < c; h++) {
                    sheet.addMergedRegion(new CellRangeAddress(rowSize, rowSize + itembreakdown.size() - 1, h, h));
                }
                // 细项之后的各列跨行
                for (int colI = 0; colI < dataSize - (c + 1); colI++) {
                    // Trailing columns are merged down the same rows so each bill value shows once
                    // beside the whole breakdown.
                    int colStart = c + breakD + colI;
                    sheet.addMergedRegion(new CellRangeAddress(rowSize, rowSize + itembreakdown.size() - 1, colStart, colStart));
                }
            } else {
                // A non-breakdown description fills breakD cells with the same text and style,
                // then merges them into one wide cell.
                for (int colI = 0; colI < breakD; colI++) {
                    cl = POIUtil.createCell(row, c + colI, cellValue, "#ffffff");
                    submissionLeftColumnStyle(cl, leftHeadingSubMissionStyle, leftBillItemSubMissionStyle, sheet.getWorkbook(),
                            repIteType);
                }
                sheet.addMergedRegion(new CellRangeAddress(row.getRowNum(), row.getRowNum(), c, c + (breakD - 1)));
            }
        } else if (greatBeakIndex) {
            // 细项列之后的列，需右移细项宽度
            cl = POIUtil.createCell(row, c + breakD - 1, cellValue, "#ffffff");
        } else if (!greatBeakIndex) {
            // Columns before the description keep index c. Columns after it are written at c +
            // breakD - 1 in the branch above: with breakD 5 and the description at 1, data column
            // 2 lands in sheet column 6.
            cl = POIUtil.createCell(row, c, cellValue, "#ffffff");
        }
        // Returns null for a type-16 description, since that branch writes only item rows. It also
        // returns the last cell of the span for a plain description.
        return cl;
    }

    /**
     * Evaluation variant of createCellHasBreak. It skips null items, writes a numeric percentage
     * as a number, keeps the rate only on the first item and adds no import tags. For type-16
     * rows, later columns are placed relative to the breakdown block using breakdownRowSize.
     */
    @SuppressWarnings("deprecation")
    public Cell evalCreateCellHasBreak(boolean isDes, Row row, int c, String repIteType, String cellValue, int breakD,
            int rowSize, int dataSize, boolean greatBeakIndex, int breakdownRowSize, String colName) {
        Cell cl = null;
        Sheet sheet = row.getSheet();
        if (isDes) {
            if ("16".equals(repIteType)) {
                List<Itembreakdown> itembreakdown = JSON.parseArray(cellValue, Itembreakdown.class);
                for (int i = 0; i < itembreakdown.size(); i++) {
                    Itembreakdown item = itembreakdown.get(i);
                    // A null item leaves its sheet row uncreated but still counts in the row
                    // offsets.
                    if (null == item) {
                        continue;
                    }
                    Row breakR = sheet.createRow(rowSize + i);
                    for (int colI = 0; colI < breakD; colI++) {
                        Cell cell = POIUtil.createCell(breakR, c + colI, cellValue, "#ffffff");
                        // 底色
                        if (i == 0 || i == itembreakdown.size() - 1) {
                            cell.setCellStyle(breakdownTotalStyle);
                        } else {
                            cell.setCellStyle(breakdownBIllitemStyle);
                        }
                        // 原第一行
                        if (colI == 0) {
                            cell.setCellValue(item.item);
                        }
                        if (colI == 1) {
                            cell.setCellValue(item.description);
                            cell.getSheet().setColumnWidth(cell.getColumnIndex(), 12984);
                            if (i > 0 && i < itembreakdown.size() - 1) {
                                cell.setCellStyle(breakdownBIllitemLeftStyle);
                            }
                        }
                        // 原第二行
                        if (colI == 2) {
                            // Matches plain decimals such as "12", "-3.5" or "0.25"; these become
                            // numeric cells, and anything else, e.g. "1,200" or "5%", stays text.
                            if (item.percentageExpr.matches("((-)?[0-9]\\d*\\.?\\d*)|(0\\.\\d*[0-9])")) {
                                cell.setCellValue(Double.parseDouble(item.percentageExpr));
                            } else {
                                cell.setCellValue(item.percentageExpr);
                            }
                            cell.setCellStyle(breakdownBIllitemStyle);
                        }
                        if (colI == 3) {
                            cell.setCellValue(item.unit);
                        }
                        if (colI == 4) {
                            // Only the first item, the total line, shows its rate here; the other
                            // items' rates are placed in the rate column by the greatBeakIndex
                            // branch.
                            if (i == 0) {
                                cell.setCellValue(item.rateExpr);
                            } else {
                                cell.setCellValue("");
                            }
                            cell.getSheet().setColumnWidth(3256, 20);
                        }
                    }

                    for (int colI = 0; colI < dataSize - (c + 1); colI++) {
                        Cell cell = POIUtil.createCell(breakR, c + breakD + colI, "", "#ffffff");
                        cell.setCellStyle(centerBillItemSubMissionStyle);
                    }
                }
                // Merges only column c - 1, the column just left of the description, down through
                // the item rows.
                for (int h = c - 1; h < c; h++) {
                    sheet.addMergedRegion(new CellRangeAddress(rowSize, rowSize + itembreakdown.size() - 1, h, h));
                }
            } else {
                for (int colI = 0; colI < breakD; colI++) {
                    cl = POIUtil.createCell(row, c + colI, cellValue, "#ffffff");
                    submissionLeftColumnStyle(cl, leftHeadingSubMissionStyle, leftBillItemSubMissionStyle, sheet.getWorkbook(),
                            repIteType);
                }
                sheet.addMergedRegion(new CellRangeAddress(row.getRowNum(), row.getRowNum(), c, c + (breakD - 1)));
            }
        } else if (greatBeakIndex) {
            // 细项列之后的列，需右移细项宽度
            // ====当有细项时，PageRef、ExtractedRate的数据赋值给除核心细项（PIT）之外的明细合约 begin
            if (colName.equals("Page Ref.") && "16".equals(repIteType) && null != cellValue && !"".equals(cellValue)) {
                // Here rowSize already includes the expanded rows. For example, a bill row at 20
                // with 4 items arrives with rowSize 23 and breakdownRowSize 4, so 23 - 4 + 1 = 20
                // targets the original row, and the merge spans rows 20–23.
                cl = POIUtil.createCell(
                        sheet.getRow(rowSize - breakdownRowSize + 1),
                        c + breakD - 1,
                        cellValue,
                        "#ffffff");
                cl.setCellStyle(centerBillItemSubMissionStyle);
                // Merges the Page Ref. value down through the whole breakdown block.
                sheet.addMergedRegion(new CellRangeAddress(rowSize - breakdownRowSize + 1, rowSize, c + breakD - 1, c + breakD - 1));
                // ====当有细项时，PageRef、ExtractedRate的数据赋值给除核心细项（PIT）之外的明细合约 end
                // ====当有细项时，Extracted的数据赋值给除核心细项（PIT）之外的明细合约 begin
            } else if (colName.contains("rate") && "16".equals(repIteType) && null != cellValue && !"".equals(cellValue)) {
                // The rate column of a type-16 row holds the breakdown list again. Items from
                // index 1 on are written to rows original + i, so item 1 goes on the row after the
                // bill row, and so on.
                List<Itembreakdown> itembreakdown = JSON.parseArray(cellValue, Itembreakdown.class);
                // 获取细项的第二条信息（第一条信息为合计信息），赋值给Extracted列
                for (int i = 1; i < itembreakdown.size(); i++) {
                    Itembreakdown item = itembreakdown.get(i);
                    if (null == item) {
                        // A null item stops the loop and returns the last cell written, leaving
                        // the remaining rate cells empty.
                        return cl;
                    }
                    // Only rows that exist receive a rate, because the rows were created by the
                    // description pass.
                    Row srow = sheet.getRow(rowSize - breakdownRowSize + 1 + i);
                    if (null != srow) {
                        cl = POIUtil
                                .createCell(sheet.getRow(rowSize - breakdownRowSize + 1 + i),
                                        c + breakD - 1, item.rateExpr, "#ffffff");
                        cl.setCellStyle(centerBillItemSubMissionStyle);
                        String rateV = item.rateExpr;

                        // Numeric rates become doubles and take the qty, rate or amount evaluation
                        // style by column name, so the accuracy formats apply.
                        if (rateV.matches("((-)?[0-9]\\d*\\.?\\d*)|(0\\.\\d*[0-9])")) {
                            cl.setCellValue(Double.parseDouble(rateV));
                            if (colName.contains("qty")) {

                                cl.setCellStyle(qtyEvalStyle);
                            } else if (colName.contains("rate")) {

                                cl.setCellStyle(rateEvalStyle);
                            }
                            else {

                                cl.setCellStyle(amountEvalStyle);
                            }
                        } else if (rateV.equals("") || rateV.equals("-")) {
                            // Blank or "-" rates are marked unquoted, except in PTE columns.
                            if (!colName.contains("pte.")) {
                                cl.setCellStyle(evalUnQuotedStyle);
                            }
                        } else {
                            rateV = rateV.replaceAll(",", "");

                            if (colName.contains("qty")) {
                                cl.setCellStyle(qtyEvalStyle);
                            } else if (colName.contains("rate")) {
                                cl.setCellStyle(rateEvalStyle);
                            } else {
                                cl.setCellStyle(amountEvalStyle);
                            }
                        }
                        // The last item, the closing total, is styled with breakdownRateTotal
                        // whatever it got above.
                        if (i == itembreakdown.size() - 1) {
                            cl.setCellStyle(breakdownRateTotal);
                        }
                    }
                }
                // ====当有细项时，Extracted的数据赋值给除核心细项（PIT）之外的明细合约 end
            } else {
                // Other type-16 columns create no cell, only a vertical merge over the block, so
                // null is returned.
                if ("16".equals(repIteType)) {
                    sheet.addMergedRegion(new CellRangeAddress(rowSize - breakdownRowSize + 1, rowSize, c + breakD - 1, c
                            + breakD - 1));
                } else {
                    // Non-breakdown rows write the value shifted past the widened description.
                    cl = POIUtil.createCell(row, c + breakD - 1, cellValue, "#ffffff");
                }
            }
        } else if (!greatBeakIndex) {
            cl = POIUtil.createCell(row, c, cellValue, "#ffffff");
        }
        return cl;
    }

    /**
     * Writes the table's total row in the breakdown layout. The description spans breakD merged
     * columns, and later columns shift right by breakD - 1. notBillData is the number of trailing
     * metadata keys to skip (3 for tender data, 6 for evaluation data).
     */
    @SuppressWarnings("deprecation")
    public void collectionRowDataHasBreak(Sheet sheet, JSONObject data, Row row, int breakD, List<String> subHead,
            int notBillData) {
        int c = 0;
        // Starts past every column so nothing shifts until the description is reached.
        int breakIndex = data.size() - notBillData;
        for (int g = 0; g < data.size() - notBillData; g++) {
            Cell cl = null;
            String cellV = data.getString(g + "");
            boolean isDes = subHead.get(g).equals("description");
            if (isDes) {
                breakIndex = g;
                for (int colI = 0; colI < breakD; colI++) {
                    cl = POIUtil.createCell(row, c + colI, cellV, "#ffffff");
                    cl.setCellStyle(sumSubMissionStyle);
                }
                sheet.addMergedRegion(new CellRangeAddress(row.getRowNum(), row.getRowNum(), c, c + (breakD - 1)));
            } else if (g > breakIndex) {
                // 不需要跨行
                cl = POIUtil.createCell(row, c + breakD - 1, cellV, "#ffffff");
                cl.setCellStyle(sumSubMissionStyle);
            } else {
                cl = POIUtil.createCell(row, c, cellV, "#ffffff");
                cl.setCellStyle(sumSubMissionStyle);
            }

            // Final border choice overrides the style just set. Columns before the description,
            // and empty cells before index data.size() - 4, are borderless. For example, size 10
            // with notBillData 3 walks columns 0–6, and an empty cell at 5 is borderless while one
            // at 6 keeps its border.
            if (("".equals(cellV) && g < data.size() - 4) || g < breakIndex) {
                cl.setCellStyle(sumSubMissionStyleNoBorder);
            } else {
                cl.setCellStyle(sumSubMissionStyle);
            }
            c++;
        }
    }

    /**
     * Adds the import instructions. Only the first page of the first sheet gets the formatted
     * note, merged from column 1 to the last sheet column. Every sheet's first page gets the
     * column-A warning in A1. breakdown is the number of extra sheet columns that the description
     * widening adds.
     */
    public void setAttention(Sheet sheet, Workbook wb, int rowIndex, List<String> subHead, int breakdown) {
        // 第一个sheet第一行提示
        if (rowIndex == 0 && wb.getSheetIndex(sheet) == 0) {
            // Row 0 already exists as the first blank row reserved by createBlankRow or
            // submissionHead.
            Row row = sheet.getRow(0);

            XSSFRichTextString richString = new XSSFRichTextString(
                    "Note：E-tender supports importing your quotations from Excel files. To quote, please fill in quotations only in the yellow cells below. Please do not modify the original format of your file. After pricing, please import the Excel file into E-tender to fill in your quotations automatically.");
            Font node = wb.createFont();
            node.setFontName("Arial");
            node.setFontHeightInPoints((short) 12);// 设置字体大小
            node.setColor(IndexedColors.BLACK.getIndex());
            node.setItalic(true);// 斜体
            node.setBold(true);
            // Characters 0–4 ("Note") are bold 12 pt; the rest is italic 11 pt. The end index 279
            // follows the length of this literal, so editing the text means checking these
            // indexes.
            richString.applyFont(0, 4, node);

            Font f = wb.createFont();
            f.setFontName("Arial");
            f.setFontHeightInPoints((short) 11);// 设置字体大小
            f.setColor(IndexedColors.BLACK.getIndex());
            f.setItalic(true);// 斜体

            richString.applyFont(4, 279, f);

            Cell threadCell = POIUtil.createCell(row, 1, "", "#ffffff");

            threadCell.setCellValue(richString);
            threadCell.setCellStyle(POIUtil.firstSheetAttentionStyle(wb));
            threadCell.getCellStyle().setWrapText(true);
            // Example: subHead of 8 names and breakdown 4 merge columns 1–11, matching the 12
            // sheet columns the header used.
            sheet.addMergedRegion(new CellRangeAddress(0 + rowIndex, 0 + rowIndex, 1, subHead.size() - 1 + breakdown));
            // Triples the height so the wrapped note fits.
            row.setHeight((short) (row.getHeight() * 3));
        }
        // Column A is hidden by the caller, so this warning is seen only when the column is
        // unhidden.
        if (rowIndex == 0) {
            Row row = sheet.getRow(0);
            Cell threadCell = POIUtil
                    .createCell(
                            row,
                            0,
                            "Column A is used to identify imported quotations. Please do not delete or modify any content in it.",
                            "#ffffff");
        }
    }

    /**
     * Creates the note row and a spacer at rowIndex and rowIndex + 1, and returns their count, 2,
     * which callers add to rowIndex to find the header row.
     */
    public int createBlankRow(Sheet sheet, int rowIndex) {
        sheet.createRow(0 + rowIndex);
        sheet.createRow(1 + rowIndex);
        return 2;
    }

    public void setEvalMark(Sheet sheet, int projectId, int breakLen) {
    }

    /**
     * Header for the non-breakdown tender layout. Rows rowIndex and rowIndex + 1 are blank, the
     * header sits at rowIndex + 2, and at rowIndex + 3 as well for a two-level header. subHead
     * gets each plain column's name and each supplier group's qtyName and amoutName. Returns the
     * first data row: rowIndex + 4 with two header rows, rowIndex + 3 with one.
     */
    public int submissionHead(Sheet sheet, JSONObject page, Workbook wb, int rowIndex, List<String> subHead) {
        sheet.createRow(0 + rowIndex);
        sheet.createRow(1 + rowIndex);
        JSONArray colNames = JSON.parseArray(page.getString("columns"));
        String colWidth = page.getString("colLayer");
        // Absolute row numbers for the header's first and second line.
        int headStart = 2 + rowIndex;
        int hreadEnd = 3 + rowIndex;
        Row row2 = sheet.createRow(headStart);
        // 增加隐藏列字段
        String mustCol = composeHideCol(colNames);

        // A "colLayer" other than "1" means some columns have child columns and need a second
        // header row.
        if (null != colWidth && !colWidth.equals("1")) {
            Row subRow = sheet.createRow(hreadEnd);
            int c = 0;
            int h = 0;
            String exColIndex = "";
            for (; h < colNames.size() - 1; h++) {
                JSONObject colData = colNames.getJSONObject(h);
                Cell threadCell = POIUtil.createCellOld(row2, c, colData.getString("value"), "#ceffff");
                POIUtil.setForegroundColor(theadStyle, "#ceffff");
                threadCell.setCellStyle(theadStyle);
                if (null == colData.getString("children")) {
                    // 跨行
                    threadCell = POIUtil.createCellOld(subRow, c, "", "#ceffff");
                    threadCell.setCellStyle(theadStyle);
                    sheet.addMergedRegion(new CellRangeAddress(headStart, hreadEnd, c, c));

                    c++;
                    subHead.add(colData.getString("name"));
                } else {
                    JSONArray children = JSON.parseArray(colData.getString("children"));
                    Cell cell = POIUtil.createCellOld(row2, c + 1, colData.getString("value"), "#c1c1c1");
                    cell.setCellStyle(theadStyle);
                    // 跨列 只有一个supplier的时候就不合并了
                    if (children.size() > 1) {
                        // The group label is merged across its children only when there is more
                        // than one child.
                        sheet.addMergedRegion(new CellRangeAddress(headStart, headStart, c, c + children.size() - 1));
                    }
                    // 隐藏列
                    exColIndex = exColIndex + "#" + colData.getString("code").toString() + "="
                            + colData.getString("showName");
                    // Each supplier group adds its qty name when present plus its amount name, so
                    // subHead can hold fewer entries than there are child columns.
                    if (colData.getString("qtyName") != null) {
                        subHead.add(colData.getString("qtyName"));
                    }
                    subHead.add(colData.getString("amoutName"));
                    for (int index = 0; index < children.size(); index++) {
                        Cell cell1 = POIUtil.createCellOld(subRow, c + index, children.get(index).toString(), "#ceffff");
                        cell1.setCellStyle(theadStyle);
                    }
                    c = c + children.size();
                }
            }
            // As in manyRowHead, the sub-row reads the top row's text before the top row is
            // changed, so both get the same id. There is no "_break" suffix here.
            if (exColIndex != "") {
                subRow.getCell(0).setCellValue(row2.getCell(0).getStringCellValue() + mustCol + "_" + exColIndex.substring(1));
                row2.getCell(0).setCellValue(row2.getCell(0).getStringCellValue() + mustCol + "_" + exColIndex.substring(1));
            }
            return 4 + rowIndex;
        }
        // Single-level header: JSON column h maps directly to sheet column h, and the signature is
        // appended to A's text.
        for (int h = 0; h < colNames.size() - 1; h++) {
            JSONObject colData = colNames.getJSONObject(h);
            Cell threadCell = POIUtil.createCell(row2, h, colData.getString("value"), "#ceffff");
            POIUtil.setForegroundColor(theadStyle, "#ceffff");
            threadCell.setCellStyle(theadStyle);
            subHead.add(colData.getString("name"));
        }
        row2.getCell(0).setCellValue(row2.getCell(0).getStringCellValue() + mustCol);
        return 3 + rowIndex;
    }

    /**
     * Builds the "_description#unit#rate#amount" signature from the header labels. Each part holds
     * the value of the last column whose name contains that keyword, or a single space when none
     * does. For example, labels Description, Unit, Rate, Amount give
     * "_Description#Unit#Rate#Amount". Matching is by substring, so a name like "netrate" also
     * counts as rate.
     */
    public String composeHideCol(JSONArray colNames) {
        String description = " ";
        String unit = " ";
        String rate = " ";
        String amount = " ";
        // The last colNames entry is skipped, as in every header loop here.
        for (int h = 0; h < colNames.size() - 1; h++) {
            JSONObject colData = colNames.getJSONObject(h);
            if (colData.getString("name").indexOf("description") > -1) {
                description = colData.getString("value");
            }
            if (colData.getString("name").indexOf("unit") > -1) {
                unit = colData.getString("value");
            }
            if (colData.getString("name").indexOf("rate") > -1) {
                rate = colData.getString("value");
            }
            if (colData.getString("name").indexOf("amount") > -1) {
                amount = colData.getString("value");
            }
        }
        // The result becomes part of the column-A text, which the quotation import reads back.
        StringBuffer compCol = new StringBuffer();
        compCol.append("_");
        compCol.append(description);
        compCol.append("#");
        compCol.append(unit);
        compCol.append("#");
        compCol.append(rate);
        compCol.append("#");
        compCol.append(amount);

        return compCol.toString();
    }

    /**
     * Writes tender rows one sheet row each. Townhouse and total rows go to townhouse(). Every
     * other row runs each column through value, style, rate-item, unit-"item", external-amount and
     * background steps, then writes the row's import tag in column A. rateAmount carries the
     * editability code through those steps: 1 for a rate to fill, 6 for an amount, 7 for a
     * provisional rate. Later steps may override both the style and the code.
     */
    public void submissionBillItem(JSONArray table, Sheet sheet, Workbook wb, int rowSize, String type, JSONArray colNames,
            List<String> subHead) {
        Row row = null;
        JSONObject data = null;
        DataFormat format = wb.createDataFormat();

        // No trailing total row is skipped here; the last row is recognised by its type in
        // townhouse().
        for (int i = 0; i < table.size(); i++) {
            row = sheet.createRow(i + rowSize);
            data = table.getJSONObject(i);
            // Three metadata keys per row ("-1", "-2" and the type under key showDataSize), so
            // keys 0 to showDataSize - 1 are shown.
            int c = 0, showDataSize = data.size() - 3;
            if (!townhouse(data, showDataSize, row, table.size(), i, subHead, type)) {
                // Price type, unboxed from key "-1"; it drives the unit-is-"item" rule, the
                // editable-amount rule and the rate/amount styling.
                int priceType = data.getInteger("-1");
                boolean isItem = false;// item为16的时候给unit和rate单元格背景色
                String unique_id = data.getString("0");
                int rateAmount = 0;
                boolean hasUnit = false;
                String exColIndex = "";
                // Report-item type, e.g. "7" for a priced item, "10" for a rate item, "16" for a
                // breakdown, "13"/"24"/"25"/"26" for townhouse lines.
                String repIteType = data.getString(showDataSize + "");
                for (int j = 0; j < showDataSize; j++) {
                    String value = data.getString(j + "");
                    String colName = subHead.get(j).toLowerCase();
                    boolean isDes = subHead.get(j).equals("description");
                    // 设置值
                    Cell cl = createCell(row, c, repIteType, value, isDes);
                    // 设置背景色
                    rateAmount = setCellStyleForSubmissQuoted(data, cl, colName, wb, isDes, rateAmount);
                    // 判读需不需要设置evelRow的背景色
                    rateAmount = operateRateItem(i, j, rowSize, repIteType, subHead, sheet, rateAmount);
                    // item item 所在行设置背景
                    if (subHead.get(j).contains("unit")) {
                        // A unit column whose value is "item" (any case) marks the row for
                        // setUnitIsItem in this and every later column.
                        hasUnit = true;
                        if (data.getString(j + "").toLowerCase().equals("item")) {
                            isItem = true;
                        }
                    }
                    // Only rows with an identifier can become editable; heading rows keep an empty
                    // "0" key.
                    if (!"".equals(unique_id)) {
                        rateAmount = setUnitIsItem(isItem, priceType, cl, rateAmount, colName);
                    }
                    // external amount
                    rateAmount = setExColAmount(priceType, j, cl, rateAmount, colName, value);
                    // item rate 背景色 或者 有值 并且为16
                    setBackColorForBreakAndOthers(subHead, j, cl, sheet, i, rowSize, data, unique_id);
                    // 列宽度
                    setColWidth(j, subHead, type, cl);
                    // Collects the amount-type child labels of each supplier group for the import
                    // tag.
                    exColIndex = getExColNameIndex(colNames, exColIndex, j);
                    c++;

                }
                // 供应商隐藏列
                setHideColValue(unique_id, repIteType, rateAmount, exColIndex, hasUnit, row);

            }
        }
    }

    /**
     * Handles total and townhouse rows by type and returns true, so the caller skips its normal
     * column pipeline. Type 13 on the last row is the sheet total (submissionCollection). Type 13
     * elsewhere opens a box (top border). 24 continues it. 25 continues it, or closes it on the
     * last row. 26 closes it. Any other type returns false.
     */
    public boolean townhouse(JSONObject data, int showDataSize, Row row, int tableSize, int i, List<String> subHead,
            String type) {
        boolean result = false;
        // Reads the type as an Integer and unboxes it, so every row must carry a numeric type
        // under key showDataSize.
        int repIteType = data.getInteger(showDataSize + "");
        // The last-row check comes first, so a final type-13 row becomes the sheet total, not a
        // box start.
        if (i == tableSize - 1 && 13 == repIteType) {
            submissionCollection(data, row, 0, sumSubMissionStyle, sumSubMissionStyleNoBorder, showDataSize, subHead, type);
            result = true;
        } else if (13 == repIteType) {
            // Start=TownhouseDesLeftTop
            townhouseCollection(data, row, 0, townhouseDesLeftTop, sumSubMissionStyle, showDataSize, subHead);
            result = true;
        } else if (24 == repIteType) {
            // "Continued on the next page",Continued"
            townhouseCollection(data, row, 0, townhouseDesLeft, sumSubMissionStyle, showDataSize, subHead);
            result = true;
        } else if (25 == repIteType) {
            // Continue & End
            // Continue=townhouseDesLeft
            // End=TownhouseDesLeftBottom
            if (i == tableSize - 1) {
                // On the last row a type-25 line closes the box with the bottom style.
                townhouseCollection(data, row, 0, townhouseDesLeftBottom, sumSubMissionStyle, showDataSize, subHead);
            } else {
                townhouseCollection(data, row, 0, townhouseDesLeft, sumSubMissionStyle, showDataSize, subHead);
            }
            result = true;
        } else if (26 == repIteType) {
            // Type 26 closes the box and uses the borderless summary style as its second style.
            townhouseCollection(data, row, 0, townhouseDesLeftBottom, sumSubMissionStyleNoBorder, showDataSize, subHead);
            result = true;
        }
        return result;
    }

    /**
     * 设置townhouse
     */
    public void townhouseCollection(JSONObject data, Row row, Integer c, CellStyle sumStyle, CellStyle sumStyleNoBorder,
            int showDataSize, List<String> subHead) {
        // townhouse 的特殊格式开始
        int pageNoIndex = 0;
        // quoted

        if (subHead.indexOf("linkpage") > 0) {
            // Index 0 counts as "not found", because the checks use > 0 and column 0 is the hidden
            // id column.
            pageNoIndex = subHead.indexOf("linkpage");
        } else if (subHead.indexOf("page no.") > 0) {
            pageNoIndex = subHead.indexOf("page no.");
        } else {
            pageNoIndex = 0;
        }

        // Type is read again so the page and amount cells can choose top, middle or bottom
        // borders.
        int repIteType = data.getInteger(showDataSize + "");

        for (int g = 0; g < showDataSize; g++) {
            Cell cl = null;
            String cellV = data.getString(g + "");
            // Removes a trailing ".0" or ".00", so "12.0" and "12.00" both show as "12", while
            // "12.50" stays unchanged.
            if (cellV.endsWith(".0")) {
                cellV = cellV.substring(0, cellV.length() - 2);
            } else if (cellV.endsWith(".00")) {
                cellV = cellV.substring(0, cellV.length() - 3);
            }
            // The page column is blanked and gets a right-edge style. Type 13 uses the top corner.
            // When sumStyle is the townhouseDesLeftBottom field itself (a reference comparison),
            // it uses the bottom corner. Otherwise it uses the middle edge.
            if (pageNoIndex > 0 && g == pageNoIndex) {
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
            } else {
                // The last visible column always uses the bordered summary style.
                if (g == showDataSize - 1) {
                    cl = POIUtil.createCell(row, c, cellV, "#ffffff");
                    cl.setCellStyle(sumSubMissionStyle);
                } else if (("".equals(cellV) && g < 2) || g == 2) {
                    // Column 2, and empty columns 0 and 1, take the left-edge style passed in.
                    // Type 26 replaces it with a bottom style, chosen by whether a page column
                    // exists.
                    cl = POIUtil.createCell(row, c, cellV, "#ffffff");
                    cl.setCellStyle(sumStyle);
                    if (26 != repIteType) {
                    } else {
                        if (pageNoIndex > 0) {
                            cl.setCellStyle(townhouseDesLeftBottom);
                        } else {
                            cl.setCellStyle(townhouseDesRightBottom);
                        }
                    }
                } else {
                    cl = POIUtil.createCell(row, c, cellV, "#ffffff");
                    // Other columns show amounts: type 26 uses the townhouse amount style, every
                    // other type the bordered summary style.
                    if (26 == repIteType) {
                        cl.setCellStyle(townhouseAmount);
                    } else {
                        cl.setCellStyle(sumSubMissionStyle);
                    }

                }
            }
            c++;
        }
    }

    /**
     * Applies only when the unit is "item" and the price type is 1. A rate column gets the plain
     * centred style, and an amount column gets the editable background and code 6. A name
     * containing both words ends up with the amount style, since that check runs second.
     */
    public int setUnitIsItem(boolean isItem, int priceType, Cell cl, int rateAmount, String colName) {
        int result = rateAmount;
        if (isItem) {
            if (1 == priceType) {
                if (colName.toLowerCase().toString().contains("rate")) {
                    cl.setCellStyle(centerBillItemSubMissionStyle);
                }
                if (colName.toLowerCase().contains("amount")) {
                    cl.setCellStyle(quotedSubMissionBackgroudStyle);
                    result = 6;
                }
            }
        }
        return result;
    }

    /**
     * Price type 6 makes every amount column editable: it gets the background style and code 6.
     * Other price types return rateAmount unchanged.
     */
    public int setExColAmount(int priceType, int j, Cell cl, int rateAmount, String colName, String value) {
        int result = rateAmount;
        if (6 == priceType) {
            if (colName.toLowerCase().contains("amount")) {
                cl.setCellStyle(quotedSubMissionBackgroudStyle);
                result = 6;
            }
        }
        return result;
    }

    /**
     * A type-16 description becomes a single multi-line text cell built by breakdownShow. The
     * non-breakdown layout has no spare rows, so the list is shown as padded lines inside one
     * cell.
     */
    public Cell createCell(Row row, int c, String repIteType, String cellValue, boolean isDes) {
        Cell cl;
        // Only the description of a breakdown row holds the Itembreakdown list; other columns keep
        // their text.
        if (isDes && "16".equals(repIteType)) {
            List<Itembreakdown> itembreakdown = JSON.parseArray(cellValue, Itembreakdown.class);
            String breakdown = breakdownShow(itembreakdown);
            cl = POIUtil.createCell(row, c, "", "#ffffff");
            cl.setCellValue(new XSSFRichTextString(breakdown));
        } else {
            cl = POIUtil.createCell(row, c, cellValue, "#ffffff");
        }
        return cl;
    }

    /**
     * Breakdown-layout version of operateRateItem. A type-7 row records its absolute sheet row in
     * rownIndex. A later type-10 row's rate column restyles the recorded row's cell at the given
     * sheet column colIndex, which already includes the description shift. It also clears that
     * row's column-A tag and returns code 1.
     */
    public int operateRateItemBreak(int i, int j, int rowSize, String repIteType, List<String> subHead, Sheet sheet,
            int rateAmount, int colIndex) {
        int result = rateAmount;
        // evelrow
        if ("7".equals(repIteType)) {
            // rownIndex is instance state, so it persists across pages, sheets and exports until
            // the next type-7 row.
            rownIndex = i + rowSize;
        }// 将报价行清空
        if ("10".equals(repIteType) && subHead.get(j).toLowerCase().contains("rate")) {
            sheet.getRow(rownIndex).getCell(colIndex).setCellStyle(centerBillItemSubMissionStyle);
            sheet.getRow(rownIndex).getCell(0).setCellValue("");
            result = 1;
        }
        return result;
    }

    /**
     * Non-breakdown version: the rate column index j is used directly as the sheet column, and the
     * recorded row and cell are looked up and checked for null before restyling.
     */
    public int operateRateItem(int i, int j, int rowSize, String repIteType, List<String> subHead, Sheet sheet, int rateAmount) {
        int result = rateAmount;
        // evelrow
        if ("7".equals(repIteType)) {
            rownIndex = i + rowSize;
        }// 将报价行清空
        // A rate item (type 10) under an item (type 7) takes over the input role: the item's rate
        // cell loses its fill and its import tag is cleared.
        if ("10".equals(repIteType) && subHead.get(j).toLowerCase().contains("rate")) {
            // Checks that the recorded row and cell still exist before restyling.
            if (null != sheet.getRow(rownIndex) && null != sheet.getRow(rownIndex).getCell(j)) {
                sheet.getRow(rownIndex).getCell(j).setCellStyle(centerBillItemSubMissionStyle);
                sheet.getRow(rownIndex).getCell(0).setCellValue("");
            }
            result = 1;
        }
        return result;
    }

    /**
     * Background fix-ups on rate columns. If the row's type is "16", both this cell and the same
     * column in the sheet row just above get the plain style, and the row above loses its import
     * tag. Rate columns in rows without an identifier also get the plain style. In the breakdown
     * layout this runs only for non-16 rows, so there the first rule never fires.
     */
    public void setBackColorForBreakAndOthers(List<String> subHead, int j, Cell cl, Sheet sheet, int i, int rowSize,
            JSONObject data, String unique_id) {
        // The type key is recomputed as size() - 3, the same position that showDataSize points to
        // in the caller.
        if (subHead.get(j).toLowerCase().toString().contains("rate") &&
                "16".equals(data.getString(data.size() - 3 + ""))) {
            cl.setCellStyle(centerBillItemSubMissionStyle);
            // Expects a row directly above, i + rowSize - 1, with a cell in column j; the first
            // data row of a page has the header above it.
            sheet.getRow(i + rowSize - 1).getCell(j).setCellStyle(centerBillItemSubMissionStyle);
            sheet.getRow(i + rowSize - 1).getCell(0).setCellValue("");
        }
        // 待报价行填充颜色
        if (subHead.get(j).toLowerCase().toString().contains("rate") && unique_id.equals("")) {
            cl.setCellStyle(centerBillItemSubMissionStyle);
        }
    }

    /**
     * Skips column 0 (hidden identifiers) and any index past subHead, whose entries drive the
     * width.
     */
    public void setColWidth(int j, List<String> subHead, String type, Cell cl) {
        if (j < subHead.size() && j > 0) {
            POIUtil.setColumnWidthForSubmission(cl, type, subHead.get(j));
        }
    }

    /**
     * Renders the breakdown list as fixed-width lines: item 8, description 40, percentage 10, unit
     * 12, rate 10, separated by two spaces, with a leading CRLF and one CRLF after each item.
     * Padding comes from addSpace and never truncates.
     */
    public String breakdownShow(List<Itembreakdown> itembreakdown) {
        String content = "\r\n";
        for (Itembreakdown item : itembreakdown) {
            content = content + addSpace(item.item, 8) + "  " + addSpace(item.description, 40) + "  "
                    + addSpace(item.percentageExpr, 10) + "  " + addSpace(item.unit, 12) + "  "
                    + addSpace(item.rateExpr, 10) + "\r\n";
        }
        return content;
    }

    /**
     * Appends "#label" for each child of column j whose label contains "amount" (any case). For
     * example, children ["Rate","Amount"] add "#Amount". Columns without children, or j past
     * colNames, leave the string as it is. Data index j is used as the colNames index.
     */
    public String getExColNameIndex(JSONArray colNames, String exColIndex, int j) {
        String result = exColIndex;
        if (j < colNames.size()) {
            JSONObject colData = colNames.getJSONObject(j);
            String child = colData.getString("children");
            if (Objects.isNull(child)) {
                return result;
            } else {
                JSONArray children = JSON.parseArray(child);
                for (int index = 0; index < children.size(); index++) {
                    String exlName = children.get(index).toString().toLowerCase();
                    if (exlName.indexOf("amount") > -1) {
                        result += ("#" + children.get(index).toString());
                    }
                }
            }
        }
        return result;
    }

    /**
     * Writes the column-A import tag: id, then "_" plus the rateAmount code, then "_2" when a unit
     * column exists or "_1" when not, then "_" plus the collected amount labels. For example,
     * "abc", code 1, a unit column and "#Amount" give "abc_1_2_Amount". Rows that don't qualify
     * have any existing column-A text cleared.
     */
    public void setHideColValue(String unique_id, String repIteType, int rateAmount, String exColIndex, boolean hasUnit,
            Row row) {
        boolean notNull = !unique_id.equals("");
        boolean rateItemOrItem = ("7".equals(repIteType)) || ("10".equals(repIteType));
        // Only codes 1 (rate), 6 (amount) and 7 (provisional) mark a cell the contractor fills in.
        boolean canEdit = rateAmount == 6 || rateAmount == 1 || rateAmount == 7;
        // A tag needs an identifier, type 7 or 10, and an editable cell; other rows are left for
        // the import to skip.
        if (notNull && rateItemOrItem && canEdit) {
            String unique = unique_id + "_" + rateAmount;
            unique = unique + (hasUnit ? "_2" : "_1");
            unique = unique + (!exColIndex.equals("") ? ("_" + exColIndex.substring(1)) : "");
            // createCell replaces any header text or earlier value in column 0.
            row.createCell(0).setCellValue(unique);
        } else {
            if (null == row) {
                return;
            } else {
                if (null == row.getCell(0)) {
                    return;
                }
                // A missing row or missing column-A cell means there is nothing to clear.
                row.getCell(0).setCellValue("");
            }
        }
    }

    /**
     * Removes a trailing ".0" or ".00", so "5.0" and "5.00" become "5", while "5.05" stays as it
     * is.
     */
    public String filterValuePoint(String cellV) {
        if (cellV.endsWith(".0")) {
            return cellV.substring(0, cellV.length() - 2);
        } else if (cellV.endsWith(".00")) {
            return cellV.substring(0, cellV.length() - 3);
        } else {
            return cellV;
        }
    }

    /**
     * Chooses a style by column role. The description gets the left style. Columns without "rate"
     * or "amount" in the name get the centred style. Rate and amount columns go to
     * setRateOrAmoutStyle, whose editability code is returned. The type is read from key size() -
     * 3.
     */
    public int setCellStyleForSubmissQuoted(JSONObject data, Cell cl, String colName, Workbook wb,
            boolean des, int rateAmount) {
        int priceType = data.getInteger("-1");
        String reportItemType = data.getString(data.size() - 3 + "");
        if (des) {
            submissionLeftColumnStyle(cl, leftHeadingSubMissionStyle, leftBillItemSubMissionStyle, wb, reportItemType);
        } else if (!colName.contains("rate") && !colName.contains("amount")) {
            submissionCenterColumnStyle(cl, centerBillItemSubMissionStyle, centerHeadingSubMissionStyle, reportItemType);
        } else {
            rateAmount = setRateOrAmoutStyle(colName, reportItemType, wb, cl, rateAmount, priceType);
        }
        return rateAmount;
    }

    /**
     * Rate/amount style, in priority order. A rate column in a type-10 row gets the italic
     * background and code 1. A rate column with price type 1 or 2 gets the input background and
     * code 1. A rate column with price type 7 gets the input background and code 7. An amount
     * column with price type 6 gets the input background and code 6. Anything else gets the plain
     * style and keeps rateAmount. submissionCenterColumnStyle can still replace the input
     * background with italic or heading styles for types other than 7 and 16, while the code is
     * returned regardless.
     */
    public int setRateOrAmoutStyle(String name, String reportItemType, Workbook wb, Cell cl, int rateAmount, int priceType) {
        int result = rateAmount;
        boolean isRateItem = name.contains("rate") && "10".equals(reportItemType);
        boolean isSimpleBillItem = name.contains("rate") && (1 == priceType || 2 == priceType);
        boolean isProvisional = name.contains("rate") && 7 == priceType;
        boolean isOnlyAmount = name.contains("amount") && 6 == priceType;
        if (isRateItem) {
            cl.setCellStyle(simpleItalicBackgroudStyle);
            return 1;
        } else if (isSimpleBillItem) {
            submissionCenterColumnStyle(cl, quotedSubMissionBackgroudStyle, centerHeadingSubMissionStyle, reportItemType);
            return 1;
        } else if (isProvisional) {
            submissionCenterColumnStyle(cl, quotedSubMissionBackgroudStyle, centerHeadingSubMissionStyle, reportItemType);
            return 7;
        } else if (isOnlyAmount) {
            submissionCenterColumnStyle(cl, quotedSubMissionBackgroudStyle, centerHeadingSubMissionStyle, reportItemType);
            return 6;
        } else {
            submissionCenterColumnStyle(cl, centerBillItemSubMissionStyle, centerHeadingSubMissionStyle, reportItemType);
        }
        return result;
    }

    /**
     * Pads target with spaces up to len minus one for each uppercase letter and each 'm', treating
     * them as wider characters. The count uses the trimmed length. For example, "Item" with len 8:
     * one capital and one 'm' make 6, so 2 spaces give "Item  ". Text at or over the limit is
     * returned unchanged.
     */
    public String addSpace(String target, int len) {
        for (int i = 0; i < target.length(); i++) {
            char ch = target.charAt(i);
            if (Character.isUpperCase(ch)) {
                len--;
            }
            if ('m' == ch) {
                len--;
            }
        }
        // The bound is recomputed each pass, but target.trim() ignores the spaces being added, so
        // exactly len - trimmed length spaces are appended.
        for (int i = 0; i < len - target.trim().length(); i++) {
            target = target + " ";
        }
        return target;
    }

    /**
     * Writes the sheet's total row. Empty cells other than the last one, and column 1 always, get
     * the bordered style only if the column name contains "amount" and are borderless otherwise.
     * Every other cell is bordered. Widths follow the column names.
     */
    public void submissionCollection(JSONObject data, Row row, Integer c, CellStyle sumStyle, CellStyle sumStyleNoBorder,
            int showDataSize, List<String> subHead, String type) {
        for (int g = 0; g < showDataSize; g++) {
            Cell cl = null;
            String cellV = data.getString(g + "");
            // Column 1 always takes this branch, so the total's label text sits borderless unless
            // its name contains "amount".
            if (("".equals(cellV) && g < showDataSize - 1) || g == 1) {
                cl = POIUtil.createCell(row, c, cellV, "#ffffff");
                if (subHead.get(g).contains("amount")) {
                    cl.setCellStyle(sumStyle);
                } else {
                    cl.setCellStyle(sumStyleNoBorder);
                }
            } else {
                cl = POIUtil.createCell(row, c, cellV, "#ffffff");
                cl.setCellStyle(sumStyle);
            }
            c++;
            POIUtil.setColumnWidthForSubmission(cl, type, subHead.get(g));
        }
    }

    /**
     * Centred style by report-item type. Types 8, 9 and 10 are italic. Types 7 and 16 use the
     * bill-item style passed in. Any other non-null type uses the heading style passed in. A null
     * type leaves the cell's current style.
     */
    public void submissionCenterColumnStyle(Cell cl, CellStyle centerBillItemStyle, CellStyle centerHeadingStyle, String type) {
        if (type != null) {
            if (type.equals("8") || type.equals("9") || type.equals("10")) {
                cl.setCellStyle(italicCenterSubMissionStyle);
            } else {
                if (type.equals("7") || type.equals("16")) {
                    cl.setCellStyle(centerBillItemStyle);
                } else {
                    cl.setCellStyle(centerHeadingStyle);
                }
            }
        }
    }

    /**
     * Like submissionCenterColumnStyle, but a qty column on a type-8 row gets
     * italicCenterNormalStyle, which the formatting helpers never touch. Callers pass the "Coll"
     * styles as the heading argument, so totals and other non-bill types take those formats.
     */
    public void accuracyStyle(Cell cl, CellStyle centerBillItemStyle, CellStyle centerHeadingStyle, String type, String name) {
        if (type != null) {
            // The type-8 qty check must come before the general 8/9/10 rule, or it would never
            // match.
            if (type.equals("8") && name.contains("qty")) {
                cl.setCellStyle(italicCenterNormalStyle);
            } else if (type.equals("8") || type.equals("9") || type.equals("10")) {
                cl.setCellStyle(italicCenterSubMissionStyle);
            } else {
                if (type.equals("7") || type.equals("16")) {
                    cl.setCellStyle(centerBillItemStyle);
                } else {
                    cl.setCellStyle(centerHeadingStyle);
                }
            }
        }
    }

    /**
     * Left-aligned counterpart of submissionCenterColumnStyle, with the same type rules: 8/9/10
     * italic, 7/16 bill item, other non-null types heading.
     */
    public void submissionLeftColumnStyle(Cell cl, CellStyle leftHeadingStyle, CellStyle leftBillItemStyle, Workbook wb,
            String type) {
        if (type != null) {
            if (type.equals("8") || type.equals("9") || type.equals("10")) {
                cl.setCellStyle(italicSubMissionStyle);
            } else {
                if (type.equals("7") || type.equals("16")) {
                    cl.setCellStyle(leftBillItemStyle);
                } else {
                    cl.setCellStyle(leftHeadingStyle);
                }
            }
        }
    }

    /**
     * Sheet row of the most recent type-7 row, read by the operateRateItem helpers when a type-10
     * row follows. It is instance state, so it keeps its value between pages, sheets and exports.
     */
    private int rownIndex = 0;

    /**
     * Section index mapped to completion. The eval sheet builders store false on entry and true
     * only after the last page succeeds. Entries stay in this map between exports on the shared
     * instance.
     */
    Map<Integer, Boolean> sheetFinish = new HashMap<>();

    /**
     * True only if every recorded section finished; an empty map also yields true.
     */
    public boolean getSheetState() {
        Set<Integer> s = sheetFinish.keySet();
        for (Integer o : s) {
            boolean finish = sheetFinish.get(o).booleanValue();
            if (!finish) {
                return false;
            }
        }
        return true;
    }

    /**
     * Evaluation workbook export. Section 0 becomes the intelligent-analysis sheet, and sections 1
     * onward become evaluation sheets, with or without breakdown. Styles and accuracy formats are
     * prepared before any sheet is built. A failure inside the try is logged and nothing is sent
     * to the response.
     */
    public synchronized void exportSubmissionEval(final int projectId, HttpServletResponse response) {
        // 获取EVAL数据
        final JSONArray sections = getProjectData(projectId);
        // Built outside the try, so a failure while loading the accuracy settings reaches the
        // caller, not the log.
        final SXSSFWorkbook wb = getWorkBook(projectId);
        try {
            final Map<String, Integer> sheetName = new HashMap<String, Integer>();
            // One style per distinct highlight colour, shared across all sheets of this workbook
            // by setGreatOrLessColor.
            final Map<String, CellStyle> tagRateBackColor = new HashMap<String, CellStyle>();
            // A null sections array from getProjectData fails here, inside the try, and is logged.
            exportInteligentAnalysis(sections, wb, sheetName, projectId);

            // Section 0 was already used by exportInteligentAnalysis, so the loop starts at 1. The
            // boxed Integer k is unboxed when passed on.
            for (Integer k = 1; k < sections.size(); k++) {
                final JSONObject sectionData = sections.getJSONObject(k);
                String type = sectionData.getString("type");// 0是智能分析表
                final Sheet sheet = wb.createSheet(NormalArea.filterName(sectionData.getString("name"),
                        Integer.parseInt(type), sheetName));
                // Whether "breakdownWidth" is present selects the breakdown layout for the
                // section.
                if (null != sectionData.getInteger("breakdownWidth")) {
                    evalExportBreakSheet(k, wb, sectionData, sheet, tagRateBackColor, projectId);
                } else {
                    evalExportNoBreakSheet(k, wb, sectionData, sheet, tagRateBackColor, projectId);
                }
            }

            // 生成EXCEL文件以及返回前端
            quotedExportData("", response, wb);

        } catch (Exception e) {
            logger.error("Export4tbq2evaluation:", e);
            return;
        }
    }

    /**
     * Returns null after logging when the evaluation cache cannot be loaded; callers must handle a
     * null result.
     */
    public JSONArray getProjectData(int projectId) {
        JSONArray sections = null;
        try {
            sections = this.evaluationfileCacheService.loadExcelData(projectId);
        } catch (Exception e1) {
            logger.info("获取工程数据失败！！！===excel first step get project info error");
            e1.printStackTrace();
        }
        return sections;
    }

    /**
     * Styles must exist before setAccuracy sets data formats on them, hence this order.
     */
    public SXSSFWorkbook getWorkBook(int projectId) {
        SXSSFWorkbook wb = new SXSSFWorkbook();
        createSubMissionCellStyle(wb);
        setAccuracy(projectId, wb);
        return wb;
    }

    /**
     * Looks up the project's decimal scales for QTY, MARKUPRATE and AMOUNT and turns them into
     * number formats on the evaluation styles. The amount scale is applied twice:
     * setFormatForAmount also sets the AI, total and italic styles.
     */
    public void setAccuracy(int projectId, SXSSFWorkbook wb) {
        EvaluationAccuracyService.AccuracyTool accuracy = tenderAccuracyService.findOne(projectId);
        // Scale 0 means integers, -1 or -99 mean no project setting, and positive n means n
        // decimals, as handled in the two format helpers.
        int qty = accuracy.accuracy.getValueOfScales("QTY");
        int rate = accuracy.accuracy.getValueOfScales("MARKUPRATE");
        int amount = accuracy.accuracy.getValueOfScales("AMOUNT");
        setFormatForCol(qty, qtyEvalStyle, wb);
        setFormatForCol(rate, rateEvalStyle, wb);
        setFormatForCol(amount, amountEvalStyle, wb);
        // Runs last, so its format on italicCenterSubMissionStyle replaces the rate format
        // setFormatForCol gave that style.
        setFormatForAmount(amount, amountEvalStyle, wb);
    }

    /**
     * Sets an Excel number format on col from a decimal count. Scale 0 gives "#,###,###,###" with
     * negatives in parentheses. Scale -1 or -99 changes nothing. Scale n gives n decimals, e.g. 2
     * gives "#,##0.00_);\(#,##0.00\)", shown as "1,234.50 " and "(1,234.50)".
     */
    public void setFormatForCol(int scale, CellStyle col, SXSSFWorkbook wb) {
        DataFormat df = wb.createDataFormat();

        if (scale == 0) {
            String formatter = "#,###,###,###";
            formatter = formatter + "_);\\(" + formatter + "\\)";
            col.setDataFormat(df.getFormat(formatter));
            // Scale 0 sets breakdownRateTotal for whichever style is passed, so with the call
            // order in setAccuracy the last qualifying call decides its format.
            breakdownRateTotal.setDataFormat(df.getFormat(formatter));
        } else if (scale == -1 || scale == -99) {
        } else {
            String formatter = "#,##0.0####";
            String formatLast = "";
            // Builds the run of zeros: scale 3 gives "000", so the format becomes "#,##0.000".
            for (int l = 0; l < scale; l++) {
                formatLast = formatLast + "0";
            }
            formatter = "#,##0." + formatLast;
            // "_)" reserves the width of ")" for positive numbers so they line up with
            // parenthesised negatives.
            formatter = formatter + "_);\\(" + formatter + "\\)";
            col.setDataFormat(df.getFormat(formatter));
            // Compares against the rate style field, so only the rate scale also sets the italic,
            // breakdown-total and breakdown-item formats.
            if (rateEvalStyle.equals(col)) {
                italicCenterSubMissionStyle.setDataFormat(df.getFormat(formatter));
                breakdownRateTotal.setDataFormat(df.getFormat(formatter));
                breakdownBIllitemStyle.setDataFormat(df.getFormat(formatter));
            }
        }
    }

    /**
     * Sets the amount-scale format on the AI sheet styles, the amount total style and
     * italicCenterSubMissionStyle. The default "#,##0.00" is kept for scale -1 or -99. Scale 0
     * gives integers, with amountEvalStyle also set. Scale n gives n decimals, e.g. 3 gives
     * "#,##0.000_);\(#,##0.000\)".
     */
    public void setFormatForAmount(int scale, CellStyle col, SXSSFWorkbook wb) {
        DataFormat df = wb.createDataFormat();
        String formatter = "#,##0.00";
        if (scale == 0) {
            formatter = "#,###,###,###";
            formatter = formatter + "_);\\(" + formatter + "\\)";
            col.setDataFormat(df.getFormat(formatter));
        } else if (scale == -1 || scale == -99) {
            // With no configured scale, the percent styles keep two decimals; the same format is
            // applied again below.
            formatter = formatter + "_);\\(" + formatter + "\\)";
            centerAIBillPercentStyle.setDataFormat(df.getFormat(formatter));
            centerAIElementPercentStyle.setDataFormat(df.getFormat(formatter));
        } else {
            formatter = "#,##0.0####";
            String formatLast = "";
            for (int l = 0; l < scale; l++) {
                formatLast = formatLast + "0";
            }
            formatter = "#,##0." + formatLast;
            formatter = formatter + "_);\\(" + formatter + "\\)";
        }
        // 智能表格式
        centerAIBillPercentStyle.setDataFormat(df.getFormat(formatter));
        centerAIBillStyle.setDataFormat(df.getFormat(formatter));
        centerAIElementPercentStyle.setDataFormat(df.getFormat(formatter));
        centerAIElementStyle.setDataFormat(df.getFormat(formatter));
        amountEvalStyleColl.setDataFormat(df.getFormat(formatter));
        // setGreatOrLessColor copies this style's format into each highlight style, so highlighted
        // cells show amounts with this same number format.
        italicCenterSubMissionStyle.setDataFormat(df.getFormat(formatter));
    }

    /**
     * Evaluation sheet with a breakdown description. Pages are stacked: each header call returns
     * the first data row, and the data call returns the rows it used. Progress is recorded in
     * sheetFinish under section k. An exception is printed and leaves the sheet partly written,
     * with its flag still false.
     */
    public void evalExportBreakSheet(int k, Workbook wb, JSONObject sectionData, Sheet sheet,
            Map<String, CellStyle> tagRateBackColor, int projectId) {
        sheetFinish.put(k, false);
        try {
            JSONArray pages = JSON.parseArray(sectionData.getString("tables"));
            String isExtendMore = sectionData.getString("isExtendMore");
            String gCol = sectionData.getString("greatestColor");
            String lCol = sectionData.getString("lessestColor");
            int rowIndex = 0;
            // Present for this path because the caller chose it only when "breakdownWidth" exists.
            Integer breakdown = sectionData.getInteger("breakdownWidth");
            for (int i = 0; i < pages.size(); i++) {
                JSONObject page = pages.getJSONObject(i);
                JSONArray table = JSON.parseArray(page.getString("datas"));
                JSONArray colNames = JSON.parseArray(page.getString("columns"));

                List<String> subHead = new ArrayList<String>();
                int colSize = evalHeadHasBreak(sheet, page, wb, rowIndex, subHead, i, isExtendMore, breakdown, projectId);
                int dataRowSize = evalBillItemHasBreak(table, sheet, wb, colSize, sectionData.getString("type"), colNames,
                        subHead, gCol, lCol, breakdown, tagRateBackColor);
                // The next page starts right after this page's rows, breakdown rows included.
                rowIndex = colSize + dataRowSize;
            }

            sheetFinish.put(k, true);
        } catch (Exception e) {
            // Not rethrown, so the export continues with the remaining sections.
            e.printStackTrace();
        }
    }

    /**
     * Always reserves two blank rows at rowIndex. A header is drawn on the first page, or on every
     * page when "isExtendMore" is "true". Otherwise only subHead is rebuilt and the data starts at
     * rowIndex for two-level columns, or rowIndex - 1 for single-level ones.
     */
    public int evalHeadHasBreak(Sheet sheet, JSONObject page, Workbook wb, int rowIndex, List<String> subHead, int pageIndex,
            String isExtendMore, int breakdown, int projectId) {
        int headStart = createBlankRow(sheet, rowIndex);
        int startRow = headStart + rowIndex;
        // Any value other than the exact text "true" suppresses headers on later pages.
        boolean ishead = pageIndex == 0 || "true".equals(isExtendMore);
        if (!ishead) {
            // 不需要重复表头
            return evalOneRowHead(breakdown, subHead, page, rowIndex);
        }

        // 需要增加表头
        setEvalMark(sheet, projectId, breakdown - 1);
        // The mark step gets breakdown - 1, the extra column count; the header builder gets the
        // full width.
        return evalManyRowHead(sheet, breakdown, subHead, page, rowIndex, startRow, pageIndex);
    }

    /**
     * Evaluation header in the breakdown layout. On page 0, rows rowIndex + 2 to + 4 get the
     * supplier banner, and the column header follows at rowIndex + 5. On later pages the header
     * starts at rowIndex. Two-level headers put child labels into subHead. Returns the first data
     * row: rowIndex + 7 on page 0 with two levels, rowIndex + 6 with one.
     */
    public int evalManyRowHead(Sheet sheet, int breakdown, List<String> subHead, JSONObject page, int rowIndex, int startRow,
            int pageIndex) {
        int rowStart = 0;
        JSONArray colNames = JSON.parseArray(page.getString("columns"));
        String colWidth = page.getString("colLayer");
        if (pageIndex == 0) {
            // Starts at 2 to skip the two blank rows createBlankRow made.
            rowStart = 2;
            Row row = sheet.createRow(rowStart++ + rowIndex);
            Row row2 = sheet.createRow(rowStart++ + rowIndex);
            Row row3 = sheet.createRow(rowStart++ + rowIndex);
            // Passes breakdown - 1 so the banner spans cover the description's extra columns.
            supplierInfoHasBreak(sheet.getWorkbook(), sheet, row, row2, row3, colNames, rowIndex, page, breakdown - 1);
        }

        // After the post-increments rowStart is one past the header's second line, which is why
        // the return values subtract or keep it.
        int headStart = rowStart++ + rowIndex;
        int hreadEnd = rowStart++ + rowIndex;
        Row row = sheet.createRow(headStart);
        // A "colLayer" other than "1" means supplier groups with child columns and a second header
        // line.
        if (null != colWidth && !colWidth.equals("1")) {
            int c = 0, h = 0;
            Row subRow = sheet.createRow(hreadEnd);
            for (; h < colNames.size() - 1; h++) {
                JSONObject colData = colNames.getJSONObject(h);
                String colValue = colData.getString("value");
                String colChildren = colData.getString("children");
                Cell threadCell = POIUtil.createCell(row, c, colValue, "#ceffff");
                POIUtil.setForegroundColor(theadStyle, "#ceffff");
                threadCell.setCellStyle(theadStyle);
                // The description spans breakdown columns over both header lines.
                if (colData.getString("name").equals("description")) {
                    mergeBreakdownCol(row, subRow, threadCell, breakdown, colData, headStart, hreadEnd, c, c
                            + (breakdown - 1));
                    subHead.add(colData.getString("name"));
                    // Advances past the whole span, since mergeBreakdownCol does not move c.
                    c = c + breakdown;
                } else if (null == colChildren) {
                    // 跨行
                    threadCell = POIUtil.createCell(subRow, c, "", "#ceffff");
                    threadCell.setCellStyle(theadStyle);
                    if (null != sheet) {
                        sheet.addMergedRegion(new CellRangeAddress(headStart, hreadEnd, c, c));
                    }
                    c++;
                    subHead.add(colData.getString("name"));
                } else {
                    // 多行多列
                    Cell cell = POIUtil.createCell(row, c, colValue, "#ceffff");
                    cell.setCellStyle(theadStyle);
                    JSONArray children = JSON.parseArray(colChildren);
                    for (int index = 0; index < children.size(); index++) {
                        Cell cell1 = POIUtil.createCell(subRow, c + index, children.get(index).toString(), "#ceffff");
                        cell1.setCellStyle(theadStyle);
                        subHead.add(children.get(index).toString());
                    }
                    c = c + children.size();
                }
            }

            // First data row after a two-line header.
            return rowStart + rowIndex;
        }
        // 没有多行表头，即只有主列无次列
        int realIndex = 0;
        // Single-line header: the description widens by breakdown - 1 columns and subHead gets one
        // name per JSON column.
        for (int h = 0; h < colNames.size() - 1; h++) {
            JSONObject colData = colNames.getJSONObject(h);
            Cell threadCell = null;
            // breakdown列扩展
            if (colData.getString("name").equals("description")) {
                mergeBreakdownCol(row, null, threadCell, breakdown, colData, headStart, headStart, realIndex, realIndex
                        + (breakdown - 1));
                // With the ++ below, realIndex lands on the column after the span.
                realIndex = realIndex + (breakdown - 1);
            } else {
                threadCell = POIUtil.createCell(row, realIndex, colData.getString("value"), "#ceffff");
                POIUtil.setForegroundColor(theadStyle, "#ceffff");
                threadCell.setCellStyle(theadStyle);
            }
            subHead.add(colData.getString("name"));
            realIndex++;
        }
        // Only one header line was used, so the data starts one row before rowStart + rowIndex.
        return rowStart - 1 + rowIndex;
    }

    /**
     * Draws the supplier banner on rows rowIndex + 2 to + 4 by scanning column names for group
     * prefixes: text before the first "." in a name that has no space. Every column position is
     * shifted by the extra-column count passed as breakdown. Example with a shift of 0 and names
     * item, description, pte.rate, pte.amount, s1.rate, s1.amount, then a last entry that is
     * skipped: leading columns 0–1 merge blank, PTE covers 2–3, supplier s1 covers 4–5.
     */
    public void supplierInfoHasBreak(Workbook wb, Sheet sheet, Row row, Row row2, Row row3, JSONArray colNames,
            int rowIndex, JSONObject page, int breakdown) {
        String supIndex = "";
        int startIndex = 0;
        int supColorIndex = 0;
        int supplierIndex = 0;
        for (int h = 0; h < colNames.size() - 1; h++) {
            JSONObject colData = colNames.getJSONObject(h);
            String colName = colData.getString("name");
            // 新增供应商
            if (colName.indexOf(".") > 0 && (!colName.split("\\.")[0].equals(supIndex)) && (colName.indexOf(" ") < 0)) {
                // A new prefix closes the previous group. Its kind depends on the previous prefix:
                // "" is the leading columns, "pte" is the PTE block, anything else is a supplier.
                supColorIndex++;
                if (supIndex.equals("")) {
                    // 前三列
                    sheet.addMergedRegion(new CellRangeAddress(2 + rowIndex, 2 + rowIndex + 2, 0, h - 1 + breakdown));
                } else if (supIndex.equals("pte")) {
                    // pte
                    Cell threadCell = POIUtil.createCell(row, startIndex, "Pre-Tender Estimate (PTE)", "#e9e9e9");
                    // The PTE banner gets its grey style and thin bottom and right borders on the
                    // merged area.
                    threadCell.setCellStyle(supplierBackGroudStylePte);
                    // A second PTE label cell is written at the end of the span, inside the merge.
                    POIUtil.createCell(row, h - 1 + breakdown, "Pre-Tender Estimate (PTE)", "#e9e9e9");
                    CellRangeAddress cra = new CellRangeAddress(2 + rowIndex, 2 + rowIndex + 2, startIndex, h - 1 + breakdown);
                    sheet.addMergedRegion(cra);
                    RegionUtil.setBorderBottom(1, cra, sheet); // 下边框
                    RegionUtil.setBorderRight(1, cra, sheet); // 右边框

                } else {
                    // 供应商
                    supplierIndex++;
                    // Supplier counter 1 picks discount entry 1 as the display index; the colour
                    // alternates with supColorIndex.
                    submissionEvalSupplier(sheet, row, row2, row3, getSupplierShowIndex(page, supplierIndex),
                            page.getString("discount"), rowIndex, startIndex, h - 1 + breakdown,
                            getSupplierBackGroundColor(supColorIndex));
                }
                // From here on, columns with this prefix belong to the group that starts at
                // startIndex.
                supIndex = colName.split("\\.")[0];
                startIndex = h + breakdown;

            }
            // The last scanned column, index size() - 2 because the final entry is never read,
            // closes the open group. It is treated as a supplier when "discount" has more than one
            // entry, otherwise as the PTE block.
            if (h == colNames.size() - 2) {
                JSONArray discountArray = JSON.parseArray(page.getString("discount"));
                if (discountArray.size() > 1) {
                    // 供应商
                    supColorIndex++;
                    supplierIndex++;
                    submissionEvalSupplier(sheet, row, row2, row3, getSupplierShowIndex(page, supplierIndex),
                            page.getString("discount"), rowIndex, startIndex, h + breakdown,
                            getSupplierBackGroundColor(supColorIndex));
                } else {
                    // pte
                    Cell threadCell = POIUtil.createCell(row, startIndex, "Pre-Tender Estimate (PTE)", "#e9e9e9");
                    threadCell.setCellStyle(supplierBackGroudStylePte);
                    CellRangeAddress cra = new CellRangeAddress(2 + rowIndex, 2 + rowIndex + 2, startIndex, h + breakdown);
                    sheet.addMergedRegion(cra);
                    RegionUtil.setBorderBottom(1, cra, sheet); // 下边框
                    RegionUtil.setBorderRight(1, cra, sheet); // 右边框
                }
            }
        }
    }

    /**
     * Rebuilds subHead without writing cells, for pages that don't repeat the header. It returns
     * rowIndex for two-level columns and rowIndex - 1 for single-level ones, so data starts there.
     */
    public int evalOneRowHead(int breakdown, List<String> subHead, JSONObject page, int rowIndex) {
        int rowStart = 0;
        JSONArray colNames = JSON.parseArray(page.getString("columns"));
        String colWidth = page.getString("colLayer");
        if (null != colWidth && !colWidth.equals("1")) {
            int c = 0, h = 0;
            for (; h < colNames.size() - 1; h++) {
                JSONObject colData = colNames.getJSONObject(h);
                String colChildren = colData.getString("children");
                if (null == colChildren) {
                    // 跨行
                    c++;
                    subHead.add(colData.getString("name"));
                } else {
                    // 多行多列
                    JSONArray children = JSON.parseArray(colChildren);
                    for (int index = 0; index < children.size(); index++) {
                        subHead.add(children.get(index).toString());
                    }
                    c = c + children.size();
                }
            }

            return rowStart + rowIndex;
        }
        // 没有多行表头，即只有主列无次列
        for (int h = 0; h < colNames.size() - 1; h++) {
            JSONObject colData = colNames.getJSONObject(h);
            subHead.add(colData.getString("name"));
        }
        // Same offset as the single-line header path: one row earlier than rowIndex.
        return rowStart - 1 + rowIndex;
    }

    /**
     * Evaluation rows in the breakdown layout. Six trailing keys are metadata: the type under key
     * showDataSize and maps such as "-1" colours, "-3" unquoted, "-4" highest and "-5" lowest.
     * Townhouse rows are handled separately. Type 16 expands breakdown items into extra rows.
     * Other columns get numeric values, accuracy formats and highlight styles. Returns the rows
     * used, breakdown rows included.
     */
    public int evalBillItemHasBreak(JSONArray table, Sheet sheet, Workbook wb, int colSize, String type,
            JSONArray colNames, List<String> subHead, String gCol, String lCol, int breakdown,
            Map<String, CellStyle> tagRateBackColor) {
        Row row = null;
        JSONObject data = null;
        int breakRow = 0;
        // Counts table rows plus the extra breakdown rows added below.
        int result = table.size();
        for (int i = 0; i < table.size(); i++) {
            // breakRow shifts every later row down past earlier breakdown blocks.
            row = sheet.createRow(i + colSize + breakRow);
            data = table.getJSONObject(i);
            int showDataSize = data.size() - 6;
            int c = 0;
            // Townhouse and total rows are finished by the helper and skip the column loop.
            if (!townhouseSubmissionEvalHasBreak(data, showDataSize, row, table.size(), i, subHead, breakdown)) {
                String billType = data.getString(showDataSize + "");
                int breakIndex = showDataSize;
                // Set after the description is processed so later columns of the same type-16 row
                // can find the block's first row.
                int breakdownRowSize = 0;
                for (int j = 0; j < showDataSize; j++) {
                    String cellValue = data.getString(j + "");
                    boolean isDes = subHead.get(j).equals("description");
                    if (isDes) {
                        breakIndex = j;
                    }
                    // True for columns right of the description, which evalCreateCellHasBreak
                    // shifts by breakdown - 1.
                    boolean greatBeakIndex = j > breakIndex;
                    // 设置值
                    Cell cl = evalCreateCellHasBreak(isDes, row, c, billType, cellValue, breakdown, i + colSize + breakRow,
                            showDataSize, greatBeakIndex, breakdownRowSize, subHead.get(j));
                    // Type-16 rows only advance the column; their cells and merges are handled by
                    // evalCreateCellHasBreak.
                    if ("16".equals(billType)) {
                        if (subHead.get(j).contains("description")) {
                            List<Itembreakdown> itembreakdown = JSON.parseArray(cellValue, Itembreakdown.class);
                            // An n-item breakdown adds n - 1 rows. For example, 4 items add 3, and
                            // the following columns receive a rowSize 3 higher.
                            breakRow = breakRow + itembreakdown.size() - 1;
                            result = result + itembreakdown.size() - 1;
                            breakdownRowSize = itembreakdown.size();
                        }
                        c++;
                    } else {
                        // A non-breakdown description only adjusts the row height here.
                        if (subHead.get(j).contains("description")) {
                            setRowHeight(row, cellValue, data.getString(showDataSize + ""));
                            c++;
                        } else if (subHead.get(j).equals("description") || subHead.get(j).indexOf("remark") > 0) {
                            // Reached for column names containing "remark" after the first
                            // character, e.g. "s1.remark", which are left-aligned.
                            submissionLeftColumnStyle(cl, leftHeadingSubMissionStyle, leftBillItemSubMissionStyle, wb,
                                    data.getString(showDataSize + ""));
                            if (j < subHead.size()) {
                                POIUtil.setColumnWidthForSubmission(cl, type, subHead.get(j));
                            }
                            c++;
                        } else {
                            // Styling uses colNames[j], so data index j must line up with the JSON
                            // column order.
                            if (j < colNames.size()) {
                                submissionCenterColumnStyle(cl, centerBillItemSubMissionStyle, centerHeadingSubMissionStyle,
                                        data.getString(showDataSize + ""));
                                String name = colNames.getJSONObject(j).get("name").toString().toLowerCase();
                                // Qty, rate and amount columns of non-breakdown rows become
                                // numbers with the project's accuracy formats.
                                if ((name.contains("rate") || name.contains("amount") || name.contains("qty")) &&
                                        !"16".equals(data.getString(showDataSize + ""))) {
                                    String rateV = data.getString(j + "");
                                    // Plain decimals such as "12.5" or "-3" are parsed directly.
                                    // Values with commas fall to the next branch, where for
                                    // example "1,250.00" becomes "1250.00" and is stored as 1250.0
                                    // when DataUtil accepts it.
                                    if (rateV.matches("((-)?[0-9]\\d*\\.?\\d*)|(0\\.\\d*[0-9])")) {
                                        cl.setCellValue(Double.parseDouble(rateV));
                                        if (name.contains("qty")) {
                                            cl.setCellStyle(qtyEvalStyle);
                                        } else if (name.contains("rate")) {
                                            accuracyStyle(cl, rateEvalStyle, rateEvalStyleColl,
                                                    data.getString(showDataSize + ""), name);
                                        } else {
                                            cl.setCellStyle(amountEvalStyle);
                                        }
                                    } else if (!rateV.equals("") && !rateV.equals("-")) {

                                        rateV = rateV.replaceAll(",", "");

                                        // Text that is still not numeric after removing commas is
                                        // kept as a string but gets the same style.
                                        if (DataUtil.isNumeric(rateV)) {
                                            cl.setCellValue(Double.parseDouble(rateV));
                                        } else {
                                            cl.setCellValue(rateV);
                                        }

                                        if (name.contains("qty")) {
                                            cl.setCellStyle(qtyEvalStyle);
                                        } else if (name.contains("rate")) {
                                            accuracyStyle(cl, rateEvalStyle, rateEvalStyleColl,
                                                    data.getString(showDataSize + ""), name);
                                        } else {
                                            cl.setCellStyle(amountEvalStyle);
                                        }

                                    }
                                }
                                // Column names ending in ".s" get the highest or lowest marker
                                // from the "-4" and "-5" maps.
                                if (name.matches(".*\\.s$")) {
                                    setHighestOrMin(cl, data, j);
                                }
                                // Colour and unquoted marks run last, so they override any style
                                // set above.
                                setGreatOrLessColor(cl, data, j, tagRateBackColor);
                                setMarkUnQuoted(cl, data, j);
                            }
                            if (j < subHead.size()) {
                                POIUtil.setColumnWidthForSubmission(cl, type, subHead.get(j));
                            }
                            c++;
                        }
                    }
                }
            }
        }
        return result;
    }

    /**
     * Evaluation sheet without breakdown. Each page's header (submissionEvalHeadOnlyOne) returns
     * the first data row, and each table entry takes one sheet row. Completion is recorded in
     * sheetFinish, as in evalExportBreakSheet.
     */
    public void evalExportNoBreakSheet(int k, Workbook wb, JSONObject sectionData, Sheet sheet,
            Map<String, CellStyle> tagRateBackColor, int projectId) {
        sheetFinish.put(k, false);
        try {
            JSONArray pages = JSON.parseArray(sectionData.getString("tables"));
            String isExtendMore = sectionData.getString("isExtendMore");
            String gCol = sectionData.getString("greatestColor");
            String lCol = sectionData.getString("lessestColor");
            int rowIndex = 0;
            for (int i = 0; i < pages.size(); i++) {
                JSONObject page = pages.getJSONObject(i);
                JSONArray table = JSON.parseArray(page.getString("datas"));
                JSONArray colNames = JSON.parseArray(page.getString("columns"));
                List<String> subHead = new ArrayList<String>();
                int colSize = submissionEvalHeadOnlyOne(sheet, page, wb, rowIndex, subHead, i, isExtendMore, projectId);
                submissionEvalBillItem(table, sheet, wb, colSize, sectionData.getString("type"), colNames, subHead, gCol, lCol,
                        tagRateBackColor);
                // Without breakdown rows, the next page begins right after this page's entries.
                rowIndex = colSize + table.size();
            }

            sheetFinish.put(k, true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds the intelligent-analysis sheet from section 0. Each page gets a three-row header from
     * aiHead and its suppliers, followed by its data rows, and pages are stacked.
     */
    public void exportInteligentAnalysis(JSONArray sections, Workbook wb, Map<String, Integer> sheetName, int projectId) {
        JSONObject sectionData = sections.getJSONObject(0);
        // Type 0 is passed explicitly for the name filter instead of the section's own "type".
        Sheet sheet = wb.createSheet(NormalArea.filterName(sectionData.getString("name"), 0, sheetName));
        JSONArray pages = JSON.parseArray(sectionData.getString("tables"));
        int rowIndex = 0;
        for (int i = 0; i < pages.size(); i++) {
            JSONObject page = pages.getJSONObject(i);
            JSONArray table = JSON.parseArray(page.getString("datas"));
            JSONArray colNames = JSON.parseArray(page.getString("columns"));
            List<String> subHead = new ArrayList<String>();
            // Returns rowIndex + 3, the first row after the three header rows.
            int startRow = InteligentAnalysisHead(sheet, page, wb, rowIndex, subHead);
            InteligentAnalysisBillItem(table, sheet, startRow, colNames, subHead, projectId);
            // The next page starts directly after this page's rows.
            rowIndex = startRow + table.size();
        }
    }

    /**
     * Header cells and subHead are built separately, but both follow the same aiHead and supplier
     * order.
     */
    public int InteligentAnalysisHead(Sheet sheet, JSONObject page, Workbook wb, int rowIndex, List<String> subHead) {
        processCell(sheet, page, wb, rowIndex);
        setSubHead(page, subHead);
        return rowIndex + 3;
    }

    /**
     * Writes the three AI header rows. Item, Description, Page No. and PTE Amount each span all
     * three rows. The Quotation entry adds four columns per supplier: the supplier "index name"
     * spans four in row 1; "Quotation" and "Compare with PTE" span two each in row 2; and the
     * child labels go in row 3. For example, two suppliers use columns 0–3, 4–7 and 8–11.
     */
    public void processCell(Sheet sheet, JSONObject page, Workbook wb, int rowIndex) {
        int colIndex = 0;
        Row row1 = sheet.createRow(rowIndex);
        Row row2 = sheet.createRow(rowIndex + 1);
        Row row3 = sheet.createRow(rowIndex + 2);
        // Stops at size()-1; the final aiHead entry is handled inside the Quotation pass via h +
        // 1.
        for (int h = 0; h < aiHead.size() - 1; h++) {
            JSONObject colData = aiHead.getJSONObject(h);
            // Only entries with "children" expand per supplier.
            boolean isContractor = null != colData.getString("children");
            if (isContractor) {
                JSONArray suppliers = JSON.parseArray(page.getString("suppliers"));
                for (int d = 0; d < suppliers.size(); d++) {
                    JSONObject ContractorInfo = suppliers.getJSONObject(d);
                    // Label is the supplier's "index" and "name" joined by a space.
                    String firstRow = ContractorInfo.getString("index") + " " + ContractorInfo.getString("name");
                    JSONArray secondRow = JSON.parseArray(colData.getString("children"));
                    // Children of the next aiHead entry form the PTE-comparison sub-columns.
                    JSONArray threeRow = JSON.parseArray(aiHead.getJSONObject(h + 1).getString("children"));
                    // 供应商名字
                    createCellAndMerge(wb, sheet, row1, colIndex, firstRow, rowIndex, rowIndex, colIndex, colIndex + 3);
                    // quoted
                    createCellAndMerge(wb, sheet, row2, colIndex, colData.getString("name"), rowIndex + 1, rowIndex + 1, colIndex, colIndex + 1);
                    // A null rowStart tells createCellAndMerge to write the cell without merging.
                    for (int index = 0; index < secondRow.size(); index++) {
                        createCellAndMerge(wb, sheet, row3, colIndex + index, secondRow.get(index).toString(), null, 0, 0, 0);
                    }
                    // pte
                    int comparePteCol = colIndex + secondRow.size();
                    // Comparison columns start right after the quotation children, e.g. colIndex +
                    // 2.
                    createCellAndMerge(wb, sheet, row2, comparePteCol, aiHead.getJSONObject(h + 1).getString("name"), rowIndex + 1,
                            rowIndex + 1, comparePteCol, comparePteCol + 1);
                    for (int index = 0; index < threeRow.size(); index++) {
                        createCellAndMerge(wb, sheet, row3, comparePteCol + index, threeRow.get(index).toString(),
                                null, 0, 0, 0);
                    }
                    // Advances by four, assuming two quotation and two comparison children, which
                    // is what aiHead defines.
                    colIndex += 4;
                }
            } else {
                // Fixed columns merge vertically over all three header rows.
                createCellAndMerge(wb, sheet, row1, colIndex, colData.getString("name"), rowIndex, rowIndex + 2, colIndex, colIndex);
                colIndex++;
            }
        }
    }

    /**
     * Produces column labels in the same order as processCell's columns: the four fixed names,
     * then for each supplier Amount, Project (%), Difference, PTE (%). Column j of a data row is
     * styled and parsed by subHead.get(j).
     */
    public void setSubHead(JSONObject page, List<String> subHead) {
        for (int h = 0; h < aiHead.size() - 1; h++) {
            JSONObject colData = aiHead.getJSONObject(h);
            boolean isContractor = null != colData.getString("children");
            if (isContractor) {
                JSONArray suppliers = JSON.parseArray(page.getString("suppliers"));
                // The per-supplier labels repeat once for each entry in the page's "suppliers"
                // array.
                for (int d = 0; d < suppliers.size(); d++) {
                    JSONArray children = JSON.parseArray(colData.getString("children"));
                    for (int index = 0; index < children.size(); index++) {
                        subHead.add(children.get(index).toString());
                    }
                    children = JSON.parseArray(aiHead.getJSONObject(h + 1).getString("children"));
                    for (int index = 0; index < children.size(); index++) {
                        subHead.add(children.get(index).toString());
                    }
                }
            } else {
                subHead.add(colData.getString("name"));
            }
        }
    }

    /**
     * Writes AI data rows. Every key except "-1", which holds the bill type, becomes a column in
     * key order. The last table row is the ranking row, which gets the rank styles. Values are
     * parsed into numbers where possible, and widths follow subHead.
     */
    public void InteligentAnalysisBillItem(JSONArray table, Sheet sheet, int startRow, JSONArray colNames,
            List<String> subHead, int projectId) {
        Row row = null;
        String billType = "7";
        for (int i = 0; i < table.size(); i++) {
            row = sheet.createRow(i + startRow);
            JSONObject data = table.getJSONObject(i);
            billType = i == table.size() ? "0" : billType;
            // size() - 1 skips the "-1" metadata key, so the data must hold exactly one non-column
            // key.
            for (int j = 0; j < data.size() - 1; j++) {
                Cell cl = POIUtil.createCell(row, j, "", "#ffffff");
                // The bill type from "-1" selects total or element styles; the last-row flag
                // selects rank styles.
                setContentStyleForAI(cl, data.getInteger("-1"), j, i == table.size() - 1,
                        data.getString(j + ""), subHead);
                setContentForAI(sheet, data, table, startRow, cl, i, j, projectId, subHead);
                // Always passes the type string "7" for width, since the ternary above never
                // changes it.
                setContentWidthForAI(cl, billType, subHead.get(j));
            }
        }
    }

    /**
     * Column 1, the description, is left-aligned; every other column is centred, with percent and
     * rank variants.
     */
    public void setContentStyleForAI(Cell cl, int billType, int j, boolean lastBill, String value, List<String> subHead) {
        if (j == 1) {
            setContentStyleForAIDesCol(cl, billType, lastBill);
        } else {
            setContentStyleForAIOthersCol(cl, billType, j, lastBill, value, subHead);
        }
    }

    /**
     * Order of precedence: the ranking row, then bill totals (type 0), then ordinary elements.
     */
    public void setContentStyleForAIDesCol(Cell cl, int billType, boolean lastBill) {
        if (lastBill) {
            cl.setCellStyle(leftAIRankStyle);
            return;
        }
        if (0 == billType) {
            cl.setCellStyle(leftAIBillStyle);
            return;
        }
        cl.setCellStyle(leftBillItemSubMissionStyle);
    }

    /**
     * On the ranking row the exact text "Highest" or "Lowest" selects a marked style, and anything
     * else gets the plain rank style. Type-0 rows use the bill total styles, and other rows use
     * the element styles. In both cases, labels containing "%" get the percent variants.
     */
    public void setContentStyleForAIOthersCol(Cell cl, int billType, int j, boolean lastBill, String value, List<String> subHead) {
        if (lastBill) {
            // Comparison is case-sensitive; "highest" would fall to the plain rank style.
            if (value != null && value.equals("Highest")) {
                cl.setCellStyle(centerAIRankHighestStyle);
            } else if (value != null && value.equals("Lowest")) {
                cl.setCellStyle(centerAIRankLowestStyle);
            } else {
                cl.setCellStyle(centerAIRankStyle);
            }
            return;
        }
        // Type-0 rows are bill totals and use the colours set with the amount format in
        // setFormatForAmount.
        if (0 == billType) {
            // 合计颜色
            if (subHead.get(j).contains("%")) {
                cl.setCellStyle(centerAIBillPercentStyle);// 百分号
            } else {
                cl.setCellStyle(centerAIBillStyle);
            }
            return;
        }
        // Percent columns are recognised by "%" in the subHead label, e.g. "Project (%)".
        if (subHead.get(j).contains("%")) {// 百分号
            cl.setCellStyle(centerAIElementPercentStyle);
        } else {
            cl.setCellStyle(centerAIElementStyle);
        }
    }

    /**
     * Width depends on the column label and the type string passed in.
     */
    public void setContentWidthForAI(Cell cl, String billType, String colName) {
        POIUtil.setColumnWidthForSubmission(cl, billType, colName);
    }

    /**
     * Stores an AI cell value. Outside the last row and the first three columns (Item,
     * Description, Page No.), plain decimals become numbers. Amount, "%" and Difference columns
     * also have commas removed and are parsed, so "1,234.56" becomes 1234.56. Everything else is
     * stored as text.
     */
    public void setContentForAI(Sheet sheet, JSONObject data, JSONArray table, int colSize, Cell cl, int i, int j,
            int projectId, List<String> subHead) {
        String rateV = data.getString(j + "");
        boolean nonLastRow = i < table.size() - 1;
        // Columns 0–2 stay text even when they look numeric, e.g. an item number "3".
        boolean nonBefThreeCol = j > 2;

        // Values with commas fail this pattern and are tried in the next branch.
        if (nonLastRow && nonBefThreeCol && rateV.matches("((-)?[0-9]\\d*\\.?\\d*)|(0\\.\\d*[0-9])")) {
            cl.setCellValue(Double.parseDouble(rateV));
        } else if ((nonLastRow && nonBefThreeCol) && (subHead.get(j).contains("Amount") || subHead.get(j).contains("%") ||
                subHead.get(j).contains("Difference")) && null != rateV && !rateV.equals("")
                && !rateV.equals("-")) {
            // After removing commas the value must parse; otherwise Double.parseDouble throws and
            // exportSubmissionEval logs the failure and sends nothing.
            rateV = rateV.replaceAll(",", "");
            cl.setCellValue(Double.parseDouble(rateV));
        } else {
            cl.setCellValue(rateV);
        }
    }

    /**
     * Writes a header cell in theadStyle. When rowStart is non-null, it also merges
     * rowStart..rowEnd by colStart..colEnd and adds thin bottom and right borders, using border
     * code 1. The row and column bounds are ignored when rowStart is null.
     */
    public void createCellAndMerge(Workbook wb, Sheet sheet, Row row, int colIndex, String content, Integer rowStart,
            int rowEnd, int colStart, int colEnd) {
        Cell threadCell = POIUtil.createCell(row, colIndex, content, "#ceffff");
        POIUtil.setForegroundColor(theadStyle, "#ceffff");
        threadCell.setCellStyle(theadStyle);
        // Null means a single cell, as used for the row-3 child labels.
        if (null == rowStart) {
            return;
        }
        CellRangeAddress cra = new CellRangeAddress(rowStart, rowEnd, colStart, colEnd);
        sheet.addMergedRegion(cra);
        RegionUtil.setBorderBottom(1, cra, sheet); // 下边框
        RegionUtil.setBorderRight(1, cra, sheet); // 右边框
    }

    /**
     * Evaluation header without breakdown. Pages that don't repeat the header only rebuild subHead
     * and return the first data row: rowIndex for two levels, rowIndex - 1 for one. Page 0 first
     * writes two blank rows and the supplier banner on rows rowIndex + 2 to + 4. A page that does
     * repeat the header writes one or two header lines after those rows, returning rowIndex + 7 or
     * + 6 on page 0.
     */
    public int submissionEvalHeadOnlyOne(Sheet sheet, JSONObject page, Workbook wb, int rowIndex, List<String> subHead,
            int pageIndex, String isExtendMore, int projectId) {
        int rowStart = 0;
        JSONArray colNames = JSON.parseArray(page.getString("columns"));
        String colWidth = page.getString("colLayer");
        // Same rule as evalHeadHasBreak: headers repeat only when "isExtendMore" is "true".
        boolean ishead = pageIndex == 0 || "true".equals(isExtendMore);
        // Returns early without writing any rows, so data rows start where the header would have
        // been.
        if (!ishead) {
            if (null != colWidth && !colWidth.equals("1")) {
                int c = 0, h = 0;
                for (; h < colNames.size() - 1; h++) {
                    JSONObject colData = colNames.getJSONObject(h);
                    String colChildren = colData.getString("children");
                    if (null == colChildren) {
                        // 跨行
                        c++;
                        subHead.add(colData.getString("name"));
                    } else {
                        // 多行多列
                        JSONArray children = JSON.parseArray(colChildren);
                        for (int index = 0; index < children.size(); index++) {
                            subHead.add(children.get(index).toString());
                        }
                        c = c + children.size();
                    }
                }
                return rowStart + rowIndex;
            }
            // 没有多行表头，即只有主列无次列
            for (int h = 0; h < colNames.size() - 1; h++) {
                JSONObject colData = colNames.getJSONObject(h);
                subHead.add(colData.getString("name"));
            }
            return rowStart - 1 + rowIndex;
        }
        // Rows 0 and 1 relative to rowIndex stay blank. The three banner rows follow, and rowStart
        // ends at 5.
        if (pageIndex == 0) {
            sheet.createRow(rowStart++ + rowIndex);
            sheet.createRow(rowStart++ + rowIndex);
            // 2
            Row row2 = sheet.createRow(rowStart++ + rowIndex);
            Row row21 = sheet.createRow(rowStart++ + rowIndex);
            // 3
            Row row3 = sheet.createRow(rowStart++ + rowIndex);
            // row21 is the banner's middle row; supplierInfo merges over all three rows.
            supplierInfo(wb, sheet, row2, row21, row3, colNames, rowIndex, page);
            setEvalMark(sheet, projectId, 0);
        }

        // On page 0 the header sits at rowIndex + 5; on later repeated pages it sits at rowIndex.
        int headStart = rowStart++ + rowIndex;
        int hreadEnd = rowStart++ + rowIndex;
        Row row = sheet.createRow(headStart);
        if (null != colWidth && !colWidth.equals("1")) {
            Row subRow = sheet.createRow(hreadEnd);
            int c = 0, h = 0;
            for (; h < colNames.size() - 1; h++) {
                JSONObject colData = colNames.getJSONObject(h);
                String colValue = colData.getString("value");
                String colChildren = colData.getString("children");
                Cell threadCell = POIUtil.createCell(row, c, colValue, "#ceffff");
                POIUtil.setForegroundColor(theadStyle, "#ceffff");
                threadCell.setCellStyle(theadStyle);
                if (null == colChildren) {
                    // 跨行
                    threadCell = POIUtil.createCell(subRow, c, "", "#ceffff");
                    threadCell.setCellStyle(theadStyle);
                    if (null != sheet) {
                        sheet.addMergedRegion(new CellRangeAddress(headStart, hreadEnd, c, c));
                    }
                    c++;
                    subHead.add(colData.getString("name"));
                } else {
                    // 多行多列
                    Cell cell = POIUtil.createCell(row, c, colValue, "#ceffff");
                    cell.setCellStyle(theadStyle);
                    JSONArray children = JSON.parseArray(colChildren);
                    for (int index = 0; index < children.size(); index++) {
                        Cell cell1 = POIUtil.createCell(subRow, c + index, children.get(index).toString(), "#ceffff");
                        cell1.setCellStyle(theadStyle);
                        subHead.add(children.get(index).toString());
                    }
                    c = c + children.size();
                }
            }

            // One past the second header line is the first data row.
            return rowStart + rowIndex;
        }
        // 没有多行表头，即只有主列无次列
        for (int h = 0; h < colNames.size() - 1; h++) {
            JSONObject colData = colNames.getJSONObject(h);
            Cell threadCell = POIUtil.createCell(row, h, colData.getString("value"), "#ceffff");
            POIUtil.setForegroundColor(theadStyle, "#ceffff");
            threadCell.setCellStyle(theadStyle);
            subHead.add(colData.getString("name"));
        }
        // A single header line: the data starts at rowStart - 1 + rowIndex, e.g. rowIndex + 6 on
        // page 0.
        return rowStart - 1 + rowIndex;
    }

    /**
     * Evaluation header that always draws the banner. Rows rowIndex and + 1 are blank, the banner
     * is on + 2 to + 4, and the header is on + 5 (and + 6 for two levels). Returns the first data
     * row, rowIndex + 7 or rowIndex + 6. The vertical merges of plain columns are submitted to
     * fixedThreadPool.
     */
    public int submissionEvalHead(Sheet sheet, JSONObject page, Workbook wb, int rowIndex, List<String> subHead) {
        sheet.createRow(0 + rowIndex);
        sheet.createRow(1 + rowIndex);
        JSONArray colNames = JSON.parseArray(page.getString("columns"));
        String colWidth = page.getString("colLayer");

        Row row2 = sheet.createRow(2 + rowIndex);
        Row row21 = sheet.createRow(3 + rowIndex);
        Row row3 = sheet.createRow(4 + rowIndex);

        // Builds the supplier and PTE banner on rows rowIndex + 2 to + 4 from the column name
        // prefixes.
        supplierInfo(wb, sheet, row2, row21, row3, colNames, rowIndex, page);

        // Fixed offsets: two blank rows and three banner rows come before the header.
        int headStart = 5 + rowIndex;
        int hreadEnd = 6 + rowIndex;
        row2 = sheet.createRow(headStart);
        if (null != colWidth && !colWidth.equals("1")) {
            Row subRow = sheet.createRow(hreadEnd);
            int c = 0, h = 0;
            for (; h < colNames.size() - 1; h++) {
                JSONObject colData = colNames.getJSONObject(h);
                String colValue = colData.getString("value");
                String colChildren = colData.getString("children");
                Cell threadCell = POIUtil.createCell(row2, c, colValue, "#ceffff");
                POIUtil.setForegroundColor(theadStyle, "#ceffff");
                threadCell.setCellStyle(theadStyle);
                if (null == colChildren) {
                    // 跨行
                    threadCell = POIUtil.createCell(subRow, c, "", "#ceffff");
                    threadCell.setCellStyle(theadStyle);
                    // Copied into a final variable so the anonymous Runnable can capture this
                    // loop's column.
                    final Integer column = c;

                    fixedThreadPool.execute(new Runnable() {
                        @Override
                        public void run() {

                            if (null != sheet) {

                                sheet.addMergedRegion(new CellRangeAddress(headStart, hreadEnd, column, column));
                            }

                        }
                    });

                    c++;
                    subHead.add(colData.getString("name"));
                } else {
                    // 多行多列
                    Cell cell = POIUtil.createCell(row2, c, colValue, "#ceffff");
                    cell.setCellStyle(theadStyle);
                    JSONArray children = JSON.parseArray(colChildren);
                    for (int index = 0; index < children.size(); index++) {
                        Cell cell1 = POIUtil.createCell(subRow, c + index, children.get(index).toString(), "#ceffff");
                        cell1.setCellStyle(theadStyle);
                        subHead.add(children.get(index).toString());
                    }
                    c = c + children.size();
                }
            }

            // Seven rows are used: two blank, three banner, two header.
            return 7 + rowIndex;
        }
        // 没有多行表头，即只有主列无次列
        for (int h = 0; h < colNames.size() - 1; h++) {
            JSONObject colData = colNames.getJSONObject(h);
            Cell threadCell = POIUtil.createCell(row2, h, colData.getString("value"), "#ceffff");
            POIUtil.setForegroundColor(theadStyle, "#ceffff");
            threadCell.setCellStyle(theadStyle);
            subHead.add(colData.getString("name"));
        }
        return 6 + rowIndex;
    }

    /**
     * Non-breakdown version of supplierInfoHasBreak, with the same prefix scan and no column
     * shift. The PTE block here gets no extra label cell at its end.
     */
    public void supplierInfo(Workbook wb, Sheet sheet, Row row, Row row2, Row row3, JSONArray colNames, int rowIndex,
            JSONObject page) {
        String supIndex = "";
        int startIndex = 0;
        int supColorIndex = 0;
        int supplierIndex = 0;
        // The last colNames entry is not scanned, so the final group is closed at h == size() - 2.
        for (int h = 0; h < colNames.size() - 1; h++) {
            JSONObject colData = colNames.getJSONObject(h);
            String colName = colData.getString("name");
            // 新增供应商
            if (colName.indexOf(".") > 0 && (!colName.split("\\.")[0].equals(supIndex)) && (colName.indexOf(" ") < 0)) {
                supColorIndex++;
                if (supIndex.equals("")) {
                    // 前三列
                    sheet.addMergedRegion(new CellRangeAddress(2 + rowIndex, 2 + rowIndex + 2, 0, h - 1));
                } else if (supIndex.equals("pte")) {
                    // pte
                    Cell threadCell = POIUtil.createCell(row, startIndex, "Pre-Tender Estimate (PTE)", "#e9e9e9");
                    threadCell.setCellStyle(supplierBackGroudStylePte);
                    CellRangeAddress cra = new CellRangeAddress(2 + rowIndex, 2 + rowIndex + 2, startIndex, h - 1);
                    sheet.addMergedRegion(cra);
                    RegionUtil.setBorderBottom(1, cra, sheet); // 下边框
                    RegionUtil.setBorderRight(1, cra, sheet); // 右边框

                } else {
                    // 供应商
                    supplierIndex++;
                    submissionEvalSupplier(sheet, row, row2, row3, getSupplierShowIndex(page, supplierIndex),
                            page.getString("discount"), rowIndex, startIndex, h - 1,
                            getSupplierBackGroundColor(supColorIndex));
                }
                supIndex = colName.split("\\.")[0];
                // The new group starts at this column.
                startIndex = h;

            }
            // Closes the last open group, as in supplierInfoHasBreak: a supplier when "discount"
            // has several entries, otherwise the PTE block.
            if (h == colNames.size() - 2) {
                JSONArray discountArray = JSON.parseArray(page.getString("discount"));
                // The count of entries in "discount" decides how the final group is labelled.
                if (discountArray.size() > 1) {
                    // 供应商
                    supColorIndex++;
                    supplierIndex++;
                    submissionEvalSupplier(sheet, row, row2, row3, getSupplierShowIndex(page, supplierIndex),
                            page.getString("discount"), rowIndex, startIndex, h, getSupplierBackGroundColor(supColorIndex));
                } else {
                    // pte
                    Cell threadCell = POIUtil.createCell(row, startIndex, "Pre-Tender Estimate (PTE)", "#e9e9e9");
                    threadCell.setCellStyle(supplierBackGroudStylePte);
                    CellRangeAddress cra = new CellRangeAddress(2 + rowIndex, 2 + rowIndex + 2, startIndex, h);
                    sheet.addMergedRegion(cra);
                    RegionUtil.setBorderBottom(1, cra, sheet); // 下边框
                    RegionUtil.setBorderRight(1, cra, sheet); // 右边框
                }
            }
        }
    }

    /**
     * Returns the "index" of the discount entry at the given position. Supplier counters start at
     * 1, so the first supplier group reads position 1, and the discount array must be long enough.
     */
    public String getSupplierShowIndex(JSONObject page, int index) {
        JSONArray discountArray = JSON.parseArray(page.getString("discount"));
        return discountArray.getJSONObject(index).getString("index");
    }

    /**
     * Even counters get supplierBackGroudStyleOdd and odd counters supplierBackGroudStyleEven, so
     * neighbouring suppliers alternate colours.
     */
    public CellStyle getSupplierBackGroundColor(int supColorIndex) {
        if (supColorIndex % 2 == 0) {
            return supplierBackGroudStyleOdd;
        } else {
            return supplierBackGroudStyleEven;
        }
    }

    /**
     * Finds the discount entries whose "index" equals supIndex and writes "index name" as the
     * banner. The banner is merged over rows rowIndex + 2 to + 4 and columns startIndex to
     * supplierIndexEnd, with thin bottom and right borders. If no entry matches, nothing is
     * written.
     */
    public void submissionEvalSupplier(Sheet sheet, Row row, Row row2, Row row3, String supIndex, String discountData,
            int rowIndex, int startIndex, int supplierIndexEnd, CellStyle supBackColor) {
        JSONArray discountArray = JSON.parseArray(discountData);
        for (int d = 0; d < discountArray.size(); d++) {
            JSONObject discount = discountArray.getJSONObject(d);
            String supCode = discount.getString("index");
            // Comparison is exact on the index text taken from the same discount array.
            if (supIndex.equals(supCode)) {
                String supName = discount.getString("name");
                Cell threadCell = POIUtil.createCell(row, startIndex, supIndex + " " + supName, "");
                threadCell.setCellStyle(supBackColor);
                // Fixed three-row band, matching the rows the header builders reserve.
                CellRangeAddress cra = new CellRangeAddress(2 + rowIndex, 4 + rowIndex, startIndex, supplierIndexEnd);
                sheet.addMergedRegion(cra);
                RegionUtil.setBorderBottom(1, cra, sheet); // 下边框
                RegionUtil.setBorderRight(1, cra, sheet); // 右边框
            }
        }
    }

    /**
     * Variant of setCellStyleForSubmissQuoted that chooses the left style by column index 2
     * instead of a description flag; otherwise it follows the same rules and returns the same
     * editability code.
     */
    public int setCellStyleForSubmissQuoted111(JSONObject data, Cell cl, String colName, Workbook wb,
            int j, int rateAmount) {
        int priceType = data.getInteger("-1");
        String reportItemType = data.getString(data.size() - 3 + "");
        if (j == 2) {
            submissionLeftColumnStyle(cl, leftHeadingSubMissionStyle, leftBillItemSubMissionStyle, wb, reportItemType);
        } else if (!colName.contains("rate") && !colName.contains("amount")) {
            submissionCenterColumnStyle(cl, centerBillItemSubMissionStyle, centerHeadingSubMissionStyle, reportItemType);
        } else {
            rateAmount = setRateOrAmoutStyle(colName, reportItemType, wb, cl, rateAmount, priceType);
        }
        return rateAmount;
    }

    /**
     * Evaluation rows without breakdown. Townhouse and total rows go to townhouseSubmissionEval.
     * For other rows each value is written and styled. Type-16 rate cells that hold a breakdown
     * list are shown as lines of rates. Qty, rate and amount columns become numbers with accuracy
     * formats, and highest/lowest, colour and unquoted marks are applied last.
     */
    public void submissionEvalBillItem(JSONArray table, Sheet sheet, Workbook wb, int colSize, String type,
            JSONArray colNames, List<String> subHead, String gCol, String lCol, Map<String, CellStyle> tagRateBackColor) {
        Row row = null;
        JSONObject data = null;

        for (int i = 0; i < table.size(); i++) {
            row = sheet.createRow(i + colSize);
            data = table.getJSONObject(i);
            // Six metadata keys follow the visible columns; the type sits under key showDataSize.
            int c = 0, showDataSize = data.size() - 6;
            // Townhouse and total rows are complete after the helper and skip the column loop.
            if (!townhouseSubmissionEval(data, showDataSize, row, table.size(), i, subHead, type)) {
                String billType = data.getString(showDataSize + "");
                for (int j = 0; j < showDataSize; j++) {
                    final String cellValue = data.getString(j + "");
                    // 设置值
                    Cell cl = POIUtil.createCell(row, c, data.getString((j) + ""), "#ffffff");
                    // Only rate columns of type-16 rows whose text contains a comma are treated as
                    // a JSON breakdown list; the name must contain "rate" after its first
                    // character.
                    if ("16".equals(billType) && subHead.get(j).indexOf("rate") > 0 && cellValue.indexOf(",") > 0) {
                        List<Itembreakdown> itembreakdown = JSON.parseArray(cellValue, Itembreakdown.class);
                        String content = "";
                        // The first item only adds the leading CRLF, so its rate is not shown. For
                        // example, items with rates 10, 20 and 30 give lines "20" and "30", each
                        // padded by addSpace.
                        for (Itembreakdown item : itembreakdown) {
                            if (content.equals("")) {
                                content = "\r\n";
                            } else {
                                content = content + addSpace(item.rateExpr, 10) + "\r\n";
                            }
                        }
                        cl = POIUtil.createCell(row, c, "", "#ffffff");
                        cl.setCellValue(new XSSFRichTextString(content));
                    } else {
                        cl = POIUtil.createCell(row, c, data.getString((j) + ""), "#ffffff");
                    }

                    // Description and remark columns are left-aligned by type; all others go
                    // through the centred, numeric and highlight rules.
                    if (subHead.get(j).equals("description") || subHead.get(j).indexOf("remark") > 0) {
                        submissionLeftColumnStyle(cl, leftHeadingSubMissionStyle, leftBillItemSubMissionStyle, wb,
                                data.getString(showDataSize + ""));
                    } else {
                        if (j < colNames.size()) {
                            submissionCenterColumnStyle(cl, centerBillItemSubMissionStyle, centerHeadingSubMissionStyle,
                                    data.getString(showDataSize + ""));
                            String name = colNames.getJSONObject(j).get("name").toString().toLowerCase();

                            // Breakdown rows keep their text; every other row with qty, rate or
                            // amount columns gets numeric values.
                            if ((name.contains("rate") || name.contains("amount") || name.contains("qty")) &&
                                    !"16".equals(data.getString(showDataSize + ""))) {
                                String rateV = data.getString(j + "");
                                // Plain decimals are parsed at once. Commas, as in "1,250.5", are
                                // handled by the next branch. Values with "%" stay text with their
                                // current style.
                                if (rateV.matches("((-)?[0-9]\\d*\\.?\\d*)|(0\\.\\d*[0-9])")) {
                                    cl.setCellValue(Double.parseDouble(rateV));
                                    if (name.contains("qty")) {

                                        accuracyStyle(cl, qtyEvalStyle, qtyEvalStyleColl, data.getString(showDataSize + ""),
                                                name);
                                    } else if (name.contains("rate")) {
                                        accuracyStyle(cl, rateEvalStyle, rateEvalStyleColl,
                                                data.getString(showDataSize + ""), name);
                                    } else {
                                        accuracyStyle(cl, amountEvalStyle, amountEvalStyleColl,
                                                data.getString(showDataSize + ""), name);

                                    }
                                } else if (!rateV.equals("") && !rateV.equals("-") && !rateV.contains("%")) {
                                    // Removes thousands separators before the numeric check, so
                                    // "1,250.5" is stored as 1250.5; non-numeric text is stored as
                                    // a string but still gets the accuracy style.
                                    rateV = rateV.replaceAll(",", "");

                                    if (DataUtil.isNumeric(rateV)) {
                                        cl.setCellValue(Double.parseDouble(rateV));
                                    } else {
                                        cl.setCellValue(rateV);
                                    }

                                    if (name.contains("qty")) {
                                        accuracyStyle(cl, qtyEvalStyle, qtyEvalStyleColl,
                                                data.getString(showDataSize + ""), name);
                                    } else if (name.contains("rate")) {
                                        accuracyStyle(cl, rateEvalStyle, rateEvalStyleColl,
                                                data.getString(showDataSize + ""), name);
                                    } else {
                                        accuracyStyle(cl, amountEvalStyle, amountEvalStyleColl,
                                                data.getString(showDataSize + ""), name);
                                    }
                                }
                            }
                            // Only column names ending in ".s" can carry the arrow markers.
                            if (name.matches(".*\\.s$")) {
                                setHighestOrMin(cl, data, j);
                            }
                            // Colour and unquoted styles come last and so win over the accuracy
                            // styles.
                            setGreatOrLessColor(cl, data, j, tagRateBackColor);
                            setMarkUnQuoted(cl, data, j);
                        }
                    }
                    if (j < subHead.size()) {
                        POIUtil.setColumnWidthForSubmission(cl, type, subHead.get(j));
                    }
                    c++;
                }
            }
        }
    }

    /**
     * The row's "-3" object lists the column indexes (as strings) that are not quoted. Column 0 is
     * never marked, and every row reaching this call must carry "-3".
     */
    public void setMarkUnQuoted(Cell cl, JSONObject data, int j) {
        if (j != 0 && data.getJSONObject("-3").containsKey(j + "")) { // 标记为未报价
            cl.setCellStyle(evalUnQuotedStyle);
        }
    }

    /**
     * The "-1" object maps column index to a colour string. Each distinct colour gets one style,
     * cached in tagRateBackColor for the whole workbook, so two cells marked "#ff0000" share one
     * style. The new style copies italicCenterSubMissionStyle's data format, so numbers keep the
     * amount format.
     */
    public void setGreatOrLessColor(Cell cl, JSONObject data, int j, Map<String, CellStyle> tagRateBackColor) {
        if (j != 0 && data.getJSONObject("-1").containsKey(j + "")) { // 颜色,表格背景颜色
            String color = data.getJSONObject("-1").getString(j + "");
            if (!tagRateBackColor.containsKey(color)) {
                // The style is created on the cell's own workbook, matching the workbook of the
                // other styles.
                tagRateBackColor.put(color, POIUtil.setRateBackColor(cl.getSheet().getWorkbook()));
                tagRateBackColor.get(color).setDataFormat(italicCenterSubMissionStyle.getDataFormat());
                POIUtil.setForegroundColor(tagRateBackColor.get(color), color);
            }
            cl.setCellStyle(tagRateBackColor.get(color));
        }
    }

    /**
     * Replaces the value with "↑" when the column is listed in "-4" and with "↓" when it is in
     * "-5", using maxStyle or minStyle. If both list it, "↑" wins. Column 0 is never marked.
     */
    public void setHighestOrMin(Cell cl, JSONObject data, int j) {
        if (j != 0 && data.getJSONObject("-4").containsKey(j + "")) { // 最高
            cl.setCellStyle(maxStyle);
            cl.setCellValue("↑");
        } else if (j != 0 && data.getJSONObject("-5").containsKey(j + "")) {
            cl.setCellStyle(minStyle);
            cl.setCellValue("↓");
        }
    }

    /**
     * Breakdown version of townhouseSubmissionEval, with the same type rules. The sheet total uses
     * collectionRowDataHasBreak, skipping six metadata keys, and the box lines use
     * townhouseCollectionHasBreak with the description widened by breakdown.
     */
    public boolean townhouseSubmissionEvalHasBreak(JSONObject data, int showDataSize, Row row, int tableSize, int i,
            List<String> subHead, int breakdown) {
        boolean result = false;
        int repIteType = data.getInteger(showDataSize + "");
        // The last-row check runs first, so a final type-13 row becomes the sheet total.
        if (i == tableSize - 1 && 13 == repIteType) {
            collectionRowDataHasBreak(row.getSheet(), data, row, breakdown, subHead, 6);
            result = true;
        } else if (13 == repIteType) {
            townhouseCollectionHasBreak(data, row, 0, townhouseDesLeftTop, sumSubMissionStyle, showDataSize, subHead,
                    breakdown);
            result = true;
        } else if (24 == repIteType) {
            townhouseCollectionHasBreak(data, row, 0, townhouseDesLeft, sumSubMissionStyle, showDataSize, subHead,
                    breakdown);
            result = true;
        } else if (25 == repIteType) {
            if (i == tableSize - 1) {
                townhouseCollectionHasBreak(data, row, 0, townhouseDesLeftBottom, sumSubMissionStyle, showDataSize, subHead,
                        breakdown);
            } else {
                townhouseCollectionHasBreak(data, row, 0, townhouseDesLeft, sumSubMissionStyle, showDataSize, subHead,
                        breakdown);
            }
            result = true;
        } else if (26 == repIteType) {
            townhouseCollectionHasBreak(data, row, 0, townhouseDesLeftBottom, sumSubMissionStyleNoBorder, showDataSize,
                    subHead, breakdown);
            result = true;
        }
        return result;
    }

    /**
     * Evaluation version of townhouse(). The final type-13 row is the sheet total. Types 13, 24,
     * 25 and 26 draw the box's top, middle, middle-or-bottom and bottom lines. Returns false for
     * every other type.
     */
    public boolean townhouseSubmissionEval(JSONObject data, int showDataSize, Row row, int tableSize, int i,
            List<String> subHead, String type) {
        boolean result = false;
        int repIteType = data.getInteger(showDataSize + "");
        if (i == tableSize - 1 && 13 == repIteType) {
            submissionCollection(data, row, 0, sumSubMissionStyle, sumSubMissionStyleNoBorder, showDataSize, subHead, type);
            result = true;
        } else if (13 == repIteType) {
            // Start=TownhouseDesLeftTop
            townhouseCollectionSubmissionEval(data, row, 0, townhouseDesLeftTop, sumSubMissionStyle, showDataSize, subHead);
            result = true;
        } else if (24 == repIteType) {
            // "Continued on the next page",Continued"
            townhouseCollectionSubmissionEval(data, row, 0, townhouseDesLeft, sumSubMissionStyle, showDataSize, subHead);
            result = true;
        } else if (25 == repIteType) {
            // Continue & End
            // Continue=townhouseDesLeft
            // End=TownhouseDesLeftBottom
            if (i == tableSize - 1) {
                townhouseCollectionSubmissionEval(data, row, 0, townhouseDesLeftBottom, sumSubMissionStyle, showDataSize,
                        subHead);
            } else {
                townhouseCollectionSubmissionEval(data, row, 0, townhouseDesLeft, sumSubMissionStyle, showDataSize, subHead);
            }
            result = true;
        } else if (26 == repIteType) {
            townhouseCollectionSubmissionEval(data, row, 0, townhouseDesLeftBottom, sumSubMissionStyleNoBorder, showDataSize,
                    subHead);
            result = true;
        }
        return result;
    }

    /**
     * 设置townhouse
     */
    public void townhouseCollectionHasBreak(JSONObject data, Row row, Integer c, CellStyle sumStyle, CellStyle sumStyleNoBorder,
            int showDataSize, List<String> subHead, int breakD) {
        // townhouse 的特殊格式开始
        int repIteType = data.getInteger(showDataSize + "");

        // Position of the right-edge cell. "Page Ref." is used when present after column 0, but an
        // exact "rate" column found below takes its place.
        int pageRefIndex = 0;
        if (subHead.indexOf("Page Ref.") > 0) {
            pageRefIndex = subHead.indexOf("Page Ref.");
        }

        // Column names containing "netrate" after the first character, e.g. "s1.netrate", get the
        // townhouse rate style.
        List<Integer> rateIndex = new ArrayList<Integer>();
        for (int i = 0; i < subHead.size(); i++) {
            if (subHead.get(i).indexOf("netrate") > 0) {
                rateIndex.add(i);
            }
        }
        // Remark columns, found by "remark" after the first character, keep the bordered summary
        // style.
        List<Integer> remarkIndex = new ArrayList<Integer>();
        for (int i = 0; i < subHead.size(); i++) {
            if (subHead.get(i).indexOf("remark") > 0) {
                remarkIndex.add(i);
            }
        }
        // An exact "rate" name overrides the Page Ref. position for the right-edge cell.
        if (subHead.indexOf("rate") > 0) {
            pageRefIndex = subHead.indexOf("rate");
        }

        // Cell style priority: the right edge, then remark, then net rate, then non-empty
        // non-description values as amounts, then the widened description, then the left style
        // passed in.
        for (int g = 0; g < showDataSize; g++) {
            Cell cl = null;
            // Columns right of the description shift by breakD - 1. For example, breakD 5 with the
            // description at 1 puts column 3 in sheet column 7.
            int colIndex = (subHead.indexOf("description") >= 0 && g > subHead.indexOf("description")) ? c + breakD - 1 : c;
            String cellV = data.getString(g + "");
            boolean isDes = subHead.get(g).equals("description");
            // Removes a trailing ".0" or ".00" so whole values display without decimals.
            if (cellV.endsWith(".0")) {
                cellV = cellV.substring(0, cellV.length() - 2);
            } else if (cellV.endsWith(".00")) {
                cellV = cellV.substring(0, cellV.length() - 3);
            }
            // The right-edge cell is blanked and gets the top corner for type 13. It gets the
            // bottom corner when sumStyle is the townhouseDesLeftBottom field (a reference check),
            // and the middle edge otherwise.
            if (pageRefIndex > 0 && g == pageRefIndex) {
                cl = POIUtil.createCell(row, colIndex, "", "#ffffff");
                if (13 == repIteType) {
                    cl.setCellStyle(townhouseDesRightTop);
                } else {
                    if (sumStyle == townhouseDesLeftBottom) {
                        cl.setCellStyle(townhouseDesRightBottom);
                    } else {
                        cl.setCellStyle(townhouseDesRight);
                    }
                }
            } else {
                // Remark text keeps the bordered summary style.
                if (remarkIndex.contains(g)) {
                    cl = POIUtil.createCell(row, colIndex, cellV, "#ffffff");
                    cl.setCellStyle(sumSubMissionStyle);
                } else if (rateIndex.contains(g)) {
                    cl = POIUtil.createCell(row, colIndex, cellV, "#ffffff");
                    cl.setCellStyle(townhouseRate);
                } else if (!"".equals(cellV) && !isDes) {
                    // Any other non-empty, non-description value is treated as an amount.
                    cl = POIUtil.createCell(row, colIndex, cellV, "#ffffff");
                    cl.setCellStyle(townhouseSumAmount);
                } else if (isDes) {
                    // The description fills breakD cells from the unshifted position c and merges
                    // them across one row.
                    for (int colI = 0; colI < breakD; colI++) {
                        cl = POIUtil.createCell(row, c + colI, cellV, "#ffffff");
                        cl.setCellStyle(sumSubMissionStyle);
                    }
                    row.getSheet().addMergedRegion(
                            new CellRangeAddress(row.getRowNum(), row.getRowNum(), c, c + (breakD - 1)));
                } else {
                    cl = POIUtil.createCell(row, colIndex, cellV, "#ffffff");
                    cl.setCellStyle(sumStyle);
                }
            }
            c++;
        }
    }

    /**
     * Non-breakdown evaluation box line. The right-edge, remark and net-rate rules match
     * townhouseCollectionHasBreak, and ".s" columns are borderless. Empty amount columns and
     * non-empty values outside column 1 get the amount style. The rest get the left style passed
     * in.
     */
    public void townhouseCollectionSubmissionEval(JSONObject data, Row row, Integer c, CellStyle sumStyle,
            CellStyle sumStyleNoBorder, int showDataSize, List<String> subHead) {
        // townhouse 的特殊格式开始
        int repIteType = data.getInteger(showDataSize + "");

        // As in the breakdown version, an exact "rate" column found below overrides "Page Ref." as
        // the right-edge position.
        int pageRefIndex = 0;
        if (subHead.indexOf("Page Ref.") > 0) {
            pageRefIndex = subHead.indexOf("Page Ref.");
        }

        List<Integer> rateIndex = new ArrayList<Integer>();
        for (int i = 0; i < subHead.size(); i++) {
            if (subHead.get(i).indexOf("netrate") > 0) {
                rateIndex.add(i);
            }
        }
        List<Integer> remarkIndex = new ArrayList<Integer>();
        for (int i = 0; i < subHead.size(); i++) {
            if (subHead.get(i).indexOf("remark") > 0) {
                remarkIndex.add(i);
            }
        }

        // Column names ending in ".s", the marker columns, are written borderless on box lines.
        List<Integer> sIndex = new ArrayList<Integer>();
        for (int i = 0; i < subHead.size(); i++) {
            if (subHead.get(i).matches(".*\\.s$")) {
                sIndex.add(i);
            }
        }

        // Index 0 is not accepted, matching the > 0 tests used for the other lookups.
        if (subHead.indexOf("rate") > 0) {
            pageRefIndex = subHead.indexOf("rate");
        }

        for (int g = 0; g < showDataSize; g++) {
            Cell cl = null;
            String cellV = data.getString(g + "");
            if (cellV.endsWith(".0")) {
                cellV = cellV.substring(0, cellV.length() - 2);
            } else if (cellV.endsWith(".00")) {
                cellV = cellV.substring(0, cellV.length() - 3);
            }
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
            } else {
                if (remarkIndex.contains(g)) {
                    cl = POIUtil.createCell(row, c, cellV, "#ffffff");
                    cl.setCellStyle(sumSubMissionStyle);
                } else if (sIndex.contains(g)) {
                    cl = POIUtil.createCell(row, c, cellV, "#ffffff");
                    cl.setCellStyle(sumSubMissionStyleNoBorder);
                } else if (rateIndex.contains(g)) {
                    cl = POIUtil.createCell(row, c, cellV, "#ffffff");
                    cl.setCellStyle(townhouseRate);
                } else if ("".equals(cellV) && subHead.get(g).toLowerCase().indexOf("amount") > 0) {
                    // Empty cells whose column name contains "amount" after the first character
                    // still get the amount style, keeping the box's amount column bordered.
                    cl = POIUtil.createCell(row, c, cellV, "#ffffff");
                    cl.setCellStyle(townhouseSumAmount);
                } else if (!"".equals(cellV) && g != 1) {
                    // Column 1 is excluded so its text keeps the box's left-edge style from
                    // sumStyle.
                    cl = POIUtil.createCell(row, c, cellV, "#ffffff");
                    cl.setCellStyle(townhouseSumAmount);
                } else {
                    cl = POIUtil.createCell(row, c, cellV, "#ffffff");
                    cl.setCellStyle(sumStyle);
                }

            }
            c++;
        }
    }

    public void supplierHeadDiscount(Sheet sheet, JSONObject page, Workbook wb) {
        String startHead = "pte.";
        String colName;
        int colLen = 0;
        JSONArray colNames = JSON.parseArray(page.getString("columns"));
        String colWidth = page.getString("colLayer");
        if (null != colWidth && !colWidth.equals("1")) {
            for (int h = 0; h < colNames.size() - 1; h++) {
                JSONObject colData = colNames.getJSONObject(h);
                colName = colData.getString("name");
                if (colName.indexOf(startHead) > 0 && colName.indexOf(".") > 0) {
                    colLen++;
                } else if (colName.indexOf(".") > 0) {
                    startHead = colName.split("\\.")[0] + ".";
                    colLen = 1;
                }
            }
        } else {
            for (int h = 0; h < colNames.size() - 1; h++) {
                JSONObject colData = colNames.getJSONObject(h);
                colName = colData.getString("name");
                if (colName.indexOf(startHead) > 0 && colName.indexOf(".") > 0) {
                    colLen++;
                } else if (colName.indexOf(".") > 0) {
                    startHead = colName.split("\\.")[0] + ".";
                    colLen = 1;
                }
            }
        }

    }

    /**
     * Derives an Excel number format from a sample value's decimal places. "12.345" gives three
     * decimals, "#,##0.000_);\(#,##0.000\)". A value without "." keeps "#,##0.0####", which shows
     * one to five decimals.
     */
    public String getFormat(String rateV) {
        String formatter = "#,##0.0####";
        // Counts the characters after the first "." to decide how many zeros to require.
        if (rateV.indexOf(".") > -1) {
            int len = rateV.split("\\.")[1].toCharArray().length;
            String formatLast = "";
            for (int l = 0; l < len; l++) {
                formatLast = formatLast + "0";
            }
            formatter = "#,##0." + formatLast;
        }
        // Appends the negative section so negatives show in parentheses and positives leave room
        // for ")".
        formatter = formatter + "_);\\(" + formatter + "\\)";
        return formatter;

    }

}
