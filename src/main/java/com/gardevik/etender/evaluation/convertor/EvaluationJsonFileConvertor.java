/*
 * Streams a UTF-8 tender JSON file with fastjson's JSONReader and fills a fresh
 * EvaluationFileBeanCache. doConvert opens the reader, and parseTenderJsonFile walks a top-level
 * array of objects. "header" fills the EvaluationProjectInfo. "content" is parsed only when the
 * import service's version, upload and task checks pass; otherwise the task status may be set and
 * the content is skipped. Content sections go to parsers for precision, amount units, page tree,
 * page data and trade codes, and they all share the single reader field. Each parser must
 * therefore consume exactly its own value, or every later read is misaligned.
 */
package com.gardevik.etender.evaluation.convertor;

import com.alibaba.fastjson.JSONReader;
import com.gardevik.etender.common.task.TaskService;
import com.gardevik.etender.common.util.ProjectFileUtil;
import com.gardevik.etender.dto.BillAmountUnits;
import com.gardevik.etender.dto.ReportAmountUnitsArea;
import com.gardevik.etender.evaluation.domain.EvaluationAccuracy;
import com.gardevik.etender.evaluation.dto.EvaluationProjectInfo;
import com.gardevik.etender.evaluation.i.ImportEvaluationService;
import com.gardevik.etender.evaluation.task.EvaluationFileConvertTask;
import com.google.common.base.Objects;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStreamReader;
import java.util.List;

/**
 * Single-use per file: doConvert replaces the reader and project info, so one instance should not
 * parse two files at once.
 */
public class EvaluationJsonFileConvertor {

    private File rootFile;
    /**
     * Opened only inside doConvert, so every parse method depends on being called from there.
     */
    private JSONReader reader;
    /**
     * Filled in from the header while parsing and replaced at the start of each doConvert.
     */
    public EvaluationProjectInfo tenderProjectInfo;
    private final ImportEvaluationService importEvaluationService;
    private final TaskService taskService;

    public EvaluationJsonFileConvertor(File rootFile, ImportEvaluationService importEvaluationService, TaskService taskService) {
        this.rootFile = rootFile;
        this.importEvaluationService = importEvaluationService;
        this.taskService = taskService;
    }

    /**
     * Builds a new convertor for each call, so no reader or project state carries over between
     * files.
     */
    public static ProjectFileUtil.EvaluationFileBeanCache doConvert(File rootFile, ImportEvaluationService importEvaluationService, EvaluationFileConvertTask bean, TaskService taskService) throws Exception {
        return new EvaluationJsonFileConvertor(rootFile, importEvaluationService, taskService).doConvert(bean);
    }

    /**
     * 解析招标文件的json内容
     */
    public void parseTenderJsonFile(EvaluationProjectInfo tenderProjectInfo, ProjectFileUtil.EvaluationFileBeanCache cache, EvaluationFileConvertTask bean) {
        // The service checks read fields that parseHeaderInfo fills, so "header" must come before
        // "content" in the stream for those checks to see its values.
        String key = null;
        reader.startArray();
        while (reader.hasNext()) {
            reader.startObject();
            while (reader.hasNext()) {
                key = reader.readString();
                switch (key) {
                    case "header":
                        parseHeaderInfo(tenderProjectInfo);
                        break;
                    case "content":
                        // Checks run in this order: version, then prior upload, then
                        // searchAndPutTask. Content is parsed only when the version passes, the
                        // project has not been uploaded and searchAndPutTask returns false.
                        if(importEvaluationService.checkVersion(tenderProjectInfo)) {
                            if(!importEvaluationService.hasUpload(tenderProjectInfo)) {
                                // A true result skips the content without any status change here.
                                if(!importEvaluationService.searchAndPutTask(tenderProjectInfo,bean)) {
                                    parseProjectData(cache, tenderProjectInfo);
                                }else reader.readObject();
                            }else{
                                taskService.setTaskStatus(bean,4);//已上传过，跳过内容
                                reader.readObject();
                            }
                        }else{
                            taskService.setTaskStatus(bean,6);//版本校验未通过，跳过内容
                            reader.readObject();
                        }
                        break;
                    default:
                        // Unknown keys have their whole value consumed so the next readString
                        // lands on a key.
                        reader.readObject();
                        break;
                }
            }
            reader.endObject();
        }
        reader.endArray();
    }

