/*
 * Checks for tender uploads and imports them: whether a project already has an upload, whether a
 * password opens a file, and whether the version matches. It also runs a transactional import of
 * TBQ data from a cached tender file and compares two bill items' breakdowns.
 */
package com.gardevik.etender.consultants_quoted.service.i;

import com.gardevik.etender.common.util.ProjectFileUtil;
import com.gardevik.etender.domain.Quoted_Billitem4tbq;
import com.gardevik.etender.dto.TenderProjectInfo;

import java.io.File;

import org.springframework.transaction.annotation.Transactional;

public interface ImportTenderService {

    boolean hasUpload(TenderProjectInfo tenderProjectInfo);

    boolean checkPassword(File file, String password);

    @Transactional
    boolean importTBQData(ProjectFileUtil.TenderFileBeanCache cache) throws Exception;

    boolean checkVersion(TenderProjectInfo tenderProjectInfo);

    boolean isBreakDownChange(Quoted_Billitem4tbq quotedBillitem4tbq, Quoted_Billitem4tbq billItem);
}
