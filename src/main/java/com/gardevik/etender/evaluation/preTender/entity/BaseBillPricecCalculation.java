/*
 * Carries the working state of one price evaluation run: configuration, page and column indexes,
 * the contractors, flattened bill items, and the trees and tables built from them. Its collection
 * fields start as empty containers so callers can fill them directly, while the configuration,
 * index and contractor fields start as null. AiService reads elementTreeMap and allPageTreeDataMap
 * from it.
 */
package com.gardevik.etender.evaluation.preTender.entity;

import com.alibaba.fastjson.annotation.JSONField;
import com.gardevik.etender.domain.TenderProjectPageIndex;
import com.gardevik.etender.evaluation.domain.BillItemLog;
import com.gardevik.etender.evaluation.domain.BillMark;
import com.gardevik.etender.evaluation.domain.Billitem;
import com.gardevik.etender.evaluation.domain.OrderConfig;
import com.gardevik.etender.evaluation.domain.ShowCol;
import com.gardevik.etender.evaluation.domain.UserDetailRowData;
import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.google.common.collect.Table;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class BaseBillPricecCalculation {
  /**
   * excel导出过来的内容，格式是否需要修改
   */
  public boolean isExcel;
  /**
   * The four fields marked serialize = false are skipped when fastjson writes this object out, so
   * they do not appear in its JSON.
   */
  @JSONField(serialize = false)
  public OrderConfig evaluationSortConfig;
  @JSONField(serialize = false)
  public BillMark evaluationConfig;
  @JSONField(serialize = false)
  public Map<String, Set<String>> rateItemMap;
  @JSONField(serialize = false)
  public ShowCol evaluationShowColInfo;
  /**
   * 目录表
   */
  public TenderProjectPageIndex.PageDataMap pageDataMap;
  /**
   * 表头信息
   */
  public TenderProjectPageIndex.ColTypeMap colTypeMap;
  /**
   * 公司信息
   */
  public Map<String, Contractor> userColumnsMap;

  /**
   * 公司信息 userId-->人
   */
  public Map<String, Contractor> userIdMap;
  /**
   * 所有的物料。平铺数据
   */
  public Map<Integer, Billitem> billitemMap = Maps.newHashMap();
  /**
   * 当前公司
   */
  public Contractor userColumns;
  /**
   * 引库的数据
   */
  public Set<Integer> billItemChangeIds = Sets.newHashSet();

  public Set<String> pageIdFlags = Sets.newHashSet();
  /**
   * 填充所有子树
   */
  public Map<Integer, TenderProjectPageIndex.PageTreeData> allPageTreeDataMap = Maps.newHashMap();
  /**
   * 报表层级  >公司 >Column
   */
  public Table<Integer, String, UserDetailRowData> detailTreeTable = HashBasedTable.create();
  /**
   * 保存所有
   */
  public Map<Integer, TenderProjectPageIndex.ElementTree> elementTreeMap = Maps.newHashMap();
  /**
   * 页面排序，以及列对应树节点最新数据
   */
  public Table<Integer, Integer, TenderProjectPageIndex.PageTreeData> pageTreeDataMap = HashBasedTable.create();
  /**
   * 最终结果集
   */
  public List<TenderProjectPageIndex.ElementTree> finalSumarryList = Lists.newArrayList();
  /**
   * 司标的表
   */
  public List<BaseBillPrice> baseBillPrices = new ArrayList<BaseBillPrice>();
  /**
   * 司标类型的报表数据直接打包
   */
  public List<BillItemLog> others;
  /**
   * 是否直接引用的父子树
   */
  public Map<Integer, Set<Integer>> elementTreeMapTbale = Maps.newHashMap();
  /**
   * 其它类型，以子树为维度分组
   */
  public Map<Integer, List<TenderProjectPageIndex.PageTreeData>> headingOthers = Maps.newHashMap();

  /**
   * Makes the given contractor the only current one: both lookup maps are replaced by new
   * single-entry maps, keyed by index and by userId. With Contractor.getPte() the maps become
   * {"pte": pte} and {"": pte}.
   */
  public void setContractor(Contractor userColumns) {
    this.userColumns = userColumns;
    this.userColumnsMap = Maps.newHashMap();
    this.userColumnsMap.put(userColumns.index, userColumns);
    this.userIdMap = Maps.newHashMap();
    this.userIdMap.put(userColumns.userId, userColumns);
  }
}
