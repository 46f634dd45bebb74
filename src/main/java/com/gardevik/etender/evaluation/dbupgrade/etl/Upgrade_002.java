/*
 * Upgrade step for version 2 of the JSON store. It wraps each colour string of markData in a map
 * under the key "notExtendColor", storing the result in markingData. This happens twice: first in
 * the stored evaluation config, then in the project's markingData.json file. run updates the
 * config first, then passes it to the file step, which copies the config's markConditions into the
 * rewritten file. The file is read in the version 1 shape and written back in the version 2 shape.
 * IO failures are printed, not propagated.
 */
package com.gardevik.etender.evaluation.dbupgrade.etl;

import com.alibaba.fastjson.JSON;
import com.gardevik.etender.common.storage.StorageService;
import com.gardevik.etender.common.util.JsonFileUtils;
import com.gardevik.etender.common.util.JsonFileWriter;
import com.gardevik.etender.evaluation.dao.upgrade.JsonDBDao;
import com.gardevik.etender.evaluation.dbupgrade.JsonDbEtl;
import com.gardevik.etender.evaluation.jsondb.JsonDBService;
import com.gardevik.etender.evaluation.service.EvaluationTreeIndexService;
import com.gardevik.etender.evaluation.upgradedomain.versions.JsonDBObjects_v1.EvaluationConfig_v1;
import com.gardevik.etender.evaluation.upgradedomain.versions.JsonDBObjects_v2.EvaluationConfig_v2;
import com.google.common.collect.Maps;

import java.io.File;
import java.io.IOException;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.io.Resource;
import org.springframework.stereotype.Service;

@JsonDbEtl(version = 2)
public class Upgrade_002 {
    private final EvaluationConfig_v2Dao currentDao;

    @Autowired
    private StorageService storageService;
    @Autowired
    private EvaluationTreeIndexService tenderTreeIndexService;

    public Upgrade_002(EvaluationConfig_v2Dao currentDao) {
        this.currentDao = currentDao;
    }

    /**
     * When no config is stored, the file step returns at once, leaving markingData.json untouched.
     * run returns true either way.
     */
    public boolean run(int projectId) throws Exception {
        EvaluationConfig_v2 currentCfg = updateEvaluationConfig();
        updateMarkingDataFile( currentCfg, projectId );
        return true;
    }


    private EvaluationConfig_v2 updateEvaluationConfig() {
        EvaluationConfig_v2 currentCfg = currentDao.findOne();
        if (currentCfg == null) {
            return currentCfg;
        }

        // The config is saved once as loaded, then again after markingData is filled in.
        currentDao.save(currentCfg);

        // Reads markData from this same config and adds the converted form to its markingData.
        uptadeMarkingDataValue(currentCfg, currentCfg.markData);

        currentDao.save(currentCfg);

        return currentCfg;
    }

    private  void updateMarkingDataFile(EvaluationConfig_v2 cfg,int projectId){
        if (cfg == null) {
            return;
        }

        EvaluationConfig_v1  old = readMarkingData(projectId);
        if (old == null) {
            return;
        }

        // The rewritten file keeps only id, benchmarkInfo, markConditions and the converted
        // markingData. Any other fields of the old file are not carried over.
        EvaluationConfig_v2 markingData = new EvaluationConfig_v2();
        markingData.id = old.id;
        markingData.benchmarkInfo = old.benchmarkInfo;
        markingData.markConditions = cfg.markConditions;

        uptadeMarkingDataValue(markingData, old.markData);

        writeMarkingData( projectId, markingData );
    }


    /**
     * Example: markData {"r1": {"c2": "red"}} becomes markingData {"r1": {"c2": {"notExtendColor":
     * "red"}}}. Outer keys already in markingData but absent from markData stay. A repeated outer
     * key is replaced as a whole.
     */
    void uptadeMarkingDataValue(EvaluationConfig_v2 cfg, Map<String, Map<String, String>> markData) {
        if (markData == null)
            return;

        if (cfg.markingData == null)
            cfg.markingData = Maps.newHashMap();

        for (Map.Entry<String, Map<String, String>> kv1 : markData.entrySet()) {
            Map<String, Map<String, String>> newv1 = Maps.newHashMap();
            for (Map.Entry<String, String> kv2 : kv1.getValue().entrySet()) {
                Map<String, String> newv2 = Maps.newHashMap();
                newv2.put("notExtendColor", kv2.getValue());
                newv1.put(kv2.getKey(),newv2);
            }
            cfg.markingData.put(kv1.getKey(), newv1);
        }
    }

    /**
     * Returns null when the project directory is unknown, the file is missing, or reading fails.
     * The caller treats any of these as nothing to rewrite.
     */
    private EvaluationConfig_v1 readMarkingData(int projectId){
        String projPath = tenderTreeIndexService.findProjectDir(projectId);
        if (projPath == null) {
            return null;
        }
        Resource markingDataResource = storageService
                .loadFileByRealPath("markingData.json", projPath);
        try {
            // getFile throws IOException for a resource not backed by a file. The catch below
            // turns that into null.
            if (markingDataResource == null
                    || markingDataResource.getFile() == null) {
                return null;
            }

            File markingDataFile = markingDataResource.getFile();
            String data = JsonFileUtils.readJsonFile(markingDataFile);
            return JSON.parseObject(data, EvaluationConfig_v1.class);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }



    private void writeMarkingData(int projectId, EvaluationConfig_v2 cfg) {
        try {
            String projPath =  tenderTreeIndexService.findProjectDir(projectId);
            // Overwrites markingData.json in the directory it was read from. This method is only
            // reached after readMarkingData has found that directory.
            File markingData = new File(projPath + File.separator +"markingData.json");
            JsonFileWriter jsonFileWriter = new JsonFileWriter(markingData);
            jsonFileWriter.writeObjectOnce(cfg);
        } catch (IOException e) {
            e.printStackTrace();
        }

    }


    /**
     * The same DAO pattern as in version 1, typed to the version 2 config shape.
     */
    @Service
    static class EvaluationConfig_v2Dao extends JsonDBDao<EvaluationConfig_v2> {
        public EvaluationConfig_v2Dao(JsonDBService jsonDBService) {
            super(jsonDBService);
        }
    }
}
