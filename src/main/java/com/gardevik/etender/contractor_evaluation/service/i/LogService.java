/*
 * Declares saving of a log record and reading back its description text.
 */
package com.gardevik.etender.contractor_evaluation.service.i;

import com.gardevik.etender.domain.Log;

public interface LogService {

    int insertOrUpdate(Log log);

    String getLogInfo(Log log);
}
