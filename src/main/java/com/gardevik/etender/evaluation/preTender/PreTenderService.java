package com.gardevik.etender.evaluation.preTender;

import com.gardevik.etender.common.util.ProjectFileUtil;

/**
 * Calculates pte prices and sets the starting point for new row ids.
 */
public interface PreTenderService {

    /**
     * 计算并保存标底(pte)价格
     *
     * @param cache 导入的工程文件
     */
    void calculateAndSave(ProjectFileUtil.EvaluationFileBeanCache cache);

    /**
     * 保存工程行数据的最大行id, 之后新增的行(投标人的 others)从此往后编号
     *
     * @param maxRowId 最大行id
     */
    void saveMaxRowId(int maxRowId);
}
