/*
 * Stores and loads a project's JSON side files on disk through StorageService. Every path is
 * jsondb, then the project's dbPath, which each path method fetches with projectDaoV3.findOne.
 * Below that are the staticResource folder for static data, one "<id> round" folder per round, and
 * one folder per contractor email inside a round. Writers save <name>.json and then zip it as
 * <name>.zip. The readers that parse JSON return null on any error.
 */
package com.gardevik.etender.evaluation.dbupgrade.etl.upgrade_003.common.files;

import com.gardevik.etender.common.storage.StorageService;
import com.gardevik.etender.common.util.JsonFileUtils;
import com.gardevik.etender.common.util.JsonFileWriter;
import com.gardevik.etender.evaluation.dbupgrade.etl.upgrade_003.Upgrade_V3Dao;
import com.gardevik.etender.evaluation.dbupgrade.etl.upgrade_003.common.WebConstsV3;
import com.gardevik.etender.evaluation.dbupgrade.etl.upgrade_003.dto.ProjectMutiContractorDTOV3;
import com.gardevik.etender.evaluation.dbupgrade.etl.upgrade_003.util.TenderProjectFilePageIndexV3;
import com.gardevik.etender.evaluation.dbupgrade.etl.upgrade_003.util.TenderProjectPageIndexV3;

import java.io.File;
import java.io.IOException;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.io.Resource;

/**
 * Registered as a Spring bean, so both dependencies arrive through the constructor. It keeps no
 * per-call state, only the injected storage service and project DAO.
 */
@Configuration
public class StaticFileHandleV3 {

    private static final Logger log = LoggerFactory.getLogger(StaticFileHandleV3.class);

    private final StorageService storageService;

    private Upgrade_V3Dao.Project_v3Dao projectDaoV3;

    public static final String PATH = "staticResource";

    public static final String TREE_NODE = "treeNode";

    public static final String BASE_HEADER = "baseHeader";

    public static final String PTE_HEADER = "pteHeader";

    public static final String CON_HEADER = "conHeader";

    public static final String BILL_CONTENT = "billContent";

    public static final String BILL_RELATION = "billRelatioin";

    public static final String PTEBILLPRICE = "pteBillPrice";

    public static final String CONTRACTORBILLPRICE = "contractorBillPrice";

    public static final String PTE = "pte";

    public static final String USER = "(user)";

    public static final String BASE_ROW_DATA = "pageDataMap";

    public static final String COL_TYPE_MAP = "colTypeMap";

    public static final String AI_ROW_DATA = "aiRowData";

    /**
     * Suffix that turns a round id into its folder name, so round 3 becomes "3 round".
     * genMutiRoundPath writes the same text as a literal.
     */
    public static final String ROUND = " round";

    public static final String MARK_DATA = "markData";

    public StaticFileHandleV3(StorageService storageService, Upgrade_V3Dao.Project_v3Dao projectDaoV3) {
        this.storageService = storageService;
        this.projectDaoV3 = projectDaoV3;
    }

    /**
     * Writes staticData to staticResource/<fileName>.json plus a zip copy. Here the file comes
     * from createFilePath, while storageConFile uses createFile.
     */
    public void storageFile(int projectId, Object staticData, String fileName) throws IOException {
        String targetDir = getStaticFilePath(projectId);
        File file = storageService.createFilePath(fileName + ".json", targetDir);
        storageFileByDir(staticData, fileName, targetDir, file);
    }

    /**
     * Writes into the contractor's folder inside a round, for example jsondb/<dbPath>/2
     * round/<email>/<fileName>.json plus <fileName>.zip.
     */
    public void storageConFile(ProjectMutiContractorDTOV3 projectMutiContractorDTOV3, Object staticData,String fileName) throws Exception{
        String targetDir = getMutiConFilePath(projectMutiContractorDTOV3);
        File file = storageService.createFile(fileName + ".json", targetDir);
        storageFileByDir(staticData,fileName,targetDir,file);
    }

