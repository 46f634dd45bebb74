/*
 * Streams a UTF-8 evaluation update file with fastjson's JSONReader into a fresh
 * EvaluationFileBeanCache. It reads a smaller header and only the page tree, page data and trade
 * code sections. A single compareVersion result decides the content: 1 parses it, 0 sets status 6
 * and skips it, and 2 sets status 4 and skips it. As in the tender convertor, every parser shares
 * one reader and must consume exactly its own value.
 */
package com.gardevik.etender.evaluation.convertor;

import com.alibaba.fastjson.JSONReader;
import com.gardevik.etender.common.task.TaskService;
import com.gardevik.etender.common.util.ProjectFileUtil;
import com.gardevik.etender.evaluation.dto.EvaluationProjectInfo;
import com.gardevik.etender.evaluation.i.ImportEvaluationService;
import com.gardevik.etender.evaluation.task.EvaluationUpdateFileConvertTask;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStreamReader;

/**
 * Unlike the tender convertor, it does not store the import service; doConvert passes it in for
 * each conversion.
 */
public class EvaluationJsonUpdateFileConvertor {
    private File rootFile;
    /**
     * Opened only in doConvert and shared by all parse methods.
     */
    private JSONReader reader;
    public EvaluationProjectInfo tenderProjectInfo;
    private final TaskService taskService;

    public EvaluationJsonUpdateFileConvertor(File rootFile, TaskService taskService) {
        this.rootFile = rootFile;
        this.taskService = taskService;
    }

    /**
     * A new instance per call, so no reader or project state leaks between files.
     */
    public static ProjectFileUtil.EvaluationFileBeanCache doConvert(File rootFile, ImportEvaluationService importEvaluationService, EvaluationUpdateFileConvertTask bean, TaskService taskService) throws Exception {
        return new EvaluationJsonUpdateFileConvertor(rootFile, taskService).doConvert(importEvaluationService, bean);
    }

    /**
     * 解析评标更新文件的json内容
     */
    private void parseTenderJsonFile(EvaluationProjectInfo tenderProjectInfo, ProjectFileUtil.EvaluationFileBeanCache cache, ImportEvaluationService importEvaluationService, EvaluationUpdateFileConvertTask bean) {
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
                        // Receives both the header-filled project info and the task.
                        int compareVersion = importEvaluationService.compareVersion(tenderProjectInfo,bean);
                        if(compareVersion == 1) parseProjectData(cache, tenderProjectInfo);
                        else if(compareVersion == 0){//版本不匹配，跳过内容
                            taskService.setTaskStatus(bean,6);
                            reader.readObject();
                        } else if(compareVersion == 2){//跳过内容
                            taskService.setTaskStatus(bean,4);
                            reader.readObject();
                        }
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
     * Reads only the identification keys. "datetime", "sumtype", "areatype" and "usergid" fall to
     * the default case and are skipped.
     */
    private void parseHeaderInfo(EvaluationProjectInfo tenderProjectInfo) {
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
                default:
                    reader.readObject();
                    break;
            }
        }
        reader.endObject();
    }

    /**
     * "floatformat" and "townhouse" have no case here, so precision and amount-unit sections are
     * consumed unread.
     */
    private void parseProjectData(ProjectFileUtil.EvaluationFileBeanCache cache, EvaluationProjectInfo tenderProjectInfo) {
        String key = null;
        reader.startArray();
        while (reader.hasNext()) {
            reader.startObject();
            while (reader.hasNext()) {
                key = reader.readString();
                switch (key) {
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
     * Unlike the tender convertor, cache.project is not set before the tree is parsed.
     */
    private void parsePageTree(ProjectFileUtil.EvaluationFileBeanCache cache, EvaluationProjectInfo tenderProjectInfo) {
        new PageTreeParser(cache, tenderProjectInfo).parse(reader);
    }

    private void parsePageData(ProjectFileUtil.EvaluationFileBeanCache cache, EvaluationProjectInfo tenderProjectInfo){
        // One parser for all page entries, and the post-processing steps run in the same order as
        // in the tender convertor once the array has been consumed.
        PageTreeDataParser ptdParser = new PageTreeDataParser(cache);
        reader.startArray();
        while (reader.hasNext()) {
            ptdParser.parse(reader);
        }
        reader.endArray();

        new BillItemDeal(cache).deal();
        new ExtendColumnsDeal(cache).deal();
        new ElementTreePageDeal(cache).deal();
    }

    private void parseTradeCode(ProjectFileUtil.EvaluationFileBeanCache cache){
        // One parser consumes each trade code element in turn.
        TradeCodeParser tradeCodeParser = new TradeCodeParser(cache);
        reader.startArray();
        while (reader.hasNext()) {
            tradeCodeParser.parse(reader);
        }
        reader.endArray();
    }

    /**
     * Holder without privateRateType and without the two-argument constructor of the tender
     * version.
     */
    public static class Expandcolumn{
        public String description;
        public String expandcolumnid;
        public String value;
    }

    public ProjectFileUtil.EvaluationFileBeanCache doConvert(ImportEvaluationService importEvaluationService, EvaluationUpdateFileConvertTask bean) throws Exception {
        // A null file fails before any state is created. A missing file throws from the stream
        // constructor outside the try.
        if (rootFile == null) {
            throw new FileNotFoundException();
        }
        tenderProjectInfo = new EvaluationProjectInfo();
        ProjectFileUtil.EvaluationFileBeanCache cache = ProjectFileUtil.instanceEvaluation();
        cache.tenderProjectInfo = tenderProjectInfo;
        reader = new JSONReader(new InputStreamReader(new FileInputStream(rootFile), "UTF-8"));
        try {
            parseTenderJsonFile(tenderProjectInfo, cache, importEvaluationService, bean);
        } catch (Exception e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        } finally {
            reader.close();
        }
        return cache;
    }
}
