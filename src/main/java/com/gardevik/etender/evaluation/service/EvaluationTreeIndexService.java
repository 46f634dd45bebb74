/*
 * Reads and writes a project's page index as separate JSON files in the project's database folder,
 * which JsonDBService resolves. The files are elementTree.json, colTypeMap.json and
 * pageDataMap.json, plus excelCompareSource.json, which is only read here. Writes skip any part
 * that is null, leaving the matching file on disk as it was. Reads fill a part only when its file
 * exists, so missing files leave fields null. findOne reads the three index files;
 * findExcelCompareSource reads only the compare source.
 */
package com.gardevik.etender.evaluation.service;

import com.gardevik.etender.common.storage.StorageException;
import com.gardevik.etender.common.util.JsonFileUtils;
import com.gardevik.etender.common.util.JsonFileWriter;
import com.gardevik.etender.domain.TenderProjectFilePageIndex;
import com.gardevik.etender.domain.TenderProjectPageIndex;
import com.gardevik.etender.dto.EvaluationProjectFilePageIndex;
import com.gardevik.etender.evaluation.jsondb.JsonDBService;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.MalformedURLException;

import org.springframework.core.io.Resource;
import org.springframework.core.io.UrlResource;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class EvaluationTreeIndexService {

    private final JsonDBService jsonDBService;

    public EvaluationTreeIndexService(JsonDBService jsonDBService) {
        this.jsonDBService = jsonDBService;
    }


    @Transactional
    public void save(EvaluationProjectFilePageIndex tenderProjectFilePageIndex) {
        try {
            tenderProjectFilePageIndex.projectFolderPath = jsonDBService.findProjectDBFilePath(tenderProjectFilePageIndex.projectid).getAbsolutePath();
            saveFile(tenderProjectFilePageIndex);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }


    /**
     * Writes run in a fixed order, so a failure writing the element tree stops the column type map
     * and page data from being written.
     */
    private void saveFile(EvaluationProjectFilePageIndex tenderProjectFilePageIndex) throws IOException {
        String dir = tenderProjectFilePageIndex.projectFolderPath;
        saveElementTree(tenderProjectFilePageIndex, dir);
        saveColTypeMap(tenderProjectFilePageIndex, dir);
        savePageDataMap(tenderProjectFilePageIndex, dir);
    }


    // 保存Element Tree文件
    private void saveElementTree(EvaluationProjectFilePageIndex tenderProjectFilePageIndex, String dir) throws IOException {
        if (tenderProjectFilePageIndex.elementTree != null) {
            // The file name must match the one readElementTreeFile loads.
            File elementTree = new File(dir + File.separator + "elementTree.json");
            JsonFileWriter jsonFileWriter = new JsonFileWriter(elementTree);
            jsonFileWriter.writeObjectOnce(tenderProjectFilePageIndex.elementTree);
        }

    }

    // 保存Col Type Map文件
    private void saveColTypeMap(EvaluationProjectFilePageIndex tenderProjectFilePageIndex, String dir) throws IOException {
        if (tenderProjectFilePageIndex.colTypeMap != null) {
            File colTypeMap = new File(dir + File.separator + "colTypeMap" + ".json");
            JsonFileWriter jsonFileWriter = new JsonFileWriter(colTypeMap);
            jsonFileWriter.writeObjectOnce(tenderProjectFilePageIndex.colTypeMap);
        }
    }

    // 保存Page Data Map文件
    private void savePageDataMap(EvaluationProjectFilePageIndex tenderProjectFilePageIndex, String dir) throws IOException {
        if (tenderProjectFilePageIndex.pageDataMap != null) {
            File pageDataMap = new File(dir + File.separator + "pageDataMap" + ".json");
            JsonFileWriter jsonFileWriter = new JsonFileWriter(pageDataMap);
            jsonFileWriter.writeObjectOnce(tenderProjectFilePageIndex.pageDataMap);
        }
    }

    /**
     * Resolves the folder from projectid without setting projectFolderPath on the argument, then
     * rewrites only pageDataMap.json.
     */
    public void savePageDataMap(EvaluationProjectFilePageIndex tenderProjectFilePageIndex) throws IOException {
        String dir = jsonDBService.findProjectDBFilePath(tenderProjectFilePageIndex.projectid).getAbsolutePath();
        savePageDataMap(tenderProjectFilePageIndex, dir);
    }

    /**
     * Builds a fresh index bound to the project folder and fills the element tree, column type map
     * and page data from their files; each file that is missing leaves its field null.
     */
    public EvaluationProjectFilePageIndex findOne(int projectId) throws IOException {
        String projectFolderPath = jsonDBService.findProjectDBFilePath(projectId).getAbsolutePath();
        EvaluationProjectFilePageIndex projectFilePageIndex = null;
        if (projectFolderPath != null) {
            projectFilePageIndex = new EvaluationProjectFilePageIndex(projectFolderPath);
            // 1.读取elementTree.json文件
            readElementTreeFile(projectFilePageIndex);
            // 2.读取colTypeMap.json文件
            readColTypeMapFile(projectFilePageIndex);
            // 3.读取pageDataMap.json文件
            readPageDataMapFile(projectFilePageIndex);
        }
        return projectFilePageIndex;
    }


    /**
     * Returns null, after printing the stack trace, when the folder lookup throws for any reason.
     */
    public String findProjectDir(int projectId) {
        try {
            return jsonDBService.findProjectDBFilePath(projectId).getAbsolutePath();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Overwrites only pageDataMap.json; other files are untouched. IO errors are printed and
     * swallowed, so the caller gets no signal of failure.
     */
    public void updateByProjectId(int projectId, TenderProjectPageIndex.PageDataMap pageDataMap) {
        try {
            String projectFolderPath = jsonDBService.findProjectDBFilePath(projectId).getAbsolutePath();
            EvaluationProjectFilePageIndex tenderProjectFilePageIndex = new EvaluationProjectFilePageIndex(projectFolderPath);
            tenderProjectFilePageIndex.pageDataMap = pageDataMap;
            savePageDataMap(tenderProjectFilePageIndex, projectFolderPath);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads only excelCompareSource.json into a new index; the other fields stay null.
     */
    public EvaluationProjectFilePageIndex findExcelCompareSource(int projectId) throws IOException {
        String projectFolderPath = jsonDBService.findProjectDBFilePath(projectId).getAbsolutePath();
        EvaluationProjectFilePageIndex projectFilePageIndex = null;
        if (projectFolderPath != null) {
            projectFilePageIndex = new EvaluationProjectFilePageIndex(projectFolderPath);
            readExcelCompareSource(projectFilePageIndex);
        }
        return projectFilePageIndex;
    }

    // 读取Element Tree文件
    private void readElementTreeFile(EvaluationProjectFilePageIndex tenderProjectFilePageIndex) throws IOException {
        String dir = tenderProjectFilePageIndex.projectFolderPath;
        Resource elementTreeResource = loadFile("elementTree.json", dir);
        // loadFile returns null when the file does not exist, so a project without this file keeps
        // elementTree null instead of failing.
        if (elementTreeResource != null && elementTreeResource.getFile() != null) {
            File elementTreeFile = elementTreeResource.getFile();
            tenderProjectFilePageIndex.elementTree = TenderProjectFilePageIndex.elementTreeStrToObject(JsonFileUtils.readJsonFile(elementTreeFile));
        }

    }

    // 读取Col Type Map文件
    private void readColTypeMapFile(EvaluationProjectFilePageIndex tenderProjectFilePageIndex) throws IOException {
        String dir = tenderProjectFilePageIndex.projectFolderPath;
        Resource colTypeMapResource = loadFile("colTypeMap.json", dir);
        if (colTypeMapResource != null && colTypeMapResource.getFile() != null) {
            File colTypeMapFile = colTypeMapResource.getFile();
            tenderProjectFilePageIndex.colTypeMap = TenderProjectFilePageIndex.colTypeMapStrToObject(JsonFileUtils.readJsonFile(colTypeMapFile));
        }
    }

    // 读取Page Data Map文件
    private void readPageDataMapFile(EvaluationProjectFilePageIndex tenderProjectFilePageIndex) throws IOException {
        String dir = tenderProjectFilePageIndex.projectFolderPath;
        Resource pageDataMapResource = loadFile("pageDataMap.json", dir);
        if (pageDataMapResource != null && pageDataMapResource.getFile() != null) {
            File pageDataMapFile = pageDataMapResource.getFile();
            tenderProjectFilePageIndex.pageDataMap = TenderProjectFilePageIndex.pageDataMapStrToObject(JsonFileUtils.readJsonFile(pageDataMapFile));
        }
    }

    // 读取Excel Compare Source数据文件
    private void readExcelCompareSource(EvaluationProjectFilePageIndex tenderProjectFilePageIndex) throws IOException {
        String dir = tenderProjectFilePageIndex.projectFolderPath;
        Resource excelCompareSourceResource = loadFile("excelCompareSource.json", dir);
        if (excelCompareSourceResource != null && excelCompareSourceResource.getFile() != null) {
            File excelCompareSourceFile = excelCompareSourceResource.getFile();
            tenderProjectFilePageIndex.excelCompareSource = TenderProjectFilePageIndex.excelCompareSourceToObject(JsonFileUtils.readJsonFile(excelCompareSourceFile));
        }
    }


    /**
     * Joins folder and file name with the platform separator and wraps an existing file as a
     * UrlResource over its file URI. It returns null when the file is absent, and wraps a
     * MalformedURLException in StorageException.
     */
    private Resource loadFile(String fileName, String folderName) {
        File file = new File(folderName + File.separator + fileName);
        if (file.exists()) {
            Resource resource = null;
            try {
                resource = new UrlResource(file.toURI());
                return resource;
            } catch (MalformedURLException e) {
                throw new StorageException("Failed to load file " + file, e);
            }
        }
        return null;
    }
}