    /**
     * Keys missing from the header leave their fields untouched. "type", "sumtype" and "areatype"
     * are read as integers and the rest as strings.
     */
    private void parseHeaderInfo(EvaluationProjectInfo tenderProjectInfo){
        reader.startObject();
        while (reader.hasNext()) {
            String key = reader.readString();
            switch (key) {
                case "version":
                    tenderProjectInfo.version = reader.readString();
                    break;
                case "tbqcversion":
                    tenderProjectInfo.softVersion = reader.readString();
                    break;
                case "projectguid":
                    tenderProjectInfo.projectguid = reader.readString();
                    break;
                case "guid":
                    tenderProjectInfo.guid = reader.readString();
                    break;
                case "type":
                    tenderProjectInfo.type = reader.readInteger();
                    break;
                case "projectname":
                    tenderProjectInfo.name = reader.readString();
                    break;
                case "user":
                    tenderProjectInfo.userInfo = reader.readString();
                    break;
                case "datetime":
                    tenderProjectInfo.datetime = reader.readString();
                    break;
                case "sumtype":
                    tenderProjectInfo.sumType = reader.readInteger();
                    break;
                case "areatype":
                    tenderProjectInfo.areaType = reader.readInteger();
                    break;
                case "usergid":
                    tenderProjectInfo.usergid = reader.readString();
                    break;
                default:
                    // Skipping unknown header values keeps the reader aligned for the next key.
                    reader.readObject();
                    break;
            }
        }
        reader.endObject();
    }

    /**
     * Content is an array of objects, and each object's keys are handled in stream order. A
     * section that appears twice is parsed twice, with the later one writing over or adding to the
     * cache.
     */
    private void parseProjectData(ProjectFileUtil.EvaluationFileBeanCache cache, EvaluationProjectInfo tenderProjectInfo){
        String key = null;
        reader.startArray();
        while (reader.hasNext()) {
            reader.startObject();
            while (reader.hasNext()) {
                key = reader.readString();
                switch (key) {
                    case "floatformat":
                        parseAccuracy(cache,tenderProjectInfo);
                        break;
                    case "townhouse":
                        parseTownHouse(cache,tenderProjectInfo);
                        break;
                    case "pagetree":
                        parsePageTree(cache, tenderProjectInfo);
                        break;
                    case "pageitem":
                        parsePageData(cache, tenderProjectInfo);
                        break;
                    case "tradecode":
                        parseTradeCode(cache);
                        break;
                    default:
                        reader.readObject();
                        break;
                }
            }
            reader.endObject();
        }
        reader.endArray();
    }

    /**
     * Each townhouse object may carry a bill unit list, a report area list or both; any other key
     * is skipped.
     */
    private void parseTownHouse(ProjectFileUtil.EvaluationFileBeanCache cache,EvaluationProjectInfo tenderProjectInfo){
        reader.startArray();
        while (reader.hasNext()) {
            reader.startObject();
            while (reader.hasNext()) {
                String key = reader.readString();
                switch (key) {
                    case "billamountunits":
                        parseBillAmountUnits(cache, tenderProjectInfo);
                        break;
                    case "reportamountunitsarea":
                        parseReportAmountUnitsArea(cache, tenderProjectInfo);
                        break;
                    default:
                        reader.readObject();
                        break;
                }
            }
            reader.endObject();
        }
        reader.endArray();
    }

