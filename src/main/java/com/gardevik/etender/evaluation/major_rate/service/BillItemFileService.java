/*
 * Per-project storage for bill items: check for existing data, save items together with their page
 * tree data, and read them back as DTOs.
 */
package com.gardevik.etender.evaluation.major_rate.service;

import com.gardevik.etender.domain.TenderProjectPageIndex;
import com.gardevik.etender.evaluation.domain.Billitem;
import com.gardevik.etender.evaluation.major_rate.dto.MajorRateBillItemDto;

import java.util.List;
import java.util.Map;

public interface BillItemFileService {

    boolean exists(int projectId);

    /**
     * pageTreeDataMap is keyed by Billitem objects, so lookups depend on Billitem's equals and
     * hashCode.
     */
    boolean save(int projectId,
                 List<Billitem> billItems,
                 Map<Billitem, List<TenderProjectPageIndex.PageTreeData>> pageTreeDataMap);

    List<MajorRateBillItemDto> findAll(int projectId);

}
