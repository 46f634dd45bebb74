/*
 * Imports the sample tender and two bidder submissions, then makes the calls the front end makes
 * when a round is opened. It exports the round to Excel and checks the bill sheet's mark row, its
 * header row and the Concrete row's estimate and bidder values. Each run uses fresh guids, so it
 * does not depend on other tests' data.
 */
package com.gardevik.etender.evaluation;

import static com.gardevik.etender.evaluation.EvaluationTestProject.API;
import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.put;

import com.gardevik.etender.evaluation.dao.ProjectDao;
import com.gardevik.etender.evaluation.mutiRounds.MutiRoundsService;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.List;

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
 * 评标导出 Excel
 */
@SpringBootTest
@AutoConfigureMockMvc
class ExportExcelTest {

    @Autowired
    private MockMvc mockMvc;
    @Autowired
    private ProjectDao projectDao;
    @Autowired
    private MutiRoundsService mutiRoundsService;

    @Test
    void exportHasBothContractorsPricesAndTheMarks() throws Exception {
        EvaluationTestProject p = new EvaluationTestProject().importInto(mockMvc, projectDao, mutiRoundsService);
        p.importTwoContractors(mockMvc);
        // 前端打开轮次时: 取 mark 设置(没有时生成默认的), 保存列设置
        mockMvc.perform(get(API + "/" + p.projectId + "/mutiRounds/" + p.roundId + "/billMark"));
        mockMvc.perform(put(API + "/" + p.projectId + "/mutiRounds/" + p.roundId + "/orderCols")
            .contentType(MediaType.APPLICATION_JSON).content("{\"orderModel\":0,\"colInfos\":[],\"userColumns\":[]}"));

        byte[] xlsx = mockMvc.perform(post(API + "/" + p.projectId + "/mutiRounds/" + p.roundId + "/exportExcel")
                .contentType(MediaType.APPLICATION_JSON).content("{\"type\":1}"))
            .andReturn().getResponse().getContentAsByteArray();
        try (XSSFWorkbook workbook = new XSSFWorkbook(new ByteArrayInputStream(xlsx))) {
            // The sheet is looked up by the bill's description, BILL_NAME.
            Sheet bill = workbook.getSheet(EvaluationTestProject.BILL_NAME);
            // 表头上方是 mark 条件(左百分比 符号 x 符号 右百分比 颜色)
            assertThat(cells(bill.getRow(0))).contains("<", "x");
            // The test expects C1 for the first imported bidder and C2 for the second.
            assertThat(cells(bill.getRow(1))).contains("Pre-Tender Estimate (PTE)", "C1 Alpha Build", "C2 Beta Build");
            // Concrete 行: PTE 90/900, Alpha 100/1000, Beta 110/1100
            Row concrete = rowWith(bill, "A.1");
            // Numbers are matched as text in the form Cell.toString gives a numeric cell, e.g.
            // 900.0 for 10 × 90.
            assertThat(cells(concrete)).contains("Concrete", "90.0", "900.0", "100.0", "1000.0", "110.0", "1100.0");
        }
    }

    /**
     * Returns the first row with a cell whose text equals the given text exactly; List.contains
     * compares whole strings, so "A.1" does not match "A.10". No match throws AssertionError,
     * which fails the test.
     */
    private static Row rowWith(Sheet sheet, String text) {
        for (Row row : sheet) {
            if (cells(row).contains(text)) {
                return row;
            }
        }
        throw new AssertionError("no row with " + text);
    }

    /**
     * Collects the text of each cell that exists in the row and skips missing cells, so the list
     * keeps no column positions and the checks only test membership.
     */
    private static List<String> cells(Row row) {
        List<String> values = new ArrayList<>();
        row.forEach(cell -> values.add(cell.toString()));
        return values;
    }
}
