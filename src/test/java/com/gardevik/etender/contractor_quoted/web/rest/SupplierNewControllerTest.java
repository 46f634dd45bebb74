/*
 * Drives the supplier address book endpoints end to end as one main-contractor login. It adds a
 * supplier by hand and checks that the same email is refused a second time in the same group. It
 * then fills the downloaded template with one good row and one bad row, uploads it, and reads back
 * the failed-data workbook. The template download, the import and the fail-data download all use
 * the same bearer token. The fail-data download comes after the upload, whose rejected row it is
 * expected to hold.
 */
package com.gardevik.etender.contractor_quoted.web.rest;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.multipart;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.gardevik.etender.contractor_quoted.ContractorQuotedTestSupport;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockMultipartFile;

/**
 * 分包商通讯录 (/server/api/supplierNew): 分组, 手工新增, Excel 导入 (失败行写入失败数据文件), 模板下载
 */
class SupplierNewControllerTest extends ContractorQuotedTestSupport {

    @Test
    void suppliersAreAddedByHandAndByExcelImportWithTheFailedRowsInAFile() throws Exception {
        Login mainCon = login();
        int group = defaultGroup(mainCon);
        String handEmail = newEmail();
        // The test expects isPost 0 for the first add of a new email.
        assertThat(addSupplier(mainCon, group, "Hand Co", handEmail).getIntValue("isPost")).isZero();
        // Same group, different name, same email: the test expects the add to be refused with
        // isPost -3 and a message mentioning Subcon.
        JSONObject sameEmail = addSupplier(mainCon, group, "Other Co", handEmail);
        assertThat(sameEmail.getIntValue("isPost")).isEqualTo(-3);
        assertThat(sameEmail.getString("msg")).contains("Subcon");

        // 下载的模板就是导入的格式: 在模板上填两行, 第一行只填到邮箱 (其后的可选单元格没有建), 第二行没有邮箱
        byte[] template = mockMvc.perform(post("/server/api/supplierNew/downTemplate").header("Authorization", mainCon.bearer))
            .andReturn().getResponse().getContentAsByteArray();
        String importedEmail = newEmail();
        byte[] upload;
        // The template is reopened with POI so its header row 0 stays as downloaded, and rows 1
        // and 2 are added below it; try-with-resources closes both the workbook and the stream.
        try (XSSFWorkbook wb = new XSSFWorkbook(new ByteArrayInputStream(template)); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            XSSFSheet sheet = wb.getSheetAt(0);
            fill(sheet.createRow(1), "1", "Excel Co", importedEmail);
            // Eleven values, index 0 to 10, with the email at index 2 left as an empty string.
            // This is the row expected to fail, and its eleven cells are what the fail-data row is
            // later checked against.
            fill(sheet.createRow(2), "2", "No Mail Co", "", "Concrete", "A", "Dan", "5550100", "", "", "1 Road", "");
            wb.write(out);
            upload = out.toByteArray();
        }
        // The part name "file" and the groupId parameter put the imported rows into the same
        // default group as the hand-added supplier.
        String answer = mockMvc.perform(multipart("/server/api/supplierNew/uploadExcelFileNew")
                .file(new MockMultipartFile("file", "subcontractors.xlsx", "application/vnd.ms-excel", upload))
                .param("groupId", String.valueOf(group))
                .header("Authorization", mainCon.bearer))
            .andReturn().getResponse().getContentAsString();
        // The summary counts one imported row (the email-only row) and one failed row (the one
        // with an empty email).
        assertThat(JSON.parseObject(answer).getString("res")).isEqualTo("Import completed. 1 subcons imported and 1 failed.");

        // Both suppliers must now be found in the group, one from each path.
        assertThat(supplierId(mainCon, group, "Hand Co")).isPositive();
        assertThat(supplierId(mainCon, group, "Excel Co")).isPositive();

        byte[] failed = mockMvc.perform(post("/server/api/supplierNew/downFailData").header("Authorization", mainCon.bearer))
            .andReturn().getResponse().getContentAsByteArray();
        try (XSSFWorkbook wb = new XSSFWorkbook(new ByteArrayInputStream(failed))) {
            XSSFSheet sheet = wb.getSheetAt(0);
            // getLastRowNum is zero-based, so 1 means the header row plus exactly one failed row.
            assertThat(sheet.getLastRowNum()).isEqualTo(1);
            assertThat(sheet.getRow(1).getCell(1).getStringCellValue()).isEqualTo("No Mail Co");
            // The failure reason is attached as a cell comment on column 2, the email cell.
            assertThat(sheet.getRow(1).getCell(2).getCellComment().getString().getString()).contains("Missing required");
            // getLastCellNum is one past the last cell index, so 11 means cells 0 to 10 were all
            // written back, the same count as the uploaded row.
            assertThat(sheet.getRow(1).getLastCellNum()).as("columns of the failed row").isEqualTo((short) 11);
        }
    }

    /**
     * Creates cells 0 to values.length - 1 as strings and never creates a cell past the last
     * value, which is how the first import row leaves its optional columns absent rather than
     * blank.
     */
    private static void fill(XSSFRow row, String... values) {
        for (int i = 0; i < values.length; i++) {
            row.createCell(i).setCellValue(values[i]);
        }
    }
}
