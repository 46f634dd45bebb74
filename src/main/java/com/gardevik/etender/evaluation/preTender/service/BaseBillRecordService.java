/*
 * Passes BaseBillRecord reads and saves straight to BaseBillRecordDao and drops the records it
 * returns; a single saved record can still receive an id, because the DAO sets it on the object
 * passed in.
 */
package com.gardevik.etender.evaluation.preTender.service;

import com.gardevik.etender.evaluation.domain.BaseBillRecord;
import com.gardevik.etender.evaluation.preTender.dao.BaseBillRecordDao;

import java.util.List;

import org.springframework.stereotype.Service;

@Service
public class BaseBillRecordService {

  private final BaseBillRecordDao baseBillPriceDao;

  public BaseBillRecordService(BaseBillRecordDao baseBillPriceDao) {
    this.baseBillPriceDao = baseBillPriceDao;
  }

  public List<BaseBillRecord> findAll() {
    return baseBillPriceDao.findAll();
  }

  public void save(List<BaseBillRecord> inserts) {
    baseBillPriceDao.save(inserts);
  }

  public void save(BaseBillRecord inserts) {
    baseBillPriceDao.save(inserts);
  }

}
