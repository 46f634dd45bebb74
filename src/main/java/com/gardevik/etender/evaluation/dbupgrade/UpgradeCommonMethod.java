/*
 * Loads a project's column-type map from the colTypeMap.json file in the project's file directory
 * and parses it into a ColTypeMap. The file is fetched through StorageService and read from disk.
 * Any failure is printed and turns into a null result rather than an exception.
 */
package com.gardevik.etender.evaluation.dbupgrade;

import com.gardevik.etender.common.storage.StorageService;
import com.gardevik.etender.common.util.JsonFileUtils;
import com.gardevik.etender.domain.TenderProjectFilePageIndex;
import com.gardevik.etender.domain.TenderProjectPageIndex;
import com.gardevik.etender.evaluation.common.files.StaticFileHandle;

import java.io.File;

import org.springframework.context.annotation.Configuration;
import org.springframework.core.io.Resource;

@Configuration
public class UpgradeCommonMethod {
    private final StaticFileHandle staticFileHandle;
    private final StorageService storageService;

    public UpgradeCommonMethod(StaticFileHandle staticFileHandle,StorageService storageService) {
        this.staticFileHandle = staticFileHandle;
        this.storageService = storageService;
    }


    /**
     * Returns null when storage finds no resource, or when reading or parsing throws. Callers must
     * handle null.
     */
    public TenderProjectPageIndex.ColTypeMap getColTypeData(int projectId){
        String targetDir = staticFileHandle.getProjectFilePath(projectId);
        String fileName = "colTypeMap.json";
        TenderProjectPageIndex.ColTypeMap colTypeMap = null;
        try{
            Resource resource = storageService.loadFile(fileName, targetDir);
            if(resource!=null){
                // getFile only works for a resource backed by a real file. Otherwise it throws,
                // and the catch below leaves the result null.
                File colTypeMapFile = resource.getFile();
                colTypeMap = TenderProjectFilePageIndex.colTypeMapStrToObject(JsonFileUtils.readJsonFile(colTypeMapFile));
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        return colTypeMap;
    }
}
