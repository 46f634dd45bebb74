/*
 * Inserts QuotedFileDownload records and lists them for a subproject id and an email.
 */
package com.gardevik.etender.dao;

import com.gardevik.etender.domain.QuotedFileDownload;

import java.util.ArrayList;

import org.apache.ibatis.annotations.Param;

public interface QuotedFileDownloadMapper {

    int insert(QuotedFileDownload record);

    ArrayList<QuotedFileDownload> selectTotalForSubSup(@Param("subProjectId")int subProjectId, @Param("email")String email);

}
