/*
 * Reads and writes a project's evaluation JSON files through StorageService, building each
 * directory from the project's dbPath, which it looks up through ProjectDao. The writers serialise
 * an object or a list into name.json and then zip that single file into name.zip in the same
 * directory. Readers load the .zip for download or the .json for parsing, and the private JSON
 * loader returns null instead of throwing. getBillContentData joins two files into one map per
 * row, and contractor files sit in a per-round, per-email subdirectory built by
 * getMutiConFilePath.
 */
package com.gardevik.etender.evaluation.common.files;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.gardevik.etender.common.storage.StorageService;
import com.gardevik.etender.common.util.JsonFileUtils;
import com.gardevik.etender.common.util.JsonFileWriter;
import com.gardevik.etender.domain.TenderProjectPageIndex;
import com.gardevik.etender.evaluation.dao.ProjectDao;
import com.gardevik.etender.evaluation.dto.ProjectMutiContractorDTO;

import java.io.File;
import java.io.IOException;
import java.util.List;

import org.springframework.core.io.Resource;
import org.springframework.stereotype.Component;

/**
 * 评标工程的静态文件(表头、目录树、行数据、价格文件...)的存取.
 * 文件放在 jsondb/[工程的dbPath]/staticResource 下, 投标人的文件放在 jsondb/[dbPath]/[轮次] round/[投标人邮箱] 下;
 * 存文件时同时存一份 .zip 供前端下载.
 */
@Component
public class StaticFileHandle {

    private final StorageService storageService;

    private final ProjectDao projectDao;

    public static final String JSON_DB_FILE_DIR = "jsondb";

    public static final String PATH = "staticResource";

    public static final String TREE_NODE = "treeNode";

    public static final String BASE_HEADER = "baseHeader";

    public static final String PTE_HEADER = "pteHeader";

    public static final String CON_HEADER = "conHeader";

    public static final String BILL_CONTENT = "billContent";

    /**
     * The stored name is pageDataMap. getPageData reads this file from the project directory, not
     * from staticResource.
     */
    public static final String BASE_ROW_DATA = "pageDataMap";

    public static final String COL_TYPE_MAP = "colTypeMap";

    /**
     * The leading space is part of the folder name, so round 4 becomes the folder "4 round".
     */
    public static final String ROUND = " round";

    public StaticFileHandle(StorageService storageService, ProjectDao projectDao) {
        this.storageService = storageService;
        this.projectDao = projectDao;
    }

    /**
     * Writes fileName.json under staticResource with a zipped copy beside it. projectId must name
     * an existing project, because getProjectFilePath calls getDbPath on the lookup result.
     */
    public void storageFile(int projectId, Object staticData, String fileName) throws IOException {
        String targetDir = getStaticFilePath(projectId);
        File file = storageService.createFilePath(fileName + ".json", targetDir);
        storageFileByDir(staticData, fileName, targetDir, file);
    }

    /**
     * Same as storageFile, but the target is the contractor's round folder, for example
     * jsondb/<dbPath>/3 round/<email>.
     */
    public void storageConFile(ProjectMutiContractorDTO projectMutiContractorDTO, Object staticData, String fileName) throws IOException {
        String targetDir = getMutiConFilePath(projectMutiContractorDTO);
        File file = storageService.createFile(fileName + ".json", targetDir);
        storageFileByDir(staticData, fileName, targetDir, file);
    }

    /**
     * Shared writer. It does nothing when file creation returned null, and it skips the zip when
     * the zip file cannot be created, leaving only the JSON. The JSON is written first because the
     * zip is made from that file.
     */
    public void storageFileByDir(Object staticData, String fileName, String targetDir, File file) throws IOException {
        if (file != null) {
            JsonFileWriter jsonFileWriter = new JsonFileWriter(file);
            jsonFileWriter.writeObjectOnce(staticData);
            File zipFile = storageService.createFile(fileName + ".zip", targetDir);
            if (zipFile != null) {
                storageService.zipOneFile(file, zipFile);
            }
        }
    }

    /**
     * List variant: writeArrayOnce writes the list as a JSON array, with the same null handling as
     * storageFileByDir.
     */
    public void storageArrayFile(int projectId, List<?> staticData, String fileName) throws Exception {
        String targetDir = getStaticFilePath(projectId);
        File file = storageService.createFilePath(fileName + ".json", targetDir);
        if (file != null) {
            JsonFileWriter jsonFileWriter = new JsonFileWriter(file);
            jsonFileWriter.writeArrayOnce(staticData);
            File zipFile = storageService.createFilePath(fileName + ".zip", targetDir);
            if (zipFile != null) {
                storageService.zipOneFile(file, zipFile);
            }
        }
    }

    /**
     * Deletes a file under staticResource; a file that is absent is skipped without error.
     */
    public void removeFile(String filePath, int projectId) throws IOException {
        Resource resource = storageService.loadFile(filePath, getStaticFilePath(projectId));
        if (resource != null && resource.getFile() != null && resource.getFile().exists()) {
            resource.getFile().delete();
        }
    }

