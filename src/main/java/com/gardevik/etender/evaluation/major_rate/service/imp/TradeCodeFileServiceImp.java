/*
 * Stores a project's trade code list as a JSON array in tradeCode.json under jsondb, the project's
 * dbPath, then majorRate, and reads it back. save stamps each code with its list position before
 * writing; MajorRateServiceImp later sorts rows by that index and finds parents from the list
 * order. findAll returns null rather than throwing when the file is missing, empty or unreadable.
 */
package com.gardevik.etender.evaluation.major_rate.service.imp;

import com.alibaba.fastjson.JSON;
import com.gardevik.etender.common.storage.StorageService;
import com.gardevik.etender.common.util.JsonFileWriter;
import com.gardevik.etender.evaluation.dao.ProjectDao;
import com.gardevik.etender.evaluation.etl.JsonFileReader;
import com.gardevik.etender.evaluation.major_rate.dto.TradeCodeDto;
import com.gardevik.etender.evaluation.major_rate.service.TradeCodeFileService;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.io.Resource;
import org.springframework.stereotype.Service;
import org.springframework.util.StringUtils;

@Service
public class TradeCodeFileServiceImp implements TradeCodeFileService {

    private Logger logger = LoggerFactory.getLogger(getClass());

    private final ProjectDao projectDao;
    private final StorageService storageService;

    private static final String FOLDER = "majorRate";
    private static final String TRADECODE_FILENAME = "tradeCode.json";


    public TradeCodeFileServiceImp(ProjectDao projectDao, StorageService storageService) {
        this.projectDao = projectDao;
        this.storageService = storageService;
    }


    /**
     * Mutates the passed DTOs: indexes become 0, 1, 2… in list order, replacing any earlier
     * values. Returns false only when writing fails with an IOException.
     */
    @Override
    public boolean save(int projectId, List<TradeCodeDto> tradeCodes) {
        boolean state = false;
        try {
            AtomicInteger index = new AtomicInteger(0);
            tradeCodes.forEach(tradeCode -> {
                tradeCode.setIndex(index.getAndIncrement());
            });
            storageTradeCode(projectId, tradeCodes);
            state = true;
        } catch (IOException e) {
            logger.error(e.getMessage());
        }
        return state;
    }

    @Override
    public List<TradeCodeDto> findAll(int projectId) {
        List<TradeCodeDto> tradeCodes = null;
        Resource fileResource = loadFile(projectId);
        // The result stays null if the file is missing, empty, or fails to read; callers must
        // treat null as "no data", not as an empty list.
        if (fileResource.exists()) {
            String contentString = null;
            try {
                contentString = JsonFileReader.readFileToString(fileResource.getFile());
                if (!StringUtils.isEmpty(contentString)) {
                    tradeCodes = JSON.parseArray(contentString, TradeCodeDto.class);
                }
            } catch (IOException e) {
                logger.error(e.getMessage());
            }
        }
        return tradeCodes;
    }


    private Resource loadFile(int projectId) {
        return storageService.loadFile(TRADECODE_FILENAME, genFilePath(projectId));
    }

    private void storageTradeCode(int projectId, List<TradeCodeDto> tradeCodes) throws IOException {
        File file = storageService.createFile(TRADECODE_FILENAME, genFilePath(projectId));
        JsonFileWriter jsonFileWriter = new JsonFileWriter(file);
        jsonFileWriter.writeArrayOnce(tradeCodes);
    }


    /**
     * The project record is looked up on every call, so the path follows the project's current
     * dbPath, e.g. jsondb/<dbPath>/majorRate.
     */
    private String genFilePath(int projectId) {
        return "jsondb" + File.separator + projectDao.findOne(projectId).getDbPath() + File.separator + FOLDER;
    }

    /**
     * Checks only that the file exists, not that it holds a parseable array.
     */
    @Override
    public boolean exists(int projectId) {
        return storageService.existFile(TRADECODE_FILENAME, genFilePath(projectId));
    }
}