    /**
     * Replaces cache.accuracy on every call, so only the last "floatformat" section counts. Each
     * of the four file keys is mapped to a scale key that indexes accuracy.scales and
     * accuracy.roundingModes.
     */
    private void parseAccuracy(ProjectFileUtil.EvaluationFileBeanCache cache,EvaluationProjectInfo tenderProjectInfo){
        cache.accuracy = EvaluationAccuracy.createOne();
        reader.startObject();
        while(reader.hasNext()) {
            String key = reader.readString();
            switch (key) {
                case "BillItem_MkUpRate"://费率
                    parseAccuracyByKey(cache.accuracy,"MARKUPRATE");
                    break;
                case "BillItem_Qty"://工程量
                    parseAccuracyByKey(cache.accuracy,"QTY");
                    break;
                case "BillItem_Amount"://合价
                    parseAccuracyByKey(cache.accuracy,"AMOUNT");
                    break;
                case "QtyExpand"://表达式
                    parseAccuracyByKey(cache.accuracy,"QTYEXPAND");
                    break;
                default:
                    reader.readObject();
                    break;
            }
        }
        reader.endObject();
    }

    /**
     * Fills scales and roundingModes under mapKey. If a key is absent, that map gets no entry for
     * mapKey.
     */
    private void parseAccuracyByKey(EvaluationAccuracy accuracy,String mapKey){
        reader.startObject();
        while(reader.hasNext()) {
            String key = reader.readString();
            switch (key) {
                case "DisplayDecimal":
                    if(Objects.equal(mapKey,"QTY") || Objects.equal(mapKey,"QTYEXPAND")){
                        // 工程量类精度固定记为 -99，文件中的值读出后丢弃
                        accuracy.scales.put(mapKey, -99);
                        // The value must still be read to move the reader past it; otherwise the
                        // next readString would meet a number instead of a key.
                        reader.readInteger();
                    }else accuracy.scales.put(mapKey, reader.readInteger());
                    break;
                case "FormulaMode":
                    // Stored as read, with no range check.
                    accuracy.roundingModes.put(mapKey, reader.readInteger());
                    break;
                default:
                    reader.readObject();
                    break;
            }
        }
        reader.endObject();
    }

    /**
     * 解析清单的工程量单位，按清单id归组
     */
    private void parseBillAmountUnits(ProjectFileUtil.EvaluationFileBeanCache cache, EvaluationProjectInfo tenderProjectInfo){
        String key = null;
        BillAmountUnits bean = null;
        // cache.billAmountUnits is not reset here, so entries from several townhouse objects
        // accumulate in one map.
        reader.startArray();
        while (reader.hasNext()) {
            bean = new BillAmountUnits();
            reader.startObject();
            while (reader.hasNext()) {
                key = reader.readString();
                switch (key) {
                    case "id":
                        bean.id = reader.readInteger();
                        break;
                    // The bean is stored as soon as billid is read. Fields that come later in the
                    // same object still land on it because the list holds the same instance.
                    // Example: {billid:7,id:1} and {billid:7,id:2} give 7 -> [bean id 1, bean id
                    // 2] in file order. An object with no billid is never stored.
                    case "billid": {
                        bean.billid = reader.readInteger();
                        List<BillAmountUnits> beanList = cache.billAmountUnits.get(bean.billid);
                        if (beanList == null) {
                            beanList = Lists.newArrayList();
                            cache.billAmountUnits.put(bean.billid, beanList);
                        }
                        beanList.add(bean);
                    }
                    break;
                    case "beexpandcolumnid":
                        bean.beexpandcolumnid = reader.readInteger();
                        break;
                    case "unitsexpr":
                        bean.unitsexpr = reader.readString();
                        break;
                    case "units":
                        bean.units = reader.readString();
                        break;
                    case "used":
                        // Any positive integer means true; zero or negative means false.
                        bean.used = reader.readInteger() > 0;
                        break;
                    default:
                        reader.readObject();
                        break;
                }
            }
            reader.endObject();
        }
        reader.endArray();
    }

