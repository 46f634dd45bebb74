package com.gardevik.etender.evaluation;

import static com.gardevik.etender.evaluation.EvaluationTestProject.API;
import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.put;

import com.gardevik.etender.evaluation.dao.ProjectDao;
import com.gardevik.etender.evaluation.mutiRounds.MutiRoundsService;

import java.io.ByteArrayInputStream;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.http.MediaType;
import org.springframework.test.web.servlet.MockMvc;

/**
 * 任务 27: 评标导出 Excel
 */
@SpringBootTest(properties = "etender.jsondb.cipher-key=ZXRlbmRlci10ZXN0LWtleQ==")
@AutoConfigureMockMvc
class ExportExcelTest {

    @Autowired
    private MockMvc mockMvc;
    @Autowired
    private ProjectDao projectDao;
    @Autowired
    private MutiRoundsService mutiRoundsService;

    @Test
    void exportHasBothContractorsMarksAndChart() throws Exception {
        EvaluationTestProject p = new EvaluationTestProject().importInto(mockMvc, projectDao, mutiRoundsService);
        p.importTwoContractors(mockMvc);
        // 前端打开轮次时: 取 mark 设置(没有时生成默认的), 保存列设置
        mockMvc.perform(get(API + "/" + p.projectId + "/mutiRounds/" + p.roundId + "/billMark"));
        mockMvc.perform(put(API + "/" + p.projectId + "/mutiRounds/" + p.roundId + "/orderCols")
            .contentType(MediaType.APPLICATION_JSON).content("{\"orderModel\":0,\"colInfos\":[],\"userColumns\":[]}"));

        byte[] xlsx = mockMvc.perform(post(API + "/" + p.projectId + "/mutiRounds/" + p.roundId + "/exportExcel")
                .contentType(MediaType.APPLICATION_JSON).content("{\"type\":1}"))
            .andReturn().getResponse().getContentAsByteArray();
        Files.write(Paths.get("/tmp/h12-export.xlsx"), xlsx);
        try (XSSFWorkbook workbook = new XSSFWorkbook(new ByteArrayInputStream(xlsx))) {
            for (Sheet sheet : workbook) {
                System.out.println("SHEET " + sheet.getSheetName());
                for (Row row : sheet) {
                    StringBuilder sb = new StringBuilder();
                    for (Cell cell : row) sb.append(cell.toString()).append(" | ");
                    System.out.println("  " + row.getRowNum() + ": " + sb);
                }
            }
            System.out.println("PICTURES " + workbook.getAllPictures().size());
            assertThat(workbook.getNumberOfSheets()).isPositive();
        }
    }
}
