/*
 * Uploads a contractor price workbook, built in memory, to the YN Excel import. One of its rows
 * does not exist in the tender, so the task is expected to end as a partial import. The test polls
 * the task status until it reaches at least 2, then waits for finishTime, so the later status
 * check runs on a finished task. Next it switches to the project's JsonDB and reads the new
 * contractor's adjusted rates. Finally it downloads the unmatched-rows workbook and checks the
 * bill name and the reported row number.
 */
package com.gardevik.etender.evaluation;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.multipart;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

import com.gardevik.etender.common.task.TaskService;
import com.gardevik.etender.evaluation.dao.ProjectDao;
import com.gardevik.etender.evaluation.dao.UserDetailRowDataDao;
import com.gardevik.etender.evaluation.domain.User;
import com.gardevik.etender.evaluation.domain.UserDetailRowData;
import com.gardevik.etender.evaluation.jsondb.JsonDBThreadLocal;
import com.gardevik.etender.evaluation.mutiRounds.MutiRoundsService;
import com.gardevik.etender.evaluation.task.YNExcelFileConvertTask;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.mock.web.MockMultipartFile;
import org.springframework.test.web.servlet.MockMvc;

/**
 * 印尼(YN)投标 Excel 导入; 以及未匹配信息的 Excel 下载(exportErrorExcel)
 */
@SpringBootTest
@AutoConfigureMockMvc
class YNExcelImportTest {

    @Autowired
    private MockMvc mockMvc;
    @Autowired
    private ProjectDao projectDao;
    @Autowired
    private MutiRoundsService mutiRoundsService;
    @Autowired
    private UserDetailRowDataDao userDetailRowDataDao;
    @Autowired
    private TaskService taskService;

    @Test
    void matchedRowsImportAndTheUnmatchedRowIsReported() throws Exception {
        EvaluationTestProject p = new EvaluationTestProject().importInto(mockMvc, projectDao, mutiRoundsService);

        // The response body is the new task id. The empty password and the fileName parameter go
        // along with the file.
        String taskId = mockMvc.perform(multipart("/server/api/ynexcel/upload/" + p.projectId)
                .file(new MockMultipartFile("file", "prices.xlsx", "application/octet-stream", submissionExcel()))
                .param("password", "").param("fileName", "Delta Prices.xlsx"))
            .andReturn().getResponse().getContentAsString();
        // Any status below 2 counts as still running. The loop ends on the first value of 2 or
        // more.
        int status = EvaluationTestProject.waitFor(() -> {
            try {
                return Integer.valueOf(mockMvc.perform(get("/server/api/ynexcel/task/" + taskId)).andReturn().getResponse().getContentAsString());
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }, st -> st >= 2);
        // 有一行对不上: 部分导入
        assertThat(status).isEqualTo(YNExcelFileConvertTask.UNIMPORTHALFULL);
        // 状态 10 在导入投标人之前就已设好: 等任务跑完(finishTime 只在成功时记下), 状态仍是 10
        EvaluationTestProject.waitFor(() -> taskService.findTask(taskId).finishTime > 0 ? 1 : 0, done -> done == 1);
        assertThat(taskService.findStatus(taskId)).isEqualTo(YNExcelFileConvertTask.UNIMPORTHALFULL);

        // The contractor is found by company. It takes the fileName parameter without its .xlsx
        // extension: "Delta Prices.xlsx" gives "Delta Prices".
        User contractor = projectDao.findOne(p.projectId).userInfos.values().stream()
            .filter(u -> "Delta Prices".equals(u.getCompany())).findFirst().orElseThrow();
        // The DAO reads whichever JsonDB is selected, so the project's database must be selected
        // before the query.
        JsonDBThreadLocal.switchDb(String.valueOf(p.projectId));
        // Rows without an adjusted rate are dropped, because toMap throws on a null value.
        Map<String, String> rates = userDetailRowDataDao.findDetailRowDataByUserId(contractor.getUserid()).stream()
            .filter(row -> row.getAdjustnetrate() != null)
            .collect(Collectors.toMap(UserDetailRowData::getRowId, UserDetailRowData::getAdjustnetrate));
        // Imported rates are kept as written in the sheet, as whole numbers such as "100", not
        // two-decimal strings.
        assertThat(rates).containsEntry(String.valueOf(EvaluationTestProject.ROW_CONCRETE), "100")
            .containsEntry(String.valueOf(EvaluationTestProject.ROW_FORMWORK), "150")
            .containsEntry(String.valueOf(EvaluationTestProject.ROW_COLUMNS), "125");

        // The error workbook is looked up by both project id and task id.
        byte[] errors = mockMvc.perform(post("/server/api/project/evaluation/exportErrorExcel")
                .param("projectId", String.valueOf(p.projectId)).param("taskId", taskId))
            .andReturn().getResponse().getContentAsByteArray();
        try (XSSFWorkbook workbook = new XSSFWorkbook(new ByteArrayInputStream(errors))) {
            Sheet sheet = workbook.getSheet("Unmatched Bill & Element");
            // Row 0 names the bill. Row 1 starts with the "Row No." label and then the unmatched
            // row number. That is 5, the Scaffolding row: header 1, heading 2, A.1 3, A.2 4, A.9
            // 5.
            assertThat(sheet.getRow(0).getCell(1).getStringCellValue()).isEqualTo(EvaluationTestProject.BILL_NAME);
            assertThat(sheet.getRow(1).getCell(0).getStringCellValue()).isEqualTo("Row No.");
            assertThat(sheet.getRow(1).getCell(1).getStringCellValue()).startsWith("5");
        }
    }

    /**
     * 投标人按标书格式填的 Excel: sheet 名为分部名, 表头, 标题行, 三条清单项(单价/合价), 第 5 行是标书中没有的一行
     */
    private static byte[] submissionExcel() throws Exception {
        // Rows may have different lengths; the heading row has only two cells, so the inner loop
        // runs over each row's own length.
        Object[][] rows = {
            {"Item", "Description", "Qty", "Unit", "Rate", "Amount"},
            {"A", "SUBSTRUCTURE"},
            {"A.1", "Concrete", 10, "m3", 100, 1000},
            {"A.2", "Formwork", 20, "m2", 150, 3000},
            {"A.9", "Scaffolding", 1, "nr", 50, 50},
            {"A.3", "Concrete to columns", 5, "m3", 125, 625},
        };
        try (XSSFWorkbook workbook = new XSSFWorkbook(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            // The sheet name must equal the tender's bill name for the rows to be matched against
            // that bill.
            Sheet sheet = workbook.createSheet(EvaluationTestProject.BILL_NAME);
            for (int r = 0; r < rows.length; r++) {
                Row row = sheet.createRow(r);
                for (int c = 0; c < rows[r].length; c++) {
                    // Integer values become numeric cells. Every other value is cast to String, so
                    // any other type would throw ClassCastException.
                    if (rows[r][c] instanceof Integer) {
                        row.createCell(c).setCellValue((Integer) rows[r][c]);
                    } else {
                        row.createCell(c).setCellValue((String) rows[r][c]);
                    }
                }
            }
            // The workbook is written out before toByteArray, while both resources are still open.
            workbook.write(out);
            return out.toByteArray();
        }
    }
}
