/*
 * Keeps one ordering configuration per project, serialized as JSON in OrderConfig.config under an
 * id equal to the project id. findOne parses the stored string back, and save inserts or updates
 * depending on whether findOne finds a row. The createOne overloads return the stored config, or
 * first insert a default with order model 0 and an empty user column list.
 */
package com.gardevik.etender.service.core.impl;

import com.alibaba.fastjson.JSON;
import com.gardevik.etender.dao.TenderEvaluationSortMapper;
import com.gardevik.etender.domain.OrderConfig;
import com.gardevik.etender.domain.OrderConfig.EvaluationSortConfig;

import java.util.ArrayList;
import java.util.Objects;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * TenderEvaluationSortConfigService.
 *
 */
@Service
public class TenderEvaluationSortConfigService {

  private final TenderEvaluationSortMapper tenderEvaluationSortMapper;

  public TenderEvaluationSortConfigService(TenderEvaluationSortMapper tenderEvaluationSortMapper) {
    this.tenderEvaluationSortMapper = tenderEvaluationSortMapper;
  }

  /**
   * 新增.
   * @param orderConfig 对象
   */
  @Transactional
  public void insert(OrderConfig orderConfig) {
    // id serves as the project id, the same key findOne and save use.
    tenderEvaluationSortMapper.insert(orderConfig.id, orderConfig.config);
  }

  /**
   * 更新.
   * @param orderConfig 对象
   */
  @Transactional
  public void update(OrderConfig orderConfig) {
    tenderEvaluationSortMapper.update(orderConfig.id, orderConfig.config);
  }

  /**
   * 保存.
   * @param evaluationSortConfig 对象
   */
  @Transactional
  public void save(EvaluationSortConfig evaluationSortConfig) {
    // Existence is checked by reading the row, which makes save an insert-or-update keyed on
    // projectId.
    if (Objects.isNull(findOne(evaluationSortConfig.projectId))) {
      OrderConfig orderConfig = new OrderConfig();
      orderConfig.id = evaluationSortConfig.projectId;
      orderConfig.config = JSON.toJSONString(evaluationSortConfig);
      tenderEvaluationSortMapper.insert(orderConfig.id, orderConfig.config);
    } else {
      String config = JSON.toJSONString(evaluationSortConfig);
      tenderEvaluationSortMapper.update(evaluationSortConfig.projectId, config);
    }
  }

  /**
   * 根据ID查找.
   * @param projectId 项目ID 
   * @return 对象
   */
  public EvaluationSortConfig findOne(int projectId) {
    OrderConfig orderConfig = tenderEvaluationSortMapper.findOne(projectId);
    if (Objects.isNull(orderConfig)) {
      return null;
    }
    return orderConfig.configStrToObject();
  }

  /**
   * 生成一份.
   * @param projectId 项目ID
   * @return 对象
   */
  public EvaluationSortConfig createOne(int projectId) {
    // An existing config is returned unchanged with no write; only a missing one is inserted, and
    // that default object is returned.
    EvaluationSortConfig evaluationSortConfig = findOne(projectId);
    if (Objects.isNull(evaluationSortConfig)) {
      evaluationSortConfig = new EvaluationSortConfig();
      evaluationSortConfig.orderModel = 0;
      evaluationSortConfig.projectId = projectId;
      evaluationSortConfig.userColumns = new ArrayList<>();
      OrderConfig orderConfig = new OrderConfig();
      orderConfig.id = projectId;
      orderConfig.config = JSON.toJSONString(evaluationSortConfig);
      insert(orderConfig);
    }
    return evaluationSortConfig;
  }

  /**
   * 生成一份.
   * @param projectId 项目ID
   * @param orderModel 排序模式
   * @return 对象
   */
  public EvaluationSortConfig createOne(int projectId, int orderModel) {
    // After the first overload a row exists, so save takes its update branch; e.g. createOne(5, 2)
    // on a new project inserts model 0, then updates it to 2.
    EvaluationSortConfig evaluationSortConfig = createOne(projectId);
    evaluationSortConfig.orderModel = orderModel;
    save(evaluationSortConfig);
    return evaluationSortConfig;
  }

}
