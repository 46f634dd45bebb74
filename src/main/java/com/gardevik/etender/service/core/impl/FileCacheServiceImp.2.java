package com.gardevik.etender.service.core.impl;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.gardevik.etender.common.storage.StorageService;
import com.gardevik.etender.common.util.JsonFileWriter;
import com.gardevik.etender.common.util.ObjectId;
import com.gardevik.etender.domain.Project_Query;
import com.gardevik.etender.domain.Quoted_Adopt4tbq;
import com.gardevik.etender.domain.Quoted_Billitem4tbq;
import com.gardevik.etender.domain.Quoted_Detail4tbq;
import com.gardevik.etender.domain.SubProjectTreeIndex;
import com.gardevik.etender.domain.Subproject;
import com.gardevik.etender.domain.TenderProjectPageIndex;
import com.gardevik.etender.domain.User;
import com.gardevik.etender.security.SecurityService;
import com.gardevik.etender.service.BillItemFilterService;
import com.gardevik.etender.service.core.dto.FileCache;
import com.gardevik.etender.service.core.i.FileCacheService;
import com.gardevik.etender.service.core.util.DataUtil;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Table;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import org.springframework.stereotype.Service;

@Service
public class FileCacheServiceImp implements FileCacheService {

    private final StorageService storageService;
    private final SecurityService securityService;
    private final FileCacheServiceTool fileCacheServiceTool;
    private final BillItemFilterService billItemFilterService;
  
    public void pdfNoQuotedForSumPage(TenderProjectPageIndex.PageData pageData, Map<Integer, String> noQuotedCollRowV) {
    	Set<String> noQuotedMark = new HashSet<String>();
    	String noQuotedM = "";
    	TenderProjectPageIndex.PageTreeData lastPageTreeData = pageData.pageDatas.get(pageData.pageDatas.size()-1);
    	for (int i = 0;i <pageData.pageDatas.size();i++) {
    		TenderProjectPageIndex.PageTreeData pageTreeData = pageData.pageDatas.get(i);
    		int r = pageTreeData.reportitemtype;
    		if (pageTreeData.id == pageTreeData.collectionId) {
    			lastPageTreeData = pageTreeData;
    			break;
    		}
			if (r == 12) {
				Map<String, Object> rowDatas = pageTreeData.rowData;
				if (null == pageTreeData || null == rowDatas) {
					continue;
				}
				if (noQuotedCollRowV.containsKey(pageTreeData.id)) {
					if (DataUtil.isNumeric(pageTreeData.rowData.get("adjustnetamount"))) {
						noQuotedMark = null;
					} else {
						pageTreeData.rowData.put("adjustnetamount", noQuotedCollRowV.get(pageTreeData.id));
						
						noQuotedM = noQuotedCollRowV.get(pageTreeData.id);
						if(null != noQuotedMark) {
							noQuotedMark.add(noQuotedM);
						}
					}
				} else {
					noQuotedMark = null;
				}
    		}
    	}
    	operateLastRowForNoExtend(noQuotedM,lastPageTreeData,noQuotedCollRowV,noQuotedMark);
    }
    
    public void pdfNoQuotedForNotSumExtend(TenderProjectPageIndex.PageData pageData, Map<Integer, String> noQuotedCollRowV) {
		Map<String,Set<String>> noQuotedMap = new HashMap<String, Set<String>>();
		Map<String,Object> noQuotedV = new HashMap<String, Object>();
		//从清单内容最后一行获取key,不为子目页
		TenderProjectPageIndex.PageTreeData lastPageTreeData = pageData.pageDatas.get(pageData.pageDatas.size()-1);

		JSONArray lastRowAmountKey = (JSONArray)lastPageTreeData.rowData.get("amount_extend_key");
		getNoQuotedValueAndCount(lastRowAmountKey,noQuotedV,noQuotedMap);
    	for (int j = 0;j < pageData.pageDatas.size()-1;j++) {
    		TenderProjectPageIndex.PageTreeData pageTreeData = pageData.pageDatas.get(j);//清单数据
    		Map<String, Object> rowDatas = pageTreeData.rowData;
    		if (null == pageTreeData || null == rowDatas) {
				continue;
			}
    		int flag=pageTreeData.rowData.get("flag")==null?-1:(int)pageTreeData.rowData.get("flag");
    		int reportitemtype = pageTreeData.reportitemtype;
    		if (billItemFilterService.isOthers(flag)&&billItemFilterService.isBillItem(reportitemtype)) {
    			noQuotedMap = new HashMap<>();			
    			break;
    		}
			String billItemUnit=(String)rowDatas.get("unit");
    		if(billItemUnit!=null){
		    		 billItemUnit=billItemUnit.toUpperCase();
		      }
    		JSONArray amountJSONArray = (JSONArray)rowDatas.get("amount_extend_key");
    		if (null != amountJSONArray) {
    			for (int i = 0;i <amountJSONArray.size();i++) {
					String amountKey = (String)amountJSONArray.get(i);
					if(billItemFilterService.isBillItem(reportitemtype)) {
						if (DataUtil.isNumeric(pageTreeData.rowData.get(amountKey))) {
							noQuotedMap.remove(amountKey);//金额有值的清单从统计次数的Map中排除
						} else if (null == rowDatas.get(amountKey) || "".equals(rowDatas.get(amountKey).toString())) {
							noQuotedMap.remove(amountKey);
						} else {
        					noQuotedV.put(amountKey, rowDatas.get(amountKey).toString());
        					if(null != noQuotedMap.get(amountKey)) { //不空才需要加
        						noQuotedMap.get(amountKey).add(rowDatas.get(amountKey).toString());
        					}
        				}
					}
    			}
    		}
    	}
    	operateLastRowForExtend(false,lastPageTreeData,noQuotedCollRowV,lastRowAmountKey,noQuotedV,noQuotedMap);
	}