    private void parseReportAmountUnitsArea(ProjectFileUtil.EvaluationFileBeanCache cache, EvaluationProjectInfo tenderProjectInfo){
        String key = null;
        ReportAmountUnitsArea bean = null;
        // A new map on each call, so only the last "reportamountunitsarea" list survives.
        cache.reportAmountUnitsAreas = Maps.newHashMap();
        reader.startArray();
        while (reader.hasNext()) {
            bean = new ReportAmountUnitsArea();
            reader.startObject();
            while (reader.hasNext()) {
                key = reader.readString();
                switch (key){
                    case "type":
                        bean.type = reader.readInteger();
                        break;
                    case "description":
                        bean.description = reader.readString();
                        break;
                    default:
                        reader.readObject();
                        break;
                }
            }
            reader.endObject();
            // Put after the whole object is read, so key order inside the object does not matter.
            // A repeated type keeps the later description, and an entry without "type" is keyed by
            // the field's unset value.
            cache.reportAmountUnitsAreas.put(bean.type, bean.description);
        }
        reader.endArray();
    }

    /**
     * Plain holder for an extension column. The two-argument constructor sets value to an empty
     * string and leaves privateRateType unset.
     */
    public static class Expandcolumn{
        public String description;
        public String expandcolumnid;
        public String value;
        public String privateRateType;

        public Expandcolumn(){}

        public Expandcolumn(String description, String expandcolumnid){
            this.description = description;
            this.expandcolumnid = expandcolumnid;
            this.value = "";
        }
    }

    private void parsePageTree(ProjectFileUtil.EvaluationFileBeanCache cache, EvaluationProjectInfo tenderProjectInfo){
        // cache.project is set before PageTreeParser runs, so the tree parser can see it.
        cache.project = tenderProjectInfo.newProject;
        // PageTreeParser reads the whole "pagetree" value from the shared reader itself.
        new PageTreeParser(cache, tenderProjectInfo).parse(reader);
    }

    private void parsePageData(ProjectFileUtil.EvaluationFileBeanCache cache, EvaluationProjectInfo tenderProjectInfo){
        // One parser instance handles every entry, and each parse call consumes one array element.
        PageTreeDataParser ptdParser = new PageTreeDataParser(cache);
        reader.startArray();
        while (reader.hasNext()) {
            ptdParser.parse(reader);
        }
        reader.endArray();

        // These steps run in this order, and only after the whole array has been read, so they
        // work on the complete page data.
        new BillItemDeal(cache).deal();
        new ExtendColumnsDeal(cache).deal();
        new ElementTreePageDeal(cache).deal();
    }

    private void parseTradeCode(ProjectFileUtil.EvaluationFileBeanCache cache){
        // Same pattern as page data: one parser, one parse call per array element.
        TradeCodeParser tradeCodeParser = new TradeCodeParser(cache);
        reader.startArray();
        while (reader.hasNext()) {
            tradeCodeParser.parse(reader);
        }
        reader.endArray();
    }

    public ProjectFileUtil.EvaluationFileBeanCache doConvert(EvaluationFileConvertTask bean) throws Exception {
        // A null file fails before any state is created.
        if (rootFile == null) {
            throw new FileNotFoundException();
        }
        tenderProjectInfo = new EvaluationProjectInfo();
        ProjectFileUtil.EvaluationFileBeanCache cache = ProjectFileUtil.instanceEvaluation();
        cache.tenderProjectInfo = tenderProjectInfo;
        // A missing file throws FileNotFoundException here, outside the try, so it is not wrapped.
        reader = new JSONReader(new InputStreamReader(new FileInputStream(rootFile), "UTF-8"));
        try {
            parseTenderJsonFile(tenderProjectInfo, cache, bean);
        } catch (Exception e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        } finally {
            reader.close();
        }
        // When the content was skipped, the returned cache holds only the header-derived project
        // info.
        return cache;
    }

}
