/*
 * Manages a project's good/bad rating setup: a JSON config row in the database, plus per-row
 * marking data in a markingData.json file under the project's tender index directory. createOne
 * builds and inserts defaults, updateEvaluationConfig realigns the benchmark with the sort
 * configuration's user columns, and updateWithMarkingData moves markData into the file and stores
 * the config without it. compareRate checks each user column's adjustnetrate against the benchmark
 * column's, using the high and low percentage thresholds, and records a color per user. markRate
 * then copies one user's mark for a row into an output JSON object. File read and write errors are
 * printed, and the calling method returns normally.
 */
package com.gardevik.etender.service.core.impl;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.gardevik.etender.common.storage.StorageService;
import com.gardevik.etender.common.util.JsonFileWriter;
import com.gardevik.etender.dao.TenderEvaluationConfigMapper;
import com.gardevik.etender.domain.OrderConfig;
import com.gardevik.etender.domain.TenderEvaluationConfig;
import com.gardevik.etender.service.core.dto.UserColName;
import com.gardevik.etender.service.core.util.DataUtil;
import com.google.common.base.Charsets;
import com.google.common.collect.Maps;
import com.google.common.io.Files;

import java.io.File;
import java.io.IOException;
import java.text.DecimalFormat;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.io.Resource;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.StringUtils;

/**
 * 好差评  标记  配置
 *
 */
@Service
public class TenderEvaluationConfigService {
    private final TenderEvaluationConfigMapper tenderEvaluationConfigMapper;

    @Autowired
    private TenderEvaluationSortConfigService tenderEvaluationSortConfigService;

    @Autowired
    private StorageService storageService;

    /**
     * Supplies the path segment that locates each project's directory under
     * "tender_index_file_dir".
     */
    @Autowired
    private TenderTreeIndexService tenderTreeIndexService;


    public TenderEvaluationConfigService(TenderEvaluationConfigMapper tenderEvaluationConfigMapper) {
        this.tenderEvaluationConfigMapper = tenderEvaluationConfigMapper;
    }

    @Transactional
    public void insert(TenderEvaluationConfig tenderEvaluationConfig) {
        // Stores the config JSON string as given, keyed by project id.
        tenderEvaluationConfigMapper.insert(tenderEvaluationConfig.id, tenderEvaluationConfig.config);
    }

    @Transactional
    public void update(TenderEvaluationConfig tenderEvaluationConfig) {
        tenderEvaluationConfigMapper.update(tenderEvaluationConfig.id, tenderEvaluationConfig.config);
    }

    /**
     * 更新配置表并保存好差评标记数据
     *
     * @param tenderEvaluationConfig
     */
    @Transactional
    public void updateWithMarkingData(TenderEvaluationConfig tenderEvaluationConfig) {
        //将标记数据保存到文件中
        TenderEvaluationConfig.EvaluationConfig evaluationConfig = tenderEvaluationConfig.configStrToObject();
        // Marking data is merged into the file first; clearing markData afterwards means the
        // database column receives the config without it.
        if (evaluationConfig != null && evaluationConfig.markData != null) {
            saveMarkingData(evaluationConfig, tenderEvaluationConfig.id);
        }
        evaluationConfig.markData = null;
        tenderEvaluationConfig.config = JSON.toJSONString(evaluationConfig);
        tenderEvaluationConfigMapper.update(tenderEvaluationConfig.id, tenderEvaluationConfig.config);
    }

    @Transactional
    public void clearMarkingData(int projectId) {
        // Rewrites the marking file with the database config and an empty markData map. A project
        // with no config row gets no file written.
        TenderEvaluationConfig.EvaluationConfig evaluationConfig = findOne(projectId);
        if (evaluationConfig != null) {
            evaluationConfig.markData = Maps.newHashMap();
            // The same directory layout is built by saveMarkingData, isHaveMarkingData and
            // readMarkingData, so all of them target one file per project.
            String dir = "tender_index_file_dir" + File.separator + tenderTreeIndexService.findPath(projectId);
            File markingData = storageService.createFile("markingData.json", dir);
            try {
                JsonFileWriter jsonFileWriter = new JsonFileWriter(markingData);
                jsonFileWriter.writeObjectOnce(evaluationConfig);
            } catch (IOException e) {
                // The exception is only printed; callers are not told that the write failed.
                e.printStackTrace();
            }
        }
    }

    public TenderEvaluationConfig.EvaluationConfig findOne(int projectId) {
        TenderEvaluationConfig tenderEvaluationConfig = tenderEvaluationConfigMapper.findOne(projectId);
        // Returns null when the project has no config row.
        if (Objects.isNull(tenderEvaluationConfig)) return null;
        return tenderEvaluationConfig.configStrToObject();
    }