    /**
     * Mark data is kept per round, not per contractor, under the fixed name markData.
     */
    public void storageBillMarkFile(int projectId, int mutiRoundsId, Object staticData) throws Exception {
        String targetDir = genMutiRoundPath(projectId, mutiRoundsId);
        File file = storageService.createFile(MARK_DATA + ".json", targetDir);
        storageFileByDir(staticData, MARK_DATA, targetDir, file);
    }

    /**
     * Returns markData.json, not the zip, from the round folder that storageBillMarkFile writes
     * to.
     */
    public Resource getBillMarkDataFile(int projectId, int mutiRoundsId) {
        return storageService.loadFile(MARK_DATA + ".json", genMutiRoundPath(projectId, mutiRoundsId));
    }

    /**
     * With a "/" separator, project dbPath "p7" and round 2 give "jsondb/p7/2 round".
     */
    public String genMutiRoundPath(int projectId, int mutiRoundsId) {
      return WebConstsV3.JSON_DB_FILE_DIR + File.separator + projectDaoV3.findOne(projectId).getDbPath() + File.separator + mutiRoundsId + " round";
    }

    /**
     * Does nothing when file is null. If createFile gives null for the zip, only the JSON is left.
     * The JSON is written before zipOneFile packs it into <fileName>.zip in the same folder.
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
     * Same write-then-zip steps as storageFileByDir, but it writes a JSON array with
     * writeArrayOnce and creates both files with createFilePath.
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
     * filePath is resolved inside the project's staticResource folder. A missing resource or file
     * is ignored, and only that one entry is deleted, with no recursion.
     */
    public void removeFile(String filePath, int projectId) throws IOException {
        Resource resource = storageService.loadFile(filePath, getStaticFilePath(projectId));
        if (resource != null && resource.getFile() != null && resource.getFile().exists()) {
            resource.getFile().delete();
        }
    }

    public Resource loadFile(int projectId, String fileName) {
        return storageService.loadFile(fileName + ".zip", getStaticFilePath(projectId));
    }

    public String getStaticFilePath(int projectId) {
        return WebConstsV3.JSON_DB_FILE_DIR + File.separator + projectDaoV3.findOne(projectId).getDbPath() + File.separator + PATH;
    }

    /**
     * The project root under jsondb. colTypeMap.json and pageDataMap.json are read from here
     * rather than from staticResource.
     */
    public String getProjectFilePath(int projectId) {
        return WebConstsV3.JSON_DB_FILE_DIR + File.separator + projectDaoV3.findOne(projectId).getDbPath();
    }

    public String getColData(int projectId) {
        return loadJsonFile(COL_TYPE_MAP +".json",getProjectFilePath(projectId));
    }

    /**
     * The base, PTE and contractor header files all live in staticResource and come back as raw
     * JSON text, or null on failure.
     */
    public String getBaseColData(int projectId) {
        return loadJsonFile(BASE_HEADER +".json",getStaticFilePath(projectId));
    }

    public String getPteColData(int projectId) {
        return loadJsonFile(PTE_HEADER +".json",getStaticFilePath(projectId));
    }

    public String getConColData(int projectId) {
        return loadJsonFile(CON_HEADER +".json",getStaticFilePath(projectId));
    }

