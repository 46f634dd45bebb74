/*
 * Tests the client-facing evaluation project endpoints through MockMvc against a full Spring Boot
 * context, starting each case from a project that the shared sample helper uploads. Uploads run as
 * tasks: the helper returns a task id, and waitTask polls it until it reports a final
 * FileConvertTask status. After that the tests check the outcome in three places: the database
 * through ProjectDao, the unzipped project files through StaticFileHandle, and the storage disk
 * through StorageService. Requests that must name one existing project send the JSON key built
 * from its project GUID and its GUID.
 */
package com.gardevik.etender.evaluation.web.rest.client;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.redirectedUrl;

import com.alibaba.fastjson.JSON;
import com.gardevik.etender.common.util.Base64;
import com.gardevik.etender.common.storage.StorageService;
import com.gardevik.etender.domain.FileConvertTask;
import com.gardevik.etender.evaluation.EvaluationSample;
import com.gardevik.etender.evaluation.common.files.StaticFileHandle;
import com.gardevik.etender.evaluation.dao.ProjectDao;
import com.gardevik.etender.evaluation.domain.Project;

import java.io.File;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.http.MediaType;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.util.StreamUtils;

/**
 * TBQ 客户端上传评标工程: 上传、轮询任务、是否已上传、在网页中打开、是否在使用、更新标底、删除; 坏文件的任务失败
 */
@SpringBootTest
@AutoConfigureMockMvc
class EvaluationClientResourceTest {

    /**
     * Base path for the exists, open, apply and delete calls below; the third-party apply and the
     * heartbeat use their own paths.
     */
    private static final String CLIENT = EvaluationSample.CLIENT;

    @Autowired
    private MockMvc mvc;

    @Autowired
    private ProjectDao projectDao;

    @Autowired
    private StorageService storageService;

    @Autowired
    private StaticFileHandle staticFileHandle;

    /**
     * Identifies a project by both keys, e.g. project GUID P1 and GUID G1 give
     * {"projectguid":"P1","guid":"G1"}; the values are joined in as they are.
     */
    private String projectKey(Project project) {
        return "{\"projectguid\":\"" + project.getTbqProjectGUID() + "\",\"guid\":\"" + project.getGuid() + "\"}";
    }

    @Test
    void uploadedProjectOpensAndIsInUse() throws Exception {
        Project project = EvaluationSample.uploadProject(mvc, projectDao);
        assertThat(project.getName()).isEqualTo("Sample evaluation project");
        mvc.perform(post(CLIENT + "/exists").contentType(MediaType.APPLICATION_JSON).content(projectKey(project)))
                .andExpect(jsonPath("$.data.exists").value(true));
        // 再上传同一个工程: 任务以"已上传"结束
        String again = EvaluationSample.upload(mvc, EvaluationSample.clientZip(EvaluationSample.tenderDocument(project.getGuid())));
        assertThat(EvaluationSample.waitTask(mvc, again)).isEqualTo(FileConvertTask.HASUPLOAD);

        // Each of p, g, e and u is sent Base64-encoded, and the answer is a redirect to the web
        // page for the project's database id; the email sent here is the one the third-party apply
        // call reports later.
        mvc.perform(get(CLIENT + "/open").param("p", Base64.encodeToString(project.getTbqProjectGUID()))
                .param("g", Base64.encodeToString(project.getGuid())).param("e", Base64.encodeToString("c@example.com"))
                .param("u", Base64.encodeToString("Consultant")))
                .andExpect(redirectedUrl("http://localhost:8080/home/evaluationForSubmission/" + project.getId()));
        // This apply answer is a URL-encoded JSON string, so it is decoded before fastjson parses
        // it instead of being read with jsonPath.
        String apply = mvc.perform(post(CLIENT + "/apply").contentType(MediaType.APPLICATION_JSON)
                .content(projectKey(project))).andReturn().getResponse().getContentAsString();
        assertThat(JSON.parseObject(URLDecoder.decode(apply, "UTF-8")).getJSONObject("data").getBooleanValue("apply")).isTrue();
        // 第三方入口的同名接口回答不编码的 json
        mvc.perform(post("/client/v1/api/project/apply").contentType(MediaType.APPLICATION_JSON).content(projectKey(project)))
                .andExpect(jsonPath("$.data.apply").value(true)).andExpect(jsonPath("$.data.email").value("c@example.com"));
        // 打开的工程在网页里的心跳
        mvc.perform(get("/server/api/consultants-evaluation/submission/heartbeat/" + project.getId()))
                .andExpect(jsonPath("$").value(true));
    }

    @Test
    void updateReplacesTheBenchmarkRates() throws Exception {
        Project project = EvaluationSample.uploadProject(mvc, projectDao);
        // Only the rate changes, from "22.00" to "25.00", so the stored price file shows whether
        // the update rewrote it.
        String changed = EvaluationSample.tenderDocument(project.getGuid()).replace("\"22.00\"", "\"25.00\"");
        String taskId = EvaluationSample.upload(mvc, "/update", EvaluationSample.clientZip(changed));
        assertThat(EvaluationSample.waitTask(mvc, taskId)).isEqualTo(FileConvertTask.DONE);
        // Asserting both the new rate and the absence of the old one shows the file was replaced,
        // not appended to.
        String pte = StreamUtils.copyToString(staticFileHandle.loadUnZipFile(project.getId(), "pteBillPrice").getInputStream(),
                StandardCharsets.UTF_8);
        assertThat(pte).contains("\"25.00\"").doesNotContain("\"22.00\"");
        // 没有上传过的工程不能更新
        String unknown = EvaluationSample.upload(mvc, "/update", EvaluationSample.clientZip(
                EvaluationSample.tenderDocument("G-unknown-" + System.nanoTime())));
        // The nanoTime suffix gives a GUID that no test has uploaded, so the update task ends with
        // VERSION_ERROR instead of DONE.
        assertThat(EvaluationSample.waitTask(mvc, unknown)).isEqualTo(FileConvertTask.VERSION_ERROR);
    }

    @Test
    void deletedProjectIsGone() throws Exception {
        Project project = EvaluationSample.uploadProject(mvc, projectDao);
        // The project's folder is the storage disk, then jsondb, then its dbPath; it must exist
        // now so that the later doesNotExist check means something.
        File dir = Paths.get(storageService.getAvialableDisk(), "jsondb", project.getDbPath()).toFile();
        assertThat(dir).isDirectory();
        mvc.perform(post(CLIENT + "/delete/" + project.getGuid())).andExpect(jsonPath("$").value(true));
        // Polls up to 100 times at 100 ms (about 10 s), so the folder may disappear after delete
        // has already answered true.
        for (int i = 0; i < 100 && dir.exists(); i++) {
            Thread.sleep(100);
        }
        assertThat(projectDao.findByGuid(project.getGuid())).isNull();
        assertThat(dir).doesNotExist();
        mvc.perform(post(CLIENT + "/exists").contentType(MediaType.APPLICATION_JSON).content(projectKey(project)))
                .andExpect(jsonPath("$.data.exists").value(false));
    }

    @Test
    void damagedUploadFails() throws Exception {
        String broken = EvaluationSample.tenderDocument("G-broken-" + System.nanoTime());
        // Cutting the document to half its length (e.g. 1000 characters down to the first 500)
        // still gives a valid zip around damaged content, and the task must end FAIL.
        String taskId = EvaluationSample.upload(mvc, EvaluationSample.clientZip(broken.substring(0, broken.length() / 2)));
        assertThat(EvaluationSample.waitTask(mvc, taskId)).isEqualTo(FileConvertTask.FAIL);
    }
}