    public TenderEvaluationConfig.EvaluationConfig findOneWithMarkingData(int projectId) {
        TenderEvaluationConfig tenderEvaluationConfig = tenderEvaluationConfigMapper.findOne(projectId);
        if (Objects.isNull(tenderEvaluationConfig)) return null;
        TenderEvaluationConfig.EvaluationConfig evaluationConfig = tenderEvaluationConfig.configStrToObject();
        // Attaches marking data from the file; this is null when the project has no path or the
        // file is missing or unreadable.
        evaluationConfig.markData = findMarkingData(projectId);
        return evaluationConfig;
    }

    public Map<String, Map<String, String>> findMarkingData(int projectId) {
        String path = tenderTreeIndexService.findPath(projectId);
        if (path != null)
            return readMarkingData(path);

        return null;
    }

    /**
     * 看当前的评估配置是否在排序人员里面（存在则更新配置，不存在则重新设置配置）
     *
     * @param projectId 工程ID
     */
    public TenderEvaluationConfig.EvaluationConfig updateEvaluationConfig(int projectId) {
        TenderEvaluationConfig tenderEvaluationConfig = tenderEvaluationConfigMapper.findOne(projectId);

        TenderEvaluationConfig.EvaluationConfig evaluationConfig;
        if (Objects.isNull(tenderEvaluationConfig)) {
            // createOne inserts a default row for the project, so the update at the end of this
            // method writes over that new row.
            evaluationConfig = createOne(projectId);
            tenderEvaluationConfig = new TenderEvaluationConfig();
        }
        else evaluationConfig = tenderEvaluationConfig.configStrToObject();

        // The sort configuration supplies the user columns that the benchmark user must be one of.
        OrderConfig.EvaluationSortConfig evaluationSortConfig = tenderEvaluationSortConfigService.findOne(projectId);

        List<UserColName> userColumns = evaluationSortConfig.userColumns;
        boolean setDefault = true;
        for (UserColName userColName : userColumns) {
            // A benchmark with no userId skips every column and ends up on the defaults;
            // createOne's defaults set no userId.
            if (Objects.isNull(evaluationConfig.benchmarkInfo.get("userId"))) continue;
            // On a match, the benchmark's name and realName are refreshed from the column's index
            // and display name.
            if (evaluationConfig.benchmarkInfo.get("userId").equals(userColName.userId)) {
                evaluationConfig.benchmarkInfo.put("userId", userColName.userId);
                evaluationConfig.benchmarkInfo.put("name", userColName.index);
                evaluationConfig.benchmarkInfo.put("realName", userColName.indexShowName);
                setDefault = false;
                break;
            }
        }

        // No matching column resets the benchmark to the "pte" column with an empty userId.
        if (setDefault) {
            evaluationConfig.benchmarkInfo.put("userId", "");
            evaluationConfig.benchmarkInfo.put("name", "pte");
            evaluationConfig.benchmarkInfo.put("realName", "pte");
        }
        evaluationConfig.benchmarkInfo.put("id", String.valueOf(projectId));

        // The id is set here because a config created above starts with no id.
        tenderEvaluationConfig.id = projectId;
        tenderEvaluationConfig.config = JSON.toJSONString(evaluationConfig);
        this.update(tenderEvaluationConfig);
        return evaluationConfig;
    }

    public TenderEvaluationConfig.EvaluationConfig createOne(int projectId) {
        // Returns the stored config when there is one. Otherwise it builds defaults with empty
        // percentages, which make isNeedInit false and disable both threshold checks, and inserts
        // them.
        TenderEvaluationConfig.EvaluationConfig evaluationConfig = findOne(projectId);
        if (Objects.isNull(evaluationConfig)){
            evaluationConfig = new TenderEvaluationConfig.EvaluationConfig();

            evaluationConfig.benchmarkInfo = Maps.newHashMap();
            evaluationConfig.benchmarkInfo.put("name", "pte");
            evaluationConfig.benchmarkInfo.put("realName", "pte");
            evaluationConfig.benchmarkInfo.put("id", String.valueOf(projectId));
            evaluationConfig.benchmarkInfo.put("display", "true");

            evaluationConfig.highConfig = Maps.newHashMap();
            evaluationConfig.highConfig.put("symbol", ">");
            evaluationConfig.highConfig.put("percentage", "");
            evaluationConfig.highConfig.put("color", "#f7c4a0");

            evaluationConfig.lowConfig = Maps.newHashMap();
            evaluationConfig.lowConfig.put("symbol", "<");
            evaluationConfig.lowConfig.put("percentage", "");
            evaluationConfig.lowConfig.put("color", "#c0e0aa");

            TenderEvaluationConfig tenderEvaluationConfig = new TenderEvaluationConfig();
            tenderEvaluationConfig.id = projectId;
            tenderEvaluationConfig.config = JSON.toJSONString(evaluationConfig);
            insert(tenderEvaluationConfig);
        }

        return evaluationConfig;
    }

