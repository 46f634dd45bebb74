package com.gardevik.etender.service.core.impl;

import com.alibaba.fastjson.JSON;
import com.gardevik.etender.common.sqlite.SqliteThreadLocal;
import com.gardevik.etender.common.storage.StorageService;
import com.gardevik.etender.common.util.JsonFileWriter;
import com.gardevik.etender.common.util.ObjectId;
import com.gardevik.etender.dao.TenderFileTreeIndexMapper;
import com.gardevik.etender.dao.TenderTreeIndexMapper;
import com.gardevik.etender.domain.TenderProjectFilePageIndex;
import com.gardevik.etender.domain.TenderProjectPageIndex;
import com.google.common.base.Charsets;
import com.google.common.io.Files;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.List;

import org.springframework.core.io.Resource;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Keeps a sub-project's page index as JSON and PDF files in its own directory under
 * "tender_index_file_dir", with a row in tenderFileTreeIndexMapper pointing at it. Lookups fall
 * back to tenderTreeIndexMapper, which holds the same data as JSON strings, when no such row
 * exists.
 */
@Service
public class TenderTreeIndexService {

    private final TenderTreeIndexMapper tenderTreeIndexMapper;

    private final StorageService storageService;

    private final TenderFileTreeIndexMapper tenderFileTreeIndexMapper;

    private static final String DB_FILE_NAME = "project.db";

    public TenderTreeIndexService(TenderTreeIndexMapper tenderTreeIndexMapper,
                                  StorageService storageService, TenderFileTreeIndexMapper tenderFileTreeIndexMapper) {
        this.tenderTreeIndexMapper = tenderTreeIndexMapper;
        this.storageService = storageService;
        this.tenderFileTreeIndexMapper = tenderFileTreeIndexMapper;
    }
    