    /**
     * 静态文件的压缩包(供前端下载)
     */
    public Resource loadFile(int projectId, String fileName) {
        return storageService.loadFile(fileName + ".zip", getStaticFilePath(projectId));
    }

    /**
     * 静态文件本身(json)
     */
    public Resource loadUnZipFile(int projectId, String fileName) {
        return storageService.loadFile(fileName + ".json", getStaticFilePath(projectId));
    }

    public String getStaticFilePath(int projectId) {
        // For example, dbPath abc gives jsondb/abc/staticResource with Unix separators.
        return getProjectFilePath(projectId) + File.separator + PATH;
    }

    public String getProjectFilePath(int projectId) {
        return JSON_DB_FILE_DIR + File.separator + projectDao.findOne(projectId).getDbPath();
    }

    public String getColData(int projectId) {
        // The column type map lives in the project directory itself, not in staticResource.
        return loadJsonFile(COL_TYPE_MAP + ".json", getProjectFilePath(projectId));
    }

    public String getBaseColData(int projectId) {
        return loadJsonFile(BASE_HEADER + ".json", getStaticFilePath(projectId));
    }

    public String getPteColData(int projectId) {
        return loadJsonFile(PTE_HEADER + ".json", getStaticFilePath(projectId));
    }

    public String getConColData(int projectId) {
        return loadJsonFile(CON_HEADER + ".json", getStaticFilePath(projectId));
    }

    /**
     * 清单行的静态内容(描述、单位...), key 为行id; 文件不存在时为 null
     */
    public JSONObject getBillContentData(int projectId) {
        // billContent: 去重后的值(序号 -> 值); billRelatioin: 行id -> {列: 序号}. 合成 行id -> {sn, unit, description}
        String content = loadJsonFile(BILL_CONTENT + ".json", getStaticFilePath(projectId));
        // Both files are needed; if either one is missing or unreadable, the result is null.
        String relation = loadJsonFile("billRelatioin.json", getStaticFilePath(projectId));
        if (content == null || relation == null) {
            return null;
        }
        JSONObject contents = JSON.parseObject(content);
        JSONObject result = new JSONObject();
        JSON.parseObject(relation).forEach((rowId, fields) -> {
            JSONObject row = new JSONObject();
            ((JSONObject) fields).forEach((field, index) -> row.put(field, contents.get(String.valueOf(index))));
            result.put(rowId, row);
        });
        return result;
    }

    public TenderProjectPageIndex.PageDataMap getPageData(int projectId) {
        String data = loadJsonFile(BASE_ROW_DATA + ".json", getProjectFilePath(projectId));
        // Null when the file is missing or could not be read; otherwise the JSON is mapped onto
        // PageDataMap.
        return data == null ? null : JSON.parseObject(data, TenderProjectPageIndex.PageDataMap.class);
    }

    public TenderProjectPageIndex.ElementTree getTreeData(int projectId) {
        String data = loadJsonFile(TREE_NODE + ".json", getStaticFilePath(projectId));
        return data == null ? null : JSON.parseObject(data, TenderProjectPageIndex.ElementTree.class);
    }

    /**
     * Every exception is caught and printed, so callers see null both for a missing file and for a
     * failed read.
     */
    private String loadJsonFile(String fileName, String targetDir) {
        try {
            Resource resource = storageService.loadFile(fileName, targetDir);
            if (resource != null && resource.getFile() != null) {
                return JsonFileUtils.readJsonFile(resource.getFile());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * 把工程目录下的行数据文件压缩到静态文件目录
     */
    public void storageBaseDataRowFile(int projectId, String fileName) {
        try {
            // Zips a JSON that already exists in the project directory into staticResource without
            // rewriting it.
            File file = storageService.loadFile(fileName + ".json", getProjectFilePath(projectId)).getFile();
            if (file != null) {
                File zipFile = storageService.createFilePath(fileName + ".zip", getStaticFilePath(projectId));
                if (zipFile != null) {
                    storageService.zipOneFile(file, zipFile);
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * 投标人文件的压缩包(供前端下载)
     */
    public Resource loadMutiFile(ProjectMutiContractorDTO projectMutiContractorDTO, String fileName) {
        return storageService.loadFile(fileName + ".zip", getMutiConFilePath(projectMutiContractorDTO));
    }

    /**
     * 投标人文件本身(json)
     */
    public Resource loadContractorJsonFile(ProjectMutiContractorDTO projectMutiContractorDTO, String fileName) {
        return storageService.loadFile(fileName + ".json", getMutiConFilePath(projectMutiContractorDTO));
    }

    public String getMutiConFilePath(ProjectMutiContractorDTO projectMutiContractorDTO) {
        // The folders go project, then round, then contractor email, which is the layout
        // storageConFile and loadMutiFile use.
        return getProjectFilePath(projectMutiContractorDTO.getProjectId()) + File.separator
                + projectMutiContractorDTO.getMutiRoundsId() + ROUND + File.separator + projectMutiContractorDTO.getUserEmail();
    }
}