    public boolean isNeedInit(TenderEvaluationConfig.EvaluationConfig evaluationConfig) {
        // True when either the high or the low percentage is set, the only case in which
        // compareRate can mark anything.
        if (!StringUtils.isEmpty(evaluationConfig.highConfig.get("percentage"))
                || !StringUtils.isEmpty(evaluationConfig.lowConfig.get("percentage")))
            return true;

        return false;
    }

    /**
     * Merges new marks into the file's existing ones: outer keys are row ids, inner maps go from
     * user id to color. For example, file {r1:{u1:A}} plus new {r1:{u2:B}, r2:{u1:A}} gives
     * {r1:{u1:A,u2:B}, r2:{u1:A}}, and a user present in both takes the new value.
     */
    public void saveMarkingData(TenderEvaluationConfig.EvaluationConfig evaluationConfig, int projectId) {
        String path = tenderTreeIndexService.findPath(projectId);
        String dir = "tender_index_file_dir" + File.separator + path;

        Map<String, Map<String, String>> oldMarkingData = readMarkingData(path);
        // With no readable existing file, the new markData is written as it stands.
        if (evaluationConfig.markData != null && oldMarkingData != null) {
            evaluationConfig.markData.keySet().forEach(key -> {
                if (oldMarkingData.containsKey(key)) {
                    Map<String, String> oldMap = oldMarkingData.get(key);
                    Map<String, String> newMap = evaluationConfig.markData.get(key);
                    oldMap.putAll(newMap);
                } else {
                    oldMarkingData.put(key, evaluationConfig.markData.get(key));
                }
            });
            evaluationConfig.markData = oldMarkingData;
        }

        if (evaluationConfig != null) {
            // The whole config, markData included, is written to markingData.json in the project
            // directory.
            File markingData = storageService.createFile("markingData.json", dir);
            try {
                JsonFileWriter jsonFileWriter = new JsonFileWriter(markingData);
                jsonFileWriter.writeObjectOnce(evaluationConfig);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    public boolean isHaveMarkingData(int projectId) {
        String path = tenderTreeIndexService.findPath(projectId);
        String dir = "tender_index_file_dir" + File.separator + path;
        // Only checks that the file exists, not what it holds.
        return storageService.existFile("markingData.json", dir);
    }

    /**
     * Returns the file's markData only, or null when the resource, its file or the read is missing
     * or fails.
     */
    private Map<String, Map<String, String>> readMarkingData(String markPath) {
        String dir = "tender_index_file_dir" + File.separator + markPath;
        Resource markingDataResource = storageService.loadFile("markingData.json", dir);
        try {
            if (markingDataResource != null && markingDataResource.getFile() != null) {
                File markingDataFile = markingDataResource.getFile();
                return TenderEvaluationConfig.EvaluationConfig.markingDataToObject(readJsonFile(markingDataFile)).markData;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Lines are joined with no separator between them, which suits JSON because it needs no line
     * breaks outside strings.
     */
    private String readJsonFile(File file) throws IOException {
        StringBuilder readJson = new StringBuilder();
        List<String> lines = Files.readLines(file, Charsets.UTF_8);
        lines.forEach(line -> {
            readJson.append(line);
        });
        return readJson.toString();
    }

    /**
     * Uses the first entry of userIndexs to choose the user column. When this row has a non-empty
     * mark for that user and the column has an adjustnetrate, the mark is put into rData's "-1"
     * object under the column position index.
     */
    public void markRate(int index, String rowId, Map<String, Map<String, String>> markingData,
                         Map<String, Object> rowData, List<String> userIndexs, JSONObject rData, Map<String, UserColName> userColumnsMap) {
        if (markingData != null) {
            Map<String, Object> userIndexMap = (Map<String, Object>) rowData.get(userIndexs.get(0));
            String userMarking = null;
            if (markingData.containsKey(rowId)) {
                Map<String, String> userMarkDatas = markingData.get(rowId);
                String userIndex = userIndexs.get(0);
                // Marks are keyed by user id, with the benchmark "pte" stored under "", so the
                // column index is mapped to its user id before the lookup.
                userIndex = Objects.equals(userIndex, "pte") ? "" : userIndex;
                if (userColumnsMap.containsKey(userIndex))
                    userIndex = userColumnsMap.get(userIndex).userId;
                if (userMarkDatas.containsKey(userIndex))
                    userMarking = userMarkDatas.get(userIndex);
            }

            if (!StringUtils.isEmpty(userMarking) && userIndexMap != null
                    && userIndexMap.get("adjustnetrate") != null) {
                JSONObject greatObj = rData.getJSONObject("-1");
                greatObj.put(index + "", userMarking);
            }
        }
    }

    /**
     * 加载配置好差评信息，判断是好评还是差评
     *
     * @param evaluationConfig evaluationConfig
     * @param markingData      markingData
     * @param rowData          rowData
     * @param userColumns      userColumns
     * @param userColumnsMap   userColumnsMap
     */
    public void compareRate(TenderEvaluationConfig.EvaluationConfig evaluationConfig, Map<String, String> markingData,
                            Map<String, Object> rowData, List<UserColName> userColumns, Map<String, UserColName> userColumnsMap) {
        // Each non-benchmark user column is compared with the benchmark column named in
        // benchmarkInfo, and the resulting color is stored in markingData under the user id.
        String baseUserIndex = evaluationConfig.benchmarkInfo.get("name");
        userColumns.forEach(userColName -> {
            if (!Objects.equals(userColName.index, baseUserIndex)) {
                String userId = userColName.userId;
                Map<String, Object> userIndexMap = (Map<String, Object>) rowData.get(userColName.index);
                Map<String, Object> baseUserIndexMap = (Map<String, Object>) rowData.get(baseUserIndex);
                if (userIndexMap != null && baseUserIndexMap != null) {
                    String rate = (String) userIndexMap.get("adjustnetrate");
                    String base = (String) baseUserIndexMap.get("adjustnetrate");
                    // Non-numeric rates and a zero benchmark are skipped. The high test runs
                    // first, so a rate meeting both tests gets the high color. A rate meeting
                    // neither leaves any existing entry untouched.
                    if (DataUtil.isNumeric(rate) && DataUtil.isNumeric(base)
                            && Double.parseDouble(base) != 0) {
                        // The benchmark "pte" id is stored under the empty key, matching the
                        // lookup in markRate.
                        userId = Objects.equals("pte", userId) ? "" : userId;
                        if (greatOrGreatEqual(evaluationConfig, rate, base))
                            markingData.put(userId, evaluationConfig.highConfig.get("color"));
                        else if (lessOrLessEqual(evaluationConfig, rate, base))
                            markingData.put(userId, evaluationConfig.lowConfig.get("color"));
                    }
                }
            }
        });
    }

    /**
     * 好评计算
     *
     * @param evaluationConfig
     * @param rate
     * @param base
     * @return
     */
    private boolean greatOrGreatEqual(TenderEvaluationConfig.EvaluationConfig evaluationConfig, String rate, String base) {
        Map<String, String> greatObj = evaluationConfig.highConfig;
        String gtarget = greatObj.get("symbol");
        String percent = greatObj.get("percentage");
        if (null != percent && !"".equals(percent)) {
            // Threshold is base times (1 + percent/100), e.g. base 100 and percentage "10" give
            // 110. The percentage must parse as an integer, or NumberFormatException is thrown.
            double baseV = DataUtil.mul(Double.parseDouble(base), (1 + DataUtil.mul(Integer.parseInt(percent), 0.01)));
            String cellV = baseV + "";
            //数字太大或者太小,toString可能会出现科学计数法
            if (cellV.indexOf("E") > 0) {
                DecimalFormat df = new DecimalFormat("#,##0.0#########");
                cellV = df.format(baseV);
            }
            // Any symbol other than ">=" gives a strict test: rate 110 against a threshold of 110
            // passes with ">=" but not with ">".
            if (gtarget.equals(">=")) {
                return Double.parseDouble(rate) >= Double.parseDouble(cellV);
            } else {
                return Double.parseDouble(rate) > Double.parseDouble(cellV);
            }
        }
        return false;
    }

    /**
     * 差评计算
     *
     * @param evaluationConfig
     * @param rate
     * @param base
     * @return
     */
    private boolean lessOrLessEqual(TenderEvaluationConfig.EvaluationConfig evaluationConfig, String rate, String base) {
        Map<String, String> lessObj = evaluationConfig.lowConfig;
        String ltarget = lessObj.get("symbol");
        String percent = lessObj.get("percentage");
        if (null != percent && !"".equals(percent)) {
            // Threshold is base times (1 - percent/100), e.g. base 100 and percentage "10" give
            // 90.
            double baseV = DataUtil.mul(Double.parseDouble(base), (1 - DataUtil.mul(Integer.parseInt(percent), 0.01)));
            String cellV = baseV + "";
            //数字太大或者太小,toString可能会出现科学计数法
            if (cellV.indexOf("E") > 0) {
                DecimalFormat df = new DecimalFormat("#,##0.0#########");
                cellV = df.format(baseV);
            }

            // Any symbol other than "<=" gives a strict test: rate 90 against a threshold of 90
            // passes with "<=" but not with "<".
            if (ltarget.equals("<=")) {
                return Double.parseDouble(rate) <= Double.parseDouble(cellV);
            } else {
                return Double.parseDouble(rate) < Double.parseDouble(cellV);
            }
        }
        return false;
    }

}
