/*
 * Stores and loads the computed major-rate list as majorRate.json in the per-project majorRate
 * folder, next to the bill item file. save writes the whole list in one call and reports an
 * IOException as false after logging it. findAll returns null when the file is missing, empty or
 * unreadable, and otherwise returns the parsed list. exists only checks for the file. The folder
 * path is rebuilt from the project's dbPath on every call.
 */
package com.gardevik.etender.evaluation.major_rate.service.imp;

import com.alibaba.fastjson.JSON;
import com.gardevik.etender.common.storage.StorageService;
import com.gardevik.etender.common.util.JsonFileWriter;
import com.gardevik.etender.evaluation.dao.ProjectDao;
import com.gardevik.etender.evaluation.etl.JsonFileReader;
import com.gardevik.etender.evaluation.major_rate.dto.MajorRate;
import com.gardevik.etender.evaluation.major_rate.service.MajorRateFileService;

import java.io.File;
import java.io.IOException;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.io.Resource;
import org.springframework.stereotype.Service;
import org.springframework.util.StringUtils;

@Service
public class MajorRateFileServiceImp implements MajorRateFileService {
	private Logger logger= LoggerFactory.getLogger(getClass());

    private final ProjectDao projectDao;
    private final StorageService storageService;
    private final static String FOLDER = "majorRate";
    private final static String MAJORRATE_FILENAME="majorRate.json";

    public MajorRateFileServiceImp(ProjectDao projectDao, StorageService storageService) {
        this.projectDao = projectDao;
        this.storageService = storageService;
    }

    @Override
    public boolean save(int projectId, List<MajorRate> majorRates) {
        boolean state = false;
        try{
            // The list is written as given, with no filtering. Only an IOException is caught here.
            storageMajorRate(projectId, majorRates);
            state = true;
        } catch (IOException e){
            logger.error(e.getMessage());
        }
        return state;
    }

    @Override
    public List<MajorRate> findAll(int projectId) {
        // Stays null unless the file exists and has non-empty content that parses.
        List<MajorRate> majorRates = null;
        Resource fileResource = loadFile(projectId);
        if(fileResource.exists() ) {
            String contentString = null;
            try {
                contentString = JsonFileReader.readFileToString(fileResource.getFile());
                if(!StringUtils.isEmpty(contentString)) {
                    majorRates = JSON.parseArray(contentString, MajorRate.class);
                }
            } catch (IOException e) {
                logger.error(e.getMessage());
            }
        }
        return majorRates;
    }

    private Resource loadFile(int projectId) {
        return storageService.loadFile(MAJORRATE_FILENAME,genFilePath(projectId));
    }


    private void storageMajorRate(int projectId, List<MajorRate> majorRates) throws IOException {
        // The file is created and the full list is written in one call, so each save replaces what
        // an earlier save wrote.
        File file = storageService.createFile(MAJORRATE_FILENAME, genFilePath(projectId));
        JsonFileWriter jsonFileWriter = new JsonFileWriter(file);
        jsonFileWriter.writeArrayOnce(majorRates);
    }

    private String genFilePath(int projectId) {
        // Resolves to jsondb/<dbPath>/majorRate. Each call looks the project up again through
        // projectDao.
        return "jsondb" + File.separator + projectDao.findOne(projectId).getDbPath() + File.separator + FOLDER;
    }

    @Override
    public boolean exists(int projectId) {
        return storageService.existFile(MAJORRATE_FILENAME, genFilePath(projectId));
    }
}
