package com.gardevik.etender.service.core.i;

import com.gardevik.etender.domain.Log;

/**
 * 日志服务类。
 */
public interface LogService {
    /**
     * 保存日志
     *
     * @param log 日志信息
     * @return 保存结果
     */
    int insertOrUpdate(Log log);

    /**
     * 提供日志信息。
     *
     * @param log 日志内容
     * @return 日志信息
     */
    String getLogInfo(Log log);
}
