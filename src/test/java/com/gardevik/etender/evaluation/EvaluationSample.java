/*
 * Test helpers that turn the classpath TenderDocument.json into the password-protected zip the
 * client upload endpoint takes, post it, and poll the conversion task until it leaves the waiting
 * and running states. uploadProject chains these steps with a fresh guid and loads the resulting
 * Project by that guid. unzip reads a single-file zip response, and reconnect drops cached JsonDB
 * handles so later reads reopen the files.
 */
package com.gardevik.etender.evaluation;

import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.multipart;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.gardevik.etender.domain.FileConvertTask;
import com.gardevik.etender.evaluation.dao.ProjectDao;
import com.gardevik.etender.evaluation.domain.Project;
import com.gardevik.etender.evaluation.jsondb.JsonDBService;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;
import java.util.zip.ZipInputStream;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.model.ZipParameters;
import net.lingala.zip4j.util.Zip4jConstants;

import org.springframework.core.io.ClassPathResource;
import org.springframework.http.MediaType;
import org.springframework.mock.web.MockMultipartFile;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.util.StreamUtils;

/**
 * 测试用的评标工程: src/test/resources/evaluation/TenderDocument.json (一个分部、一页、一个标题和三条清单项),
 * 像 TBQ 客户端那样用 TaskServiceImp 的解压密码打成 zip 上传. 每次上传换一个工程 guid, 各测试的工程互不相干.
 */
public final class EvaluationSample {

    /** 客户端 zip 的密码 (TaskServiceImp 解压时用的占位符) */
    static final String ZIP_PASSWORD = "YOUR_ZIP_PASSWORD";

    /**
     * Base path of the client API; /upload, /update and /task are appended to it.
     */
    public static final String CLIENT = "/etender/client/v1/api/project";

    private EvaluationSample() {
    }

    /** 工程文件内容, 工程 guid 换成 guid */
    public static String tenderDocument(String guid) throws Exception {
        String json = StreamUtils.copyToString(new ClassPathResource("evaluation/TenderDocument.json").getInputStream(),
                StandardCharsets.UTF_8);
        // String.replace swaps every occurrence, so each place the sample guid appears gets the
        // new guid.
        return json.replace("SAMPLE-GUID", guid);
    }

    /** 把 TenderDocument.json 的内容打成加密 zip (客户端上传的格式) */
    public static byte[] clientZip(String tenderDocument) throws Exception {
        // A fresh temporary directory per call keeps repeated calls from overwriting each other's
        // TenderDocument.json and project.zip.
        Path dir = Files.createTempDirectory("evaluation-upload");
        File json = dir.resolve("TenderDocument.json").toFile();
        Files.write(json.toPath(), tenderDocument.getBytes(StandardCharsets.UTF_8));
        File zip = dir.resolve("project.zip").toFile();
        ZipParameters parameters = new ZipParameters();
        parameters.setCompressionMethod(Zip4jConstants.COMP_DEFLATE);
        // Standard zip encryption with the shared ZIP_PASSWORD, the same value the server side
        // opens it with.
        parameters.setEncryptFiles(true);
        parameters.setEncryptionMethod(Zip4jConstants.ENC_METHOD_STANDARD);
        parameters.setPassword(ZIP_PASSWORD);
        // zip4j creates project.zip on the first addFile and stores the json under its own file
        // name.
        new ZipFile(zip).addFile(json, parameters);
        return Files.readAllBytes(zip.toPath());
    }

    /** 上传, 返回任务 id */
    public static String upload(MockMvc mvc, byte[] zip) throws Exception {
        return upload(mvc, "/upload", zip);
    }

    /** 上传 (/upload 新工程, /update 更新标底), 返回任务 id */
    public static String upload(MockMvc mvc, String route, byte[] zip) throws Exception {
        String body = mvc.perform(multipart(CLIENT + route).file(new MockMultipartFile("file", "project.zip",
                "application/zip", zip))).andExpect(status().isOk()).andReturn().getResponse().getContentAsString();
        return JSON.parseObject(body).getJSONObject("data").getString("taskId");
    }

    /** 轮询任务, 直到不再是等待(0)/运行中(1), 返回最后的状态 */
    public static int waitTask(MockMvc mvc, String taskId) throws Exception {
        JSONObject request = new JSONObject();
        request.put("taskId", taskId);
        int status = FileConvertTask.WAITING;
        // At most 600 polls 100 ms apart, about 60 seconds. The status <= RUNNING test treats
        // every code above RUNNING as finished. If time runs out, the last waiting or running
        // status is returned rather than an error.
        for (int i = 0; i < 600 && status <= FileConvertTask.RUNNING; i++) {
            Thread.sleep(100);
            String body = mvc.perform(post(CLIENT + "/task").contentType(MediaType.APPLICATION_JSON)
                    .content(request.toJSONString())).andReturn().getResponse().getContentAsString();
            status = JSON.parseObject(body).getJSONObject("data").getIntValue("status");
        }
        return status;
    }

    /** 上传一个新工程并等它转换完成, 返回工程 */
    public static Project uploadProject(MockMvc mvc, ProjectDao projectDao) throws Exception {
        // A random guid per call keeps each test's project apart from every other upload.
        String guid = "G-" + UUID.randomUUID();
        String taskId = upload(mvc, clientZip(tenderDocument(guid)));
        int status = waitTask(mvc, taskId);
        // Any final status other than DONE fails the upload.
        if (status != FileConvertTask.DONE) {
            throw new IllegalStateException("upload task ended with status " + status);
        }
        return projectDao.findByGuid(guid);
    }

    /** 静态文件接口的回答是一个只含一个文件的 zip: 取出文件内容 */
    public static String unzip(byte[] zip) throws Exception {
        try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip))) {
            // Only the first entry is read; copyToString stops at the end of that entry because
            // ZipInputStream reports end of stream there.
            if (in.getNextEntry() == null) {
                throw new IllegalStateException("empty zip");
            }
            return StreamUtils.copyToString(in, StandardCharsets.UTF_8);
        }
    }

    /** 丢掉工程、轮次和主库的 JsonDB 连接: 之后的读取重新打开库文件 (相当于重启服务) */
    public static void reconnect(JsonDBService jsonDBService, int projectId, int... roundIds) {
        jsonDBService.deleteDBCache(JsonDBService.MAIN_DB, JsonDBService.CURRENT_VERSION);
        jsonDBService.deleteDBCache(String.valueOf(projectId), JsonDBService.CURRENT_VERSION);
        // Round keys take the form projectId/roundId plus " round": project 7 with round 3 clears
        // "7/3 round". Every cache is dropped at CURRENT_VERSION.
        for (int roundId : roundIds) {
            jsonDBService.deleteDBCache(projectId + "/" + roundId + " round", JsonDBService.CURRENT_VERSION);
        }
    }
}
