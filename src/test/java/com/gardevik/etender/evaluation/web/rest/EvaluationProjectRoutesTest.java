/*
 * Exercises the consultant evaluation REST routes on one sample project, uploaded once for the
 * whole class. The PER_CLASS lifecycle lets a non-static @BeforeAll fill project and api, which
 * every test shares. Most tests write through a route and then call reconnect to drop the JsonDB
 * connections for the project and any listed rounds, so the following read comes from the stored
 * files. The read then goes back through a route or a DAO. call asserts HTTP 200 on every request.
 * All tests work on the same project, so data saved by one test stays there for the tests that run
 * after it.
 */
package com.gardevik.etender.evaluation.web.rest;

import static org.assertj.core.api.Assertions.assertThat;
import static org.hamcrest.Matchers.hasItem;
import static org.hamcrest.Matchers.hasSize;
import static org.hamcrest.Matchers.not;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.put;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.gardevik.etender.common.util.Base64;
import com.gardevik.etender.evaluation.EvaluationSample;
import com.gardevik.etender.evaluation.common.files.StaticFileHandle;
import com.gardevik.etender.evaluation.contractorQuoted.service.ContractorPriceService;
import com.gardevik.etender.evaluation.dao.BillItemDao;
import com.gardevik.etender.evaluation.dao.ProjectDao;
import com.gardevik.etender.evaluation.dao.UserDetailRowDataDao;
import com.gardevik.etender.evaluation.domain.Project;
import com.gardevik.etender.evaluation.dto.ProjectMutiContractorDTO;
import com.gardevik.etender.evaluation.jsondb.JsonDBService;
import com.gardevik.etender.evaluation.jsondb.JsonDBThreadLocal;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInstance;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.http.MediaType;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.ResultActions;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;

/**
 * 评标工程的接口, 在客户端上传的样例工程上; 保存的数据在丢掉 JsonDB 连接后
 * (重新从库文件读, 相当于重启服务) 读回.
 */
