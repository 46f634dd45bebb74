/*
 * Covers the quote Excel round trip for a subcontractor. Export posts the quote page table as JSON
 * rows keyed by column index and reads the returned workbook with Apache POI. Import builds a
 * small workbook whose first column identifies the header and the bill item, and posts it as a
 * multipart file. Both tests start from quoted(), which imports a tender, sends it to the
 * subcontractor, opens the quote page and saves a rate of 12.5 for the concrete item.
 */
package com.gardevik.etender.contractor_quoted.web.rest;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.multipart;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.gardevik.etender.consultants_quoted.SampleTender;
import com.gardevik.etender.contractor_quoted.ContractorQuotedTestSupport;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockMultipartFile;

/**
 * 分包商把报价页面的表格导出为 Excel (/server/api/project/quote/export4tbq); 从 Excel 导入单价 (/server/api/project/importExcel)
 */
class QuoteExcelTest extends ContractorQuotedTestSupport {

    @Test
    void exportedQuoteHoldsTheRates() throws Exception {
        Login subCon = login();
        Inquiry q = quoted(subCon, "12.5");
        // 报价页面的表格: 表头一行, 清单项一行 (列 0..8, -1 为层级, -2 为行类型), 单价取分包商保存的值
        String rate = jdbc.queryForObject("SELECT d.netrate FROM t_quoted_detail4tbq d JOIN t_user u ON u.userid = d.userid "
            + "WHERE d.billitemid = ? AND u.email = ?", String.class, concreteItem(q.sid), subCon.email);
        // The rate cell takes the netrate saved in t_quoted_detail4tbq for this user and the
        // concrete item, so the export shows the stored 12.5.
        JSONArray table = new JSONArray();
        table.add(row("Item", "Description", "Unit", "Qty", "Rate", "Amount", "", "", "Remark"));
        // The amount 568.75 is 45.5 × 12.5.
        JSONObject item = row("A.2", SampleTender.CONCRETE, "m3", "45.5", rate, "568.75", "", "", "Contractor's works");
        item.put("-1", "4");
        item.put("-2", "2");
        table.add(item);

        // treeData is empty. The sheet name "Bill No. 1" comes back as sheet "Bill No 1" without
        // the dot, which is the name getSheet looks up below.
        byte[] xlsx = mockMvc.perform(post("/server/api/project/quote/export4tbq").header("Authorization", subCon.bearer)
                .param("treeData", "[]").param("tableData", table.toJSONString()).param("summary", "Total")
                .param("totalAmount", "568.75").param("sheetName", "Bill No. 1"))
            .andReturn().getResponse().getContentAsByteArray();
        try (XSSFWorkbook wb = new XSSFWorkbook(new ByteArrayInputStream(xlsx))) {
            XSSFSheet sheet = wb.getSheet("Bill No 1");
            // Data row 1 keeps the positions of the posted item: description in column 1, rate in
            // column 4 and remark in column 8.
            assertThat(sheet.getRow(1).getCell(1).getStringCellValue()).isEqualTo(SampleTender.CONCRETE);
            assertThat(sheet.getRow(1).getCell(4).getStringCellValue()).isEqualTo("12.5");
            assertThat(sheet.getRow(1).getCell(8).getStringCellValue()).isEqualTo("Contractor's works");
            // Row 2 is the summary line, and the totalAmount of 568.75 lands in column 7.
            assertThat(sheet.getRow(2).getCell(7).getStringCellValue()).isEqualTo("568.75");
        }
    }

    @Test
    void importedExcelSetsTheRatesOfMatchingItemsOnly() throws Exception {
        Login subCon = login();
        Inquiry q = quoted(subCon, "12.5");
        // A row whose description matches the item replaces the saved 12.5 with 20.
        assertThat(importExcel(subCon, q, SampleTender.CONCRETE, "20").getIntValue("isPost")).isZero();
        assertThat(netrate(subCon, q.sid)).isEqualTo(20.0);

        // 描述与清单项不符的行不导入
        assertThat(importExcel(subCon, q, "Some other item", "30").getIntValue("isPost")).isEqualTo(-9);
        // After the -9 refusal the saved rate is still 20.
        assertThat(netrate(subCon, q.sid)).isEqualTo(20.0);
    }

    /**
     * Builds a JSON row keyed "0", "1" and so on by cell index. The true argument keeps the keys
     * in insertion order.
     */
    private static JSONObject row(String... cells) {
        JSONObject row = new JSONObject(true);
        for (int i = 0; i < cells.length; i++) {
            row.put(String.valueOf(i), cells[i]);
        }
        return row;
    }

    /**
     * 报价 Excel: 第 0 列 (导出时隐藏) 为行标识: 表头行 "unique_描述列#单位列#单价列#合价列", 清单行 "tbq清单id_计价方式_1"
     */
    private JSONObject importExcel(Login subCon, Inquiry q, String description, String rate) throws Exception {
        // Sheet layout: row 0 holds a title, row 1 the header with its unique_ marker, and row 2
        // the single bill line for CONCRETE_ID with the given description and rate. The amount is
        // left blank.
        byte[] xlsx;
        try (XSSFWorkbook wb = new XSSFWorkbook(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            XSSFSheet sheet = wb.createSheet("Bill No 1");
            fill(sheet.createRow(0), "Bill No. 1 - Substructure");
            fill(sheet.createRow(1), "unique_Description#Unit#Rate#Amount", "Description", "Unit", "Rate", "Amount");
            fill(sheet.createRow(2), SampleTender.CONCRETE_ID + "_1_1", description, "m3", rate, "");
            wb.write(out);
            xlsx = out.toByteArray();
        }
        // The multipart part must be named file, and projectId names the project whose rates are
        // set.
        return JSON.parseObject(mockMvc.perform(multipart("/server/api/project/importExcel")
                .file(new MockMultipartFile("file", "quote.xlsx", "application/vnd.ms-excel", xlsx))
                .param("projectId", String.valueOf(q.projectId))
                .header("Authorization", subCon.bearer))
            .andReturn().getResponse().getContentAsString());
    }

    /**
     * Writes the values as string cells from column 0 onward.
     */
    private static void fill(XSSFRow row, String... values) {
        for (int i = 0; i < values.length; i++) {
            row.createCell(i).setCellValue(values[i]);
        }
    }

    /**
     * 发给分包商的询价, 分包商已打开报价页面并填了单价
     */
    private Inquiry quoted(Login subCon, String rate) throws Exception {
        // A separate main contractor sends the inquiry to the given subcontractor.
        Login mainCon = login();
        // 从 Excel 导入单价按招标文件的页面数据 (导入的招标文件才有) 对照清单项
        Inquiry q = inquiry(mainCon, importTender(mainCon, "Excel " + subCon.email), subCon);
        getText(subCon, "/server/api/project/quote/" + q.projectId);
        // saveRate answers true when the rate is stored.
        assertThat(saveRate(subCon, q.sid, rate)).isEqualTo("true");
        return q;
    }
}