    /**
     * The files are written before the row is saved. A rollback only undoes the row, so files
     * written before a failure stay on disk. IOException is rethrown unchecked so that Spring's
     * default rule rolls the transaction back.
     */
    @Transactional
    public void save(TenderProjectFilePageIndex tenderProjectFilePageIndex) {
        try {
            saveFile(tenderProjectFilePageIndex);
            // Must come after saveFile, which sets path to the new directory name that this row
            // records.
            tenderFileTreeIndexMapper.save(tenderProjectFilePageIndex.id, tenderProjectFilePageIndex.projectid, tenderProjectFilePageIndex.path, tenderProjectFilePageIndex.dbpath);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private void saveFile(TenderProjectFilePageIndex tenderProjectFilePageIndex) throws IOException {
        // A fresh id per save means every save writes into a new directory and never touches the
        // files of an earlier save.
        String path = ObjectId.id();
        String dir = "tender_index_file_dir" + File.separator + path;
        saveElementTree(tenderProjectFilePageIndex, dir);
        saveColTypeMap(tenderProjectFilePageIndex, dir);
        savePageDataMap(tenderProjectFilePageIndex, dir);
        saveSourceJson(tenderProjectFilePageIndex, dir);
        savePDFRenderInfo(tenderProjectFilePageIndex, dir);
        saveOthersPDFRenderInfo(tenderProjectFilePageIndex, dir);
        savePDFSourceFile(tenderProjectFilePageIndex, dir);
        saveOthersPDFSourceFile(tenderProjectFilePageIndex, dir);
        // Set only after every write has succeeded, so a failed save leaves the caller's object
        // unchanged.
        tenderProjectFilePageIndex.path = path;
    }

    private void saveElementTree(TenderProjectFilePageIndex tenderProjectFilePageIndex, String dir) throws IOException{
        // Null fields produce no file, so a directory may hold any subset of the files and the
        // readers must cope with one being absent.
        if (tenderProjectFilePageIndex.elementTree != null) {
            File elementTree = storageService.createFile("elementTree.json", dir);
            JsonFileWriter jsonFileWriter = new JsonFileWriter(elementTree);
            jsonFileWriter.writeObjectOnce(tenderProjectFilePageIndex.elementTree);
        }
    }

    private void saveColTypeMap(TenderProjectFilePageIndex tenderProjectFilePageIndex, String dir) throws IOException {
        if (tenderProjectFilePageIndex.colTypeMap != null) {
            File colTypeMap = storageService.createFile("colTypeMap.json", dir);
            JsonFileWriter jsonFileWriter = new JsonFileWriter(colTypeMap);
            jsonFileWriter.writeObjectOnce(tenderProjectFilePageIndex.colTypeMap);
        }
    }

    private void savePageDataMap(TenderProjectFilePageIndex tenderProjectFilePageIndex, String dir) throws IOException {
        if (tenderProjectFilePageIndex.pageDataMap != null) {
            File pageDataMap = storageService.createFile("pageDataMap.json", dir);
            JsonFileWriter jsonFileWriter = new JsonFileWriter(pageDataMap);
            jsonFileWriter.writeObjectOnce(tenderProjectFilePageIndex.pageDataMap);
        }
    }

    private void saveSourceJson(TenderProjectFilePageIndex tenderProjectFilePageIndex, String dir) throws IOException {
        // The source file is copied byte for byte rather than serialized, and is later parsed back
        // as JSON by readSourceFile.
        if (tenderProjectFilePageIndex.sourceFile != null) {
            File sourceJsonString = storageService.createFile("sourceJsonString.json", dir);
            com.google.common.io.Files.copy(tenderProjectFilePageIndex.sourceFile, sourceJsonString);
        }
    }

    private void savePDFRenderInfo(TenderProjectFilePageIndex tenderProjectFilePageIndex, String dir) throws IOException {
        if (tenderProjectFilePageIndex.pdfRenderInfo != null) {
            File pdfRenderInfo = storageService.createFile("pdfRenderInfo.json", dir);
            JsonFileWriter jsonFileWriter = new JsonFileWriter(pdfRenderInfo);
            jsonFileWriter.writeObjectOnce(tenderProjectFilePageIndex.pdfRenderInfo);
        }
    }

    private void saveOthersPDFRenderInfo(TenderProjectFilePageIndex tenderProjectFilePageIndex, String dir) throws IOException {
        if (tenderProjectFilePageIndex.othersPDFRenderInfos != null) {
            File othersPDFRenderInfo = storageService.createFile("othersPDFRenderInfo.json", dir);
            JsonFileWriter jsonFileWriter = new JsonFileWriter(othersPDFRenderInfo);
            jsonFileWriter.writeObjectOnce(tenderProjectFilePageIndex.othersPDFRenderInfos);
        }
    }

    private void savePDFSourceFile(TenderProjectFilePageIndex tenderProjectFilePageIndex, String dir) throws IOException {
        if (tenderProjectFilePageIndex.pdfSourceFile != null) {
            File pdfRenderInfo = storageService.createFile("pdfSourceFile.pdf", dir);
            com.google.common.io.Files.copy(tenderProjectFilePageIndex.pdfSourceFile, pdfRenderInfo);
        }
    }

    private void saveOthersPDFSourceFile(TenderProjectFilePageIndex tenderProjectFilePageIndex, String dir) throws IOException {
        if (tenderProjectFilePageIndex.othersPdfSourceFile != null) {
            File othersPdfSourceFile = storageService.createFile("othersPdfSourceFile.pdf", dir);
            com.google.common.io.Files.copy(tenderProjectFilePageIndex.othersPdfSourceFile, othersPdfSourceFile);
        }
    }

    /**
     * Looks up by sub-project id and fills only the element tree, column type map and page data
     * map. Source JSON and PDF data are left unset.
     */
    public TenderProjectFilePageIndex findOne(int id) throws IOException {
        TenderProjectFilePageIndex tenderFileTreeIndex = tenderFileTreeIndexMapper.findBySubProjectId(id);
        if (tenderFileTreeIndex != null) {
            readElementTreeFile(tenderFileTreeIndex);
            readColTypeMapFile(tenderFileTreeIndex);
            readPageDataMapFile(tenderFileTreeIndex);
        } else {
            // Legacy fallback: the result has no path or dbpath, so the file readers cannot be
            // used on it.
            TenderProjectPageIndex tenderProjectPageIndex = tenderTreeIndexMapper.findOne(id);

            tenderFileTreeIndex = new TenderProjectFilePageIndex();
            if (tenderProjectPageIndex == null) {
                return null;
            }
            convert(tenderFileTreeIndex, tenderProjectPageIndex);
        }
        return tenderFileTreeIndex;
    }

    /**
     * Looks up by project id, not sub-project id, and fills only the element tree.
     */
    public TenderProjectFilePageIndex findTenderProjectFilePageIndex(int id) throws IOException {
        TenderProjectFilePageIndex tenderFileTreeIndex = tenderFileTreeIndexMapper.findByProjectId(id);
        if (tenderFileTreeIndex != null) {
            readElementTreeFile(tenderFileTreeIndex);
        } else {
            TenderProjectPageIndex tenderProjectPageIndex = tenderTreeIndexMapper.findByProjectId(id);
            tenderFileTreeIndex = new TenderProjectFilePageIndex();
            if (tenderProjectPageIndex == null) {
                return null;
            }
            convert(tenderFileTreeIndex, tenderProjectPageIndex);
        }

        return tenderFileTreeIndex;
    }

    /**
     * Returns null for records that exist only in the legacy table, since those have no directory.
     */
    public String findPath(int id) {
        TenderProjectFilePageIndex tenderFileTreeIndex =  tenderFileTreeIndexMapper.findByProjectId(id);
        if (tenderFileTreeIndex != null) {
            return tenderFileTreeIndex.path;
        }
        return null;
    }

    /**
     * Has no legacy fallback and returns null when no file-backed row exists. The PDF fields hold
     * the stored File objects, not loaded contents.
     */
    public TenderProjectFilePageIndex findPDFRenderInfo(int projectid) throws IOException {
        TenderProjectFilePageIndex tenderFileTreeIndex = tenderFileTreeIndexMapper.findByProjectId(projectid);
        if (tenderFileTreeIndex != null) {
            readPDFRenderInfo(tenderFileTreeIndex);
            readOthersPDFRenderInfo(tenderFileTreeIndex);
            readPdfFile(tenderFileTreeIndex);
            readOthersPdfFile(tenderFileTreeIndex);
        }
        return tenderFileTreeIndex;
    }

    /**
     * An IOException is printed and swallowed, so a failure here shows only through the return
     * value.
     */
    public boolean findAndSetSqlitDB(int subProjectId) {
        TenderProjectFilePageIndex tenderFileTreeIndex = tenderFileTreeIndexMapper.findBySubProjectId(subProjectId);
        if (tenderFileTreeIndex != null) {
            try {
                setDBPath(tenderFileTreeIndex.dbpath);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Reports the thread's current database path, not whether this call switched it. A path
        // set earlier on the same thread still yields true even when no row was found.
        return  SqliteThreadLocal.getDbPath() != null ? true : false;
    }

    private void setDBPath(String dbPath) throws IOException {
        // The SQLite file is always named "project.db" inside the record's dbpath directory.
        Resource dbSource = storageService.loadFile(DB_FILE_NAME, dbPath);
        // The thread's database is switched only when the file exists and is readable; otherwise
        // the previous setting stays.
        if (dbSource.exists() && dbSource.isReadable() && dbSource.getFile() != null) {
            SqliteThreadLocal.switchDb(dbSource.getFile().getAbsolutePath());
        }
    }

    /**
     * Copies only ids and the JSON-string fields that are present. Path, dbpath and the PDF fields
     * are left unset.
     */
    private void convert(TenderProjectFilePageIndex tenderFileTreeIndex, TenderProjectPageIndex tenderProjectPageIndex) {
        tenderFileTreeIndex.id = tenderProjectPageIndex.id;
        tenderFileTreeIndex.projectid = tenderProjectPageIndex.projectId;

        if (tenderProjectPageIndex.elementTree != null) {
            tenderFileTreeIndex.elementTree = tenderProjectPageIndex.elementTreeStrToObject();
        }
        if (tenderProjectPageIndex.colTypeMap != null) {
            tenderFileTreeIndex.colTypeMap = tenderProjectPageIndex.colTypeMapStrToObject();
        }
        if (tenderProjectPageIndex.pageDataMap != null) {
            tenderFileTreeIndex.pageDataMap = tenderProjectPageIndex.pageDataMapStrToObject();
        }
        if (tenderProjectPageIndex.sourceJsonString != null) {
            tenderFileTreeIndex.sourceJsonString = TenderProjectFilePageIndex.sourceStrToObject(tenderProjectPageIndex.sourceJsonString);
        }
    }

    /**
     * Looks up by sub-project id and fills only the source JSON, from the file or from the legacy
     * row.
     */
    public TenderProjectFilePageIndex findOneOfSource(int id) throws IOException {
        TenderProjectFilePageIndex tenderFileTreeIndex = tenderFileTreeIndexMapper.findBySubProjectId(id);
        if (tenderFileTreeIndex != null) {
            readSourceFile(tenderFileTreeIndex);
        } else {
            TenderProjectPageIndex tenderProjectPageIndex = tenderTreeIndexMapper.findOneOfSource(id);
            tenderFileTreeIndex = new TenderProjectFilePageIndex();
            if (tenderProjectPageIndex == null) {
                return null;
            }
            convert(tenderFileTreeIndex, tenderProjectPageIndex);
        }

        return tenderFileTreeIndex;
    }

    private void readElementTreeFile(TenderProjectFilePageIndex tenderProjectFilePageIndex) throws IOException {
        String dir = "tender_index_file_dir" + File.separator + tenderProjectFilePageIndex.path;
        Resource elementTreeResource = storageService.loadFile("elementTree.json", dir);
        if (elementTreeResource != null && elementTreeResource.getFile() != null) {
            File elementTreeFile = elementTreeResource.getFile();
            tenderProjectFilePageIndex.elementTree = TenderProjectFilePageIndex.elementTreeStrToObject(readJsonFile(elementTreeFile));
        }
    }

    private void readColTypeMapFile(TenderProjectFilePageIndex tenderProjectFilePageIndex) throws IOException {
        String dir = "tender_index_file_dir" + File.separator + tenderProjectFilePageIndex.path;
        Resource colTypeMapResource = storageService.loadFile("colTypeMap.json", dir);
        if (colTypeMapResource != null && colTypeMapResource.getFile() != null) {
            File colTypeMapFile = colTypeMapResource.getFile();
            tenderProjectFilePageIndex.colTypeMap = TenderProjectFilePageIndex.colTypeMapStrToObject(readJsonFile(colTypeMapFile));
        }
    }

    private void readPageDataMapFile(TenderProjectFilePageIndex tenderProjectFilePageIndex) throws IOException {
        String dir = "tender_index_file_dir" + File.separator + tenderProjectFilePageIndex.path;
        Resource pageDataMapResource = storageService.loadFile("pageDataMap.json", dir);
        if (pageDataMapResource != null && pageDataMapResource.getFile() != null) {
            File pageDataMapFile = pageDataMapResource.getFile();
            tenderProjectFilePageIndex.pageDataMap = TenderProjectFilePageIndex.pageDataMapStrToObject(readJsonFile(pageDataMapFile));
        }
    }

    private void readPDFRenderInfo(TenderProjectFilePageIndex tenderProjectFilePageIndex) throws IOException {
        String dir = "tender_index_file_dir" + File.separator + tenderProjectFilePageIndex.path;
        Resource pdfRenderInfoResource = storageService.loadFile("pdfRenderInfo.json", dir);
        if (pdfRenderInfoResource != null && pdfRenderInfoResource.getFile() != null) {
            File pdfRenderInfoFile = pdfRenderInfoResource.getFile();
            tenderProjectFilePageIndex.pdfRenderInfo = TenderProjectFilePageIndex.pdfRenderInfoToObject(readJsonFile(pdfRenderInfoFile));
        }
    }

    private void readOthersPDFRenderInfo(TenderProjectFilePageIndex tenderProjectFilePageIndex) throws IOException {
        String dir = "tender_index_file_dir" + File.separator + tenderProjectFilePageIndex.path;
        Resource othersPDFRenderInfoResource = storageService.loadFile("othersPDFRenderInfo.json", dir);
        if (othersPDFRenderInfoResource != null && othersPDFRenderInfoResource.getFile() != null) {
            File othersPDFRenderInfoFile = othersPDFRenderInfoResource.getFile();
            tenderProjectFilePageIndex.othersPDFRenderInfos = TenderProjectFilePageIndex.othersPdfRenderInfoToObject(readJsonFile(othersPDFRenderInfoFile));
        }
    }

    private void readSourceFile(TenderProjectFilePageIndex tenderProjectFilePageIndex) throws IOException {
        String dir = "tender_index_file_dir" + File.separator + tenderProjectFilePageIndex.path;
        Resource sourceJsonResource = storageService.loadFile("sourceJsonString.json", dir);
        if (sourceJsonResource != null && sourceJsonResource.getFile() != null) {
            File sourceJsonFile = sourceJsonResource.getFile();
            tenderProjectFilePageIndex.sourceJsonString = TenderProjectFilePageIndex.sourceStrToObject(readJsonFile(sourceJsonFile));
        }

    }

    /**
     * Public, unlike the other readers, and it hands back the stored File itself rather than
     * reading it.
     */
    public void readPdfFile(TenderProjectFilePageIndex tenderProjectFilePageIndex) throws IOException {
        String dir = "tender_index_file_dir" + File.separator + tenderProjectFilePageIndex.path;
        Resource pdfSourceResource = storageService.loadFile("pdfSourceFile.pdf", dir);
        if (pdfSourceResource != null && pdfSourceResource.getFile() != null) {
            tenderProjectFilePageIndex.pdfSourceFile = pdfSourceResource.getFile();
        }

    }

    public void readOthersPdfFile(TenderProjectFilePageIndex tenderProjectFilePageIndex) throws IOException {
        String dir = "tender_index_file_dir" + File.separator + tenderProjectFilePageIndex.path;
        Resource othersPdfSourceResource = storageService.loadFile("othersPdfSourceFile.pdf", dir);
        if (othersPdfSourceResource != null && othersPdfSourceResource.getFile() != null) {
            tenderProjectFilePageIndex.othersPdfSourceFile = othersPdfSourceResource.getFile();
        }
    }

    /**
     * 根据子项目Id更新索引文件中的pagedataMap值
     * @param id
     * @param pageDataMap
     */
    @Transactional
    public void updateBySubProjectId(int id, TenderProjectPageIndex.PageDataMap pageDataMap) {
        try {
            TenderProjectFilePageIndex tenderProjectFilePageIndex = new TenderProjectFilePageIndex();
            tenderProjectFilePageIndex.id = id;
            tenderProjectFilePageIndex.pageDataMap = pageDataMap;
            // Writes into the record's existing directory instead of creating a new one, so the
            // path stored in the row stays valid.
            TenderProjectFilePageIndex tenderFileTreeIndex = tenderFileTreeIndexMapper.findBySubProjectId(id);
            if (tenderFileTreeIndex != null) {
                String dir = "tender_index_file_dir" + File.separator + tenderFileTreeIndex.path;
                // A null pageDataMap writes nothing, leaving the previous file in place.
                savePageDataMap(tenderProjectFilePageIndex, dir);
            } else {
                // Records without files keep the map as a JSON string in the legacy table.
                tenderTreeIndexMapper.updateBySubProjectId(id, JSON.toJSONString(pageDataMap));
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * readLines drops line terminators and the lines are joined with no separator. JSON never
     * needs whitespace between tokens and cannot contain raw line breaks inside strings, so
     * "[1,\n2]" becomes "[1,2]" with the same meaning.
     */
    private String readJsonFile(File file) throws IOException{
        StringBuilder readJson = new StringBuilder();
        List<String> lines = Files.readLines(file, Charsets.UTF_8);
        lines.forEach(
                line -> {
                    readJson.append(line);
                }
        );
        return readJson.toString();
    }
}