@SpringBootTest
@AutoConfigureMockMvc
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class EvaluationProjectRoutesTest {

    /**
     * Base path; api appends the sample project's id to it.
     */
    private static final String API = "/server/api/consultants-evaluation/";

    @Autowired
    private MockMvc mvc;

    @Autowired
    private ProjectDao projectDao;

    @Autowired
    private JsonDBService jsonDBService;

    @Autowired
    private StaticFileHandle staticFileHandle;

    @Autowired
    private BillItemDao billItemDao;

    @Autowired
    private UserDetailRowDataDao userDetailRowDataDao;

    private Project project;

    private String api;

    @BeforeAll
    void uploadSampleProject() throws Exception {
        project = EvaluationSample.uploadProject(mvc, projectDao);
        // Built once, after the upload gives the project its id.
        api = API + project.getId();
    }

    /**
     * Sends a JSON body and fails the test on any status other than 200.
     */
    private ResultActions call(MockHttpServletRequestBuilder request, String json) throws Exception {
        return mvc.perform(request.contentType(MediaType.APPLICATION_JSON).content(json)).andExpect(status().isOk());
    }

    private ResultActions call(MockHttpServletRequestBuilder request) throws Exception {
        return mvc.perform(request).andExpect(status().isOk());
    }

    /**
     * Passes the project id and any given round ids to EvaluationSample.reconnect.
     */
    private void reconnect(int... roundIds) {
        EvaluationSample.reconnect(jsonDBService, project.getId(), roundIds);
    }

    /** 保存评标行 (标底和投标人的备注) */
    @Test
    void evaluationRowRemarksSaveAndReadBack() throws Exception {
        // billItemDao reads the selected JsonDB, so the project's database is selected first.
        JsonDBThreadLocal.switchDb(String.valueOf(project.getId()));
        int billItemId = billItemDao.findAll().get(0).getBillitemid();
        // In rowData, "pte" sets the bill item's own remark. Numeric keys are user ids and set
        // that contractor's adjusted remark, as the assertions after reconnect show.
        call(post("/server/api/evaluation/bill-item/saveEvaluationDetail"), "{\"projectId\":" + project.getId() + ",\"rId\":"
                + billItemId + ",\"t\":1,\"rowData\":{\"pte\":{\"remark\":\"PTE checked\"},\"103\":{\"remark\":\"rate low\"}}}")
            .andExpect(content().string("true"));
        // 客户端带上工程的 areatype (样例工程为 0)
        call(post("/server/api/evaluation/bill-item/saveEvaluationDetail"), "{\"projectId\":" + project.getId() + ",\"rId\":"
                + billItemId + ",\"t\":1,\"rowData\":{\"areatype\":0,\"104\":{\"remark\":\"rate high\"}}}")
            .andExpect(content().string("true"));

        // reconnect drops the connection, so the project's database is selected again before the
        // DAO reads.
        reconnect();
        JsonDBThreadLocal.switchDb(String.valueOf(project.getId()));
        assertThat(billItemDao.findOne(billItemId).getRemark()).isEqualTo("PTE checked");
        assertThat(userDetailRowDataDao.findDetailRowDataByBillitemIdAndUserId(billItemId, "103").getAdjustremark()).isEqualTo("rate low");
        assertThat(userDetailRowDataDao.findDetailRowDataByBillitemIdAndUserId(billItemId, "104").getAdjustremark()).isEqualTo("rate high");
    }

    /** 轮次的新建、改名、删除, 自定义对比轮次, 工程信息 */
    @Test
    void roundsAreCreatedRenamedAndDeleted() throws Exception {
        call(get(api + "/mutiRounds")).andExpect(jsonPath("$[0].name").value("1st round"));
        // The POST body returns the new round's id as plain text.
        int id = Integer.parseInt(call(post(api + "/mutiRounds"), "{\"name\":\"2nd round\",\"orderId\":2}")
                .andReturn().getResponse().getContentAsString());
        call(put(api + "/mutiRounds"), "{\"id\":" + id + ",\"name\":\"Second round\",\"orderId\":2}");
        reconnect();
        // A JSONPath filter picks the round by id, since the list also holds the sample's first
        // round.
        call(get(api + "/mutiRounds")).andExpect(jsonPath("$[?(@.id==" + id + ")].name").value("Second round"));
        // After the delete, no round in the list has that id.
        call(delete(api + "/mutiRounds/" + id));
        call(get(api + "/mutiRounds")).andExpect(jsonPath("$[*].id", not(hasItem(id))));

        // A type 1 comparison round with one contractor whose userId is an email; contractorsInfo
        // later returns that value as email.
        String compare = "{\"mutiRounds\":{\"name\":\"Compare A\",\"type\":1},"
                + "\"userInfos\":[{\"userId\":\"c1@example.com\",\"company\":\"C1 Ltd\"}]}";
        int compareId = Integer.parseInt(call(post(api + "/priceComparisonRounds"), compare)
                .andReturn().getResponse().getContentAsString());
        // The comparison round's id is passed so its data is reloaded too.
        reconnect(compareId);
        call(get(api + "/priceComparisonRounds")).andExpect(jsonPath("$[0].name").value("Compare A"));
        call(get(api + "/mutiRounds/" + compareId + "/contractorsInfo"))
                .andExpect(jsonPath("$[0].email").value("c1@example.com"));

        // projectInfo must mirror the uploaded project's name, guid and database path.
        call(get(api + "/projectInfo")).andExpect(jsonPath("$.projectName").value("Sample evaluation project"))
                .andExpect(jsonPath("$.tbqGuid").value(project.getGuid()))
                .andExpect(jsonPath("$.projectDbPath").value(project.getDbPath()));
    }

    /** 轮次里的投标人、监审记录、改名、报价文件、删除投标人 */
    @Test
    void contractorDataSavesAndReadsBack() throws Exception {
        // Round 1 gets two contractors, user ids 101 and 102.
        call(put(api + "/mutiRounds/1/contractorsInfo"), "[{\"email\":\"a@example.com\",\"userId\":\"101\",\"company\":"
                + "\"A Ltd\",\"mutiRoundId\":1},{\"email\":\"b@example.com\",\"userId\":\"102\",\"company\":\"B Ltd\","
                + "\"mutiRoundId\":1}]");
        // The record id is the row id and the user id joined by an underscore.
        call(put(api + "/mutiRounds/1/record"), "[{\"id\":\"102_101\",\"rowId\":\"102\",\"userId\":\"101\","
                + "\"record\":\"rate checked\"}]");
        call(put(api + "/mutiRounds/1/contractor/101/contractorName"), "{\"contractorName\":\"A Holdings\"}")
                .andExpect(content().string("true"));
        // 导入投标人标书时存的报价文件
        staticFileHandle.storageConFile(new ProjectMutiContractorDTO(project.getId(), 1, "a@example.com", "101"),
                "{\"102\":{\"rate\":\"6.00\"}}", ContractorPriceService.CONTRACTOR_BILL_PRICE);
        reconnect(1);
        // The rename must survive the reload: 101's company reads back as A Holdings.
        call(get(api + "/mutiRounds/1/contractorsInfo")).andExpect(jsonPath("$", hasSize(2)))
                .andExpect(jsonPath("$[?(@.userId=='101')].company").value("A Holdings"));
        call(get(api + "/mutiRounds/1/contractor/101/record")).andExpect(jsonPath("$[0].record").value("rate checked"));
        byte[] prices = call(get(api + "/mutiRounds/1/contractor/101/staticData")).andReturn().getResponse()
                .getContentAsByteArray();
        assertThat(EvaluationSample.unzip(prices)).contains("6.00");
        // The others route answers false for this contractor.
        call(get(api + "/mutiRounds/1/contractor/101/others")).andExpect(content().string("false"));

        // Deleting a contractor removes it from contractorsInfo and also removes its records.
        call(delete(api + "/mutiRounds/1/contractor/101"));
        call(get(api + "/mutiRounds/1/contractorsInfo")).andExpect(jsonPath("$[*].userId", not(hasItem("101"))));
        call(get(api + "/mutiRounds/1/contractor/101/record")).andExpect(jsonPath("$", hasSize(0)));
    }

    /** 清单标记, 第一次读时建默认的 */
    @Test
    void billMarkSavesAndReadsBack() throws Exception {
        // The first GET creates the default mark: benchmark pte with one condition.
        call(get(api + "/mutiRounds/1/billMark")).andExpect(jsonPath("$.benchmarkInfo.name").value("pte"))
                .andExpect(jsonPath("$.markConditions", hasSize(1)));
        // Two conditions: one with rangeType 1 and only a left percentage, and one with rangeType
        // 3 and only a right percentage.
        String mark = "{\"benchmarkInfo\":{\"name\":\"pte\",\"display\":\"true\"},"
                + "\"markConditions\":[{\"leftPercentage\":\"10\",\"leftSymbol\":\"<\",\"rightPercentage\":\"\","
                + "\"rightSymbol\":\"<\",\"rangeType\":1,\"color\":\"#ff0000\"},{\"leftPercentage\":\"\",\"leftSymbol\":"
                + "\"<\",\"rightPercentage\":\"-10\",\"rightSymbol\":\"<\",\"rangeType\":3,\"color\":\"#00ff00\"}]}";
        call(put(api + "/mutiRounds/1/billMark"), mark);
        reconnect(1);
        call(get(api + "/mutiRounds/1/billMark")).andExpect(jsonPath("$.markConditions", hasSize(2)))
                .andExpect(jsonPath("$.markConditions[0].color").value("#ff0000"));

        // 新轮次还没有标记: 第一次就是 PUT (之前没有 GET)
        int round = Integer.parseInt(call(post(api + "/mutiRounds"), "{\"name\":\"Mark round\",\"orderId\":3}")
                .andReturn().getResponse().getContentAsString());
        call(put(api + "/mutiRounds/" + round + "/billMark"), mark);
        reconnect(round);
        call(get(api + "/mutiRounds/" + round + "/billMark")).andExpect(jsonPath("$.markConditions", hasSize(2)))
                .andExpect(jsonPath("$.markConditions[0].color").value("#ff0000"));
    }

    /** 价格对比的开关, 默认打开 */
    @Test
    void priceComparisonSavesAndReadsBack() throws Exception {
        // With nothing saved, price comparison reads as enabled.
        call(get(api + "/mutiRounds/1/comparePrices")).andExpect(jsonPath("$.comparePricesStatus").value(true));
        call(put(api + "/mutiRounds/1/comparePrices"), "{\"comparePricesStatus\":false}");
        reconnect(1);
        call(get(api + "/mutiRounds/1/comparePrices")).andExpect(jsonPath("$.comparePricesStatus").value(false));
    }

    /** 过滤条件记在打开的工程上 (客户端 open 之后), 按轮次 */
    @Test
    void filterIsKeptForTheOpenedProject() throws Exception {
        // The open call uses Base64-encoded parameters for the project GUID, guid, email and user;
        // its status is not checked. The filter route relies on the project being open.
        mvc.perform(get("/etender/client/v1/api/project/open").param("p", Base64.encodeToString(project.getTbqProjectGUID()))
                .param("g", Base64.encodeToString(project.getGuid())).param("e", Base64.encodeToString("c@example.com"))
                .param("u", Base64.encodeToString("consultant")));
        call(put(api + "/mutiRounds/1/filter"), "{\"unit\":[{\"name\":\"m3\",\"checked\":true}]}");
        // The filter response is keyed by round id, so the unit filter saved for round 1 sits
        // under "1".
        call(get(api + "/filter")).andExpect(jsonPath("$.1.unit[0].name").value("m3"));
    }

    /** 列的显示/隐藏和投标人排序 */
    @Test
    void columnOrderSavesAndReadsBack() throws Exception {
        // orderModel 2, with the Qty column hidden, the Unit column shown, and user 102's column
        // shown.
        call(put(api + "/mutiRounds/1/orderCols"), "{\"orderModel\":2,\"colInfos\":[{\"colName\":\"Qty\",\"show\":false,"
                + "\"mutiRoundId\":1},{\"colName\":\"Unit\",\"show\":true,\"mutiRoundId\":1}],"
                + "\"userColumns\":[{\"userId\":\"102\",\"show\":true}]}");
        reconnect(1);
        call(get(api + "/mutiRounds/1/orderCols")).andExpect(jsonPath("$.orderModel").value(2))
                .andExpect(jsonPath("$.colInfos[0].colName").value("Qty"))
                .andExpect(jsonPath("$.colInfos[0].show").value(false))
                .andExpect(jsonPath("$.userColumns[0].userId").value("102"));
    }

    /** 目录树、清单内容、表头和行数据 (zip) */
    @Test
    void staticResourcesAnswer() throws Exception {
        // Each static route returns a zip, which zip turns into text so the checks can match
        // substrings.
        assertThat(zip("/treeNode")).contains("Bill No. 1 Substructure");
        assertThat(zip("/staticBillData")).contains("Excavate trenches");
        assertThat(zip("/staticBillRelation")).isNotEmpty();
        assertThat(zip("/baseColHeader")).contains("Description");
        assertThat(zip("/pteColHeader")).contains("pte");
        assertThat(zip("/conColHeader")).isNotEmpty();
        // Row data stores markuprate as a two-decimal string.
        assertThat(zip("/baseRowData")).contains("\"markuprate\":\"22.00\"");
        assertThat(zip("/aiRowData")).isNotEmpty();
    }

    /**
     * Asserts 200 on the GET, then unzips the body into a string.
     */
    private String zip(String path) throws Exception {
        return EvaluationSample.unzip(call(get(api + path)).andReturn().getResponse().getContentAsByteArray());
    }
}