    public void pdfNoQuotedForSumExtend(TenderProjectPageIndex.PageData pageData, Map<Integer, String> noQuotedCollRowV) {
		Map<String,Set<String>> noQuotedMap = new HashMap<String, Set<String>>();
		Map<String,Object> noQuotedV = new HashMap<String, Object>();
		TenderProjectPageIndex.PageTreeData lastPageTreeData = pageData.pageDatas.get(pageData.pageDatas.size()-1);
		JSONArray lastRowAmountKey = (JSONArray)lastPageTreeData.rowData.get("amount_extend_key");
		if (lastRowAmountKey == null) {
			// 最后一行没有key时,取倒数第四行的key
			lastRowAmountKey = (JSONArray)pageData.pageDatas.get(pageData.pageDatas.size()-4).rowData.get("amount_extend_key");
		}
		getNoQuotedValueAndCount(lastRowAmountKey,noQuotedV,noQuotedMap);
    	for (int i = 0;i < pageData.pageDatas.size()-1;i++) {
    		TenderProjectPageIndex.PageTreeData pageTreeData = pageData.pageDatas.get(i);
    		int r = pageTreeData.reportitemtype;
    		if (pageTreeData.id == pageTreeData.collectionId) {
    			lastRowAmountKey = (JSONArray)pageTreeData.rowData.get("amount_extend_key");
    			lastPageTreeData = pageTreeData;
    			break;
    		}
			if (r == 12) {
				Map<String, Object> rowDatas = pageTreeData.rowData;
				if (null == pageTreeData || null == rowDatas) {
					continue;
				}
				if (noQuotedCollRowV.containsKey(pageTreeData.id)) {
					JSONArray rowAmountKey = (JSONArray)pageTreeData.rowData.get("amount_extend_key");
					for (int j = 0;j <rowAmountKey.size();j++) {
						String amountKey = (String)rowAmountKey.get(j);
						if (DataUtil.isNumeric(pageTreeData.rowData.get(amountKey))) {
							noQuotedMap.remove(amountKey);
						} else {
							JSONObject jsonObj = JSONObject.parseObject(noQuotedCollRowV.get(pageTreeData.id));
							if (null != jsonObj.get(amountKey) && !"".equals(jsonObj.get(amountKey))) {
								pageTreeData.rowData.put(amountKey, jsonObj.get(amountKey));
								noQuotedV.put(amountKey, rowDatas.get(amountKey).toString());
								if(null != noQuotedMap.get(amountKey)) {
									noQuotedMap.get(amountKey).add(rowDatas.get(amountKey).toString());
									if (null == rowDatas.get(amountKey) || "".equals(rowDatas.get(amountKey).toString())) {
										noQuotedMap.remove(amountKey);
									}
								}
							} else {
								noQuotedMap.remove(amountKey);
							}
						}
					}
				} else {
					noQuotedMap = new HashMap<>();
				}
    		}
    	}
    	operateLastRowForExtend(true,lastPageTreeData,noQuotedCollRowV,lastRowAmountKey,noQuotedV,noQuotedMap);
	}