    /**
     * Parses pageDataMap.json from the project root. Any exception is printed and swallowed, so a
     * null result means the file was missing or failed to read or parse.
     */
    public TenderProjectPageIndexV3.PageDataMap getPageData(int projectId) {
        String targetDir = getProjectFilePath(projectId);
        TenderProjectPageIndexV3.PageDataMap pageDataMap = null;
        try {
            Resource resource = storageService.loadFile(BASE_ROW_DATA + ".json", targetDir);
            if (resource != null && resource.getFile() != null) {
                File pageDataMapFile = resource.getFile();
                pageDataMap = TenderProjectFilePageIndexV3.pageDataMapStrToObject(JsonFileUtils.readJsonFile(pageDataMapFile));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return pageDataMap;
    }

    /**
     * Same pattern as getPageData, but it reads treeNode.json from staticResource and builds an
     * ElementTree.
     */
    public TenderProjectPageIndexV3.ElementTree getTreeData(int projectId) {
        String targetDir = getStaticFilePath(projectId);
        TenderProjectPageIndexV3.ElementTree tree = null;
        try {
            Resource resource = storageService.loadFile(TREE_NODE + ".json", targetDir);
            if (resource != null && resource.getFile() != null) {
                File elementTreeFile = resource.getFile();
                tree = TenderProjectFilePageIndexV3.elementTreeStrToObject(JsonFileUtils.readJsonFile(elementTreeFile));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return tree;
    }

    /**
     * Shared reader for the column and header files. It returns the file text, or null when the
     * resource or its file is missing or reading throws.
     */
    private String loadJsonFile(String fileName, String targetDir) {
        try {
            Resource resource = storageService.loadFile(fileName, targetDir);
            if (resource != null && resource.getFile() != null) {
                File file = resource.getFile();
                return JsonFileUtils.readJsonFile(file);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Zips <fileName>.json from the project root into staticResource as <fileName>.zip, so the zip
     * sits in a different folder from its source. An IOException is only printed.
     */
    public void storageBaseDataRowFile(int projectId, String fileName) {
        try {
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

    public Resource loadMutiFile(ProjectMutiContractorDTOV3 projectMutiContractorDTOV3, String fileName) {
        String targetDir = getMutiConFilePath(projectMutiContractorDTOV3);
        return storageService.loadFile(fileName + ".zip",targetDir);
    }

    /**
     * Builds jsondb/<dbPath>/<id> round/<email>, using the user email as the folder name exactly
     * as given.
     */
    public String getMutiConFilePath(ProjectMutiContractorDTOV3 projectMutiContractorDTOV3) {
        return WebConstsV3.JSON_DB_FILE_DIR +  File.separator + projectDaoV3.findOne(projectMutiContractorDTOV3.getProjectId()).getDbPath() + File.separator + projectMutiContractorDTOV3.getMutiRoundsId() + ROUND + File.separator + projectMutiContractorDTOV3.getUserEmail();
    }

    /**
     * Finds the entry named by the contractor's email inside the round folder and deletes it
     * together with everything beneath it.
     */
    public void removeMutiConFile(ProjectMutiContractorDTOV3 projectMutiContractorDTOV3) throws IOException {
        String targetDir = getMutiFilePath(projectMutiContractorDTOV3);
        Resource resource = storageService.loadFile(projectMutiContractorDTOV3.getUserEmail(),targetDir);
        if (resource != null && resource.getFile() != null && resource.getFile().exists()) {
            deleteFile(resource.getFile());
        }
    }

    public String getMutiFilePath(ProjectMutiContractorDTOV3 projectMutiContractorDTOV3) {
        return WebConstsV3.JSON_DB_FILE_DIR + File.separator + projectDaoV3.findOne(projectMutiContractorDTOV3.getProjectId()).getDbPath() + File.separator + projectMutiContractorDTOV3.getMutiRoundsId() + ROUND;
    }

    /**
     * Depth-first delete: children go before their parent, because a folder is removed only once
     * it is empty. Each deletion is logged.
     */
    public void deleteFile(File file){
        if(file.isDirectory()){
            File files[] = file.listFiles();
            for(File f:files){
                this.deleteFile(f);
            }
            // Listing again confirms that every child delete succeeded; if any failed, the folder
            // is kept.
            if(file.listFiles().length == 0){
                log.info(("删除文件夹：[{}]"),file);
                file.delete();
            }
        }else{
            log.info(("删除文件：[{}]"),file);
            file.delete();
        }
    }
}