    public void getNoQuotedValueAndCount(JSONArray lastRowAmountKey,Map<String,Object> noQuotedV,Map<String,Set<String>> noQuotedMap) {
    	if(null == lastRowAmountKey) {
    		return;
    	}
    	for (int i = 0;i <lastRowAmountKey.size();i++) {
			String amountKey = (String)lastRowAmountKey.get(i);
			noQuotedMap.put(amountKey, new HashSet<String>());
			noQuotedV.put(amountKey,"-");//初始化以空来表示
		}
    }
	
    public void operateLastRowForExtend(boolean isSum,TenderProjectPageIndex.PageTreeData lastPageTreeData, Map<Integer, String> noQuotedCollRowV,JSONArray lastRowAmountKey,Map<String,Object> noQuotedV, Map<String,Set<String>> noQuotedMap) {
    	JSONObject jsonObj=new JSONObject(noQuotedV);
    	if(null == lastRowAmountKey) {
    		return;
    	}
		for (int i = 0;i <lastRowAmountKey.size();i++) {
			String amountKey = (String)lastRowAmountKey.get(i);
			if (isSum &&DataUtil.isNumeric(lastPageTreeData.rowData.get(amountKey))) {
				continue;
			}
			if(null != noQuotedMap.get(amountKey)) {
			int noQuotedCount = noQuotedMap.get(amountKey).size();
			if(noQuotedCount == 1) {
				lastPageTreeData.rowData.put(amountKey, noQuotedV.get(amountKey));
				noQuotedCollRowV.put(lastPageTreeData.linkSumId, jsonObj.toString());
			} else if(noQuotedCount>1) {
				lastPageTreeData.rowData.put(amountKey, "-");
				jsonObj.put(amountKey,"-");
				noQuotedCollRowV.put(lastPageTreeData.linkSumId, jsonObj.toString());
			}
		}
		}
    }
    private FileCache loadSubProjectFileCache(Project_Query project) throws IOException {
        List<SubProjectTreeIndex.ElementTree> ets = Lists.newArrayList();
        List<FileCache.TableData> das = Lists.newArrayList();
        List<File> sourceList=Lists.newArrayList();
        FileCache fileCache = FileCache.createInstance();
            List<Subproject> subProjects = fileCacheServiceTool.loadQuoteSubProjectsByEmailAndProjectId(project.getQueryprojectid());
            if (subProjects != null) {
                subProjects.forEach(subProject -> {
                    SubProjectTreeIndex subProjectTreeIndex = fileCacheServiceTool.findOne(subProject.getSubprojectid());
                    if (subProjectTreeIndex != null) {
                        SubProjectTreeIndex.ElementTree elementTree = (SubProjectTreeIndex.ElementTree) subProjectTreeIndex.elementTreeStrToObject().get();
                        List<SubProjectTreeIndex.DataLevelTree> dataLevelTree = (List<SubProjectTreeIndex.DataLevelTree>) subProjectTreeIndex.dataLevelTreeStrToObject().get();
                        FileCache.TableData tableData = new FileCache.TableData();
                        tableData.datas = dataLevelTree;
                        loadSubProjectDataTable(project, elementTree, subProject, dataLevelTree, tableData);
                        ets.add(elementTree);
                        das.add(tableData);
                    }
                });
                //将缓存数据存储起来
                //目录树
                File elementTreeFile = storageService.createFilePath(ObjectId.id() + ".json", "file-cache-dir");
                if (elementTreeFile != null) {
                    JsonFileWriter jsonFileWriter = new JsonFileWriter(elementTreeFile);
                    jsonFileWriter.writeArrayOnce(ets);
                    fileCache.elementTreePath = elementTreeFile.getAbsolutePath();
                    sourceList.add(elementTreeFile);
                }
                //数据
                File dataLevelTreeFile = storageService.createFilePath(ObjectId.id() + ".json", "file-cache-dir");
                if (dataLevelTreeFile != null) {
                    JsonFileWriter jsonFileWriter = new JsonFileWriter(dataLevelTreeFile);
                    jsonFileWriter.writeArrayOnce(das);
                    fileCache.tableDataPath = dataLevelTreeFile.getAbsolutePath();
                    sourceList.add(dataLevelTreeFile);
                }
                //属性
                File subProjectFile = storageService.createFilePath(ObjectId.id() + ".json", "file-cache-dir");
                if (subProjectFile != null) {
                    JsonFileWriter jsonFileWriter = new JsonFileWriter(subProjectFile);
                    jsonFileWriter.writeArrayOnce(subProjects);
                    sourceList.add(subProjectFile);
                }
                //压缩
                File zipFile =storageService.createFilePath(ObjectId.id() + ".zip", "file-cache-dir");
                if (zipFile != null) {
                    storageService.zipFile(sourceList, zipFile);
                    fileCache.zipPath = zipFile.getAbsolutePath();
                }
                //更新供应商文件最新发送时间
               fileCacheServiceTool.updateSupplierReceivedTime(project.getQueryprojectid());  
            }
        return fileCache;
    }
    /**
     * 加载项目对应子项目的源文件缓存
     * 
     * @param projectID
     *            项目id
     * @return
     * @throws IOException
     */
    public FileCache loadSubProjectFileCache(int projectID, boolean isExcel) throws IOException {
        FileCache fileCache = null;
        Project_Query project = fileCacheServiceTool.loadQProjectsByProjectId(projectID);
        if (project != null) {
            switch (project.getType()) {
                case "1":
                    fileCache = loadTenderSubProjectFileCache(project);
                    break;
                case "3":
                    fileCache = loadEvaluationSubProjectFileCache(project, isExcel);
                    break;
                default:
                    fileCache = loadSubProjectFileCache(project);
                    break;
            }
        }
        return fileCache;
    }
    
    /**
     * 加载项目缓存
     * 
     * @param projectID
     *            项目id
     * @return
     * @throws IOException
     */
    public FileCache loadProjectFileCache(int projectID) throws IOException {
        FileCache fileCache = null;
        Project_Query project = fileCacheServiceTool.loadQProjectsByProjectId(projectID);
        if (project != null) {
            switch (project.getType()) {
                case "3":
                    fileCache = loadEvaluationSubProjectFileCache(project, false);
                    break;
                default:
                    fileCache = loadProjectFileCache(project);
                    break;
            }
        }
        return fileCache;
    }

    /**
     * 加载招标项目对应子项目的源文件缓存
     * 
     * @param projectID
     *            项目id
     * @return
     * @throws IOException
     */
    public FileCache loadTenderSubProjectFileCache(int projectID) throws IOException {
        FileCache fileCache = null;
        Project_Query project = fileCacheServiceTool.loadQProjectsByProjectId(projectID);
        if (project != null) {
            switch (project.getType()) {
                case "1":
                    fileCache = loadTenderSubProjectFileCache(project);
                    break;
                default:
                    fileCache = loadSubProjectFileCache(project);
                    break;
            }
        }
        return fileCache;
    }

    /**
     * 集中评定缓存
     * 
     * @param project
     *            项目
     * @return
     * @throws IOException
     */
    public FileCache loadProjectFileCache(Project_Query project) throws IOException {
        int projectID = project.getQueryprojectid();
        fileCacheServiceTool.updateMainConReviewTime(projectID);
        User user = securityService.getCurrentUser();
        List<SubProjectTreeIndex.ElementTree> ets = Lists.newArrayList();
        List<FileCache.TableData> das = Lists.newArrayList();
        HashMap<String,Object> selectCondition=Maps.newHashMap();
        selectCondition.put("email", user.getEmail());
        selectCondition.put("queryProjectID", projectID);
        //查询此项目下的可读子项目
        List<Subproject> subProjects =fileCacheServiceTool.getSubProjectForEvaluation(projectID);
        List<File> sourceList=Lists.newArrayList();
        FileCache fileCache = new FileCache();
        subProjects.stream().forEach(subProject -> {
            SubProjectTreeIndex subProjectTreeIndex = fileCacheServiceTool.findOne(subProject.getSubprojectid()); // 根据子工程id获取子项目数据主题信息
            if (subProjectTreeIndex != null) {
                SubProjectTreeIndex.ElementTree elementTree = (SubProjectTreeIndex.ElementTree) subProjectTreeIndex.elementTreeStrToObject().get(); // 获取子项目的目录数据
                List<SubProjectTreeIndex.DataLevelTree> dataLevelTree = (List<SubProjectTreeIndex.DataLevelTree>) subProjectTreeIndex.dataLevelTreeStrToObject().get(); // 获取子项目的清单list结构对象
                FileCache.TableData tableData = new FileCache.TableData();
                tableData.datas = dataLevelTree;
                loadProjectDataTable(project, elementTree, subProject, dataLevelTree, tableData);                
                ets.add(elementTree);
                das.add(tableData);  
            }
        });
        File elementTreeFile = fileCacheServiceTool.createFilePath(ets);
        if (elementTreeFile != null) {
            fileCache.elementTreePath = elementTreeFile.getAbsolutePath();
            sourceList.add(elementTreeFile);
        }
        File dataLevelTreeFile = fileCacheServiceTool.createFilePath(das);
        if (dataLevelTreeFile != null) {
            fileCache.tableDataPath = dataLevelTreeFile.getAbsolutePath();
            sourceList.add(dataLevelTreeFile);
        }
        File subProjectFile = fileCacheServiceTool.createFilePath(subProjects);
        if (subProjectFile != null) {
            sourceList.add(subProjectFile);
        }
        File zipFile =storageService.createFilePath(ObjectId.id(), "file-cache-dir");
        if (zipFile != null) {
            storageService.zipFile(sourceList, zipFile);
            fileCache.zipPath = zipFile.getAbsolutePath();
        }
        return fileCache;
    }
    private void dealDataLeveltTrees(Map<Integer, List<SubProjectTreeIndex.DataLevelTree>> dataLevelTrees, Table<Integer, Integer, SubProjectTreeIndex.DataLevelTree> billItemDataLevelTreeTable, SubProjectTreeIndex.DataLevelTree dataLevelTree, Map<Integer, SubProjectTreeIndex.DataLevelTree> dataLevelIdMap, Map<Integer, Quoted_Billitem4tbq> billitemMap, List<User> users, Table<Integer, String, Quoted_Detail4tbq> detailTreeTable, Map<Integer, Quoted_Adopt4tbq> adoptMap, Map<Integer, String> elementNames, Table<Integer, String, List<Quoted_Billitem4tbq>> billItemOthersTable, List<SubProjectTreeIndex.DataLevelTree> resultDataLevelTreeList) {
        User mainUser = securityService.getCurrentUser();
        resultDataLevelTreeList.add(dataLevelTree);
        if (dataLevelTree.t == 0)
            elementNames.put(dataLevelTree.rId, dataLevelTree.name);
        if (dataLevelTree.t == 1) {
            Quoted_Billitem4tbq billitem = billitemMap.get(dataLevelTree.rId);
            if (billitem != null) {
                dataLevelTree.rowData = fileCacheServiceTool.changeBillitemToMapForEvaluation(billitem, users, detailTreeTable, adoptMap.get(dataLevelTree.rId), elementNames);
                if (billItemOthersTable.containsRow(billitem.getBillitemid())) {
                    AtomicInteger index = new AtomicInteger(Integer.valueOf(dataLevelTree.id));
                    Map<String, List<Quoted_Billitem4tbq>> rows = billItemOthersTable.row(billitem.getBillitemid());
                    if (rows.containsKey(mainUser.getUserid())) {
                        List<Quoted_Billitem4tbq> mainUserOthers = rows.get(mainUser.getUserid());
                        if (mainUserOthers != null) {
                            mainUserOthers.forEach(mainUserOther -> {
                                dealOthers(index, detailTreeTable, mainUserOther, resultDataLevelTreeList, dataLevelTrees, dataLevelIdMap, users, adoptMap.get(mainUserOther.getBillitemid()), dataLevelTree, elementNames, billItemDataLevelTreeTable);
                            });
                        }
                    }
                    users.forEach(user -> {
                        if (rows.containsKey(user.getUserid())) {
                            List<Quoted_Billitem4tbq> subConUserOthers = rows.get(user.getUserid());
                            if (subConUserOthers != null) {
                                subConUserOthers.forEach(subConUserOther -> {
                                    dealOthers(index, detailTreeTable, subConUserOther, resultDataLevelTreeList, dataLevelTrees, dataLevelIdMap, users, adoptMap.get(subConUserOther.getBillitemid()), dataLevelTree, elementNames, billItemDataLevelTreeTable);
                                });
                            }
                        }
                    });
                }
            }
        } else {
            dataLevelTree.rowData = fileCacheServiceTool.newBillitemToMap(users, dataLevelTree);
        }
        billItemDataLevelTreeTable.put(dataLevelTree.rId, dataLevelTree.t, dataLevelTree);
        List<SubProjectTreeIndex.DataLevelTree> lValue = dataLevelTrees.get(dataLevelTree.l);
        if (lValue == null) {
            lValue = Lists.newArrayList();
            dataLevelTrees.put(dataLevelTree.l, lValue);
        }
        lValue.add(dataLevelTree);
        dataLevelIdMap.put(Integer.valueOf(dataLevelTree.id), dataLevelTree);
    }
}
