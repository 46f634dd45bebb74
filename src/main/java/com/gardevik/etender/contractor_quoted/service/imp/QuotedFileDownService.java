/*
 * Records quoted-file downloads and reports, for a requested comma-separated list of file names,
 * whether the user identified by email has downloaded each one in a sub-project.
 */
package com.gardevik.etender.contractor_quoted.service.imp;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.gardevik.etender.dao.QuotedFileDownloadMapper;
import com.gardevik.etender.domain.QuotedFileDownload;
import com.google.common.base.Objects;
import com.google.common.collect.Lists;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.springframework.stereotype.Service;

@Service
public class QuotedFileDownService {
	
	private QuotedFileDownloadMapper quotedFileDownloadMapper;
	
	public QuotedFileDownService(QuotedFileDownloadMapper quotedFileDownloadMapper){
		this.quotedFileDownloadMapper = quotedFileDownloadMapper;
	}
	
	public void insert(QuotedFileDownload qfd) {
		quotedFileDownloadMapper.insert(qfd);
	}
	
	/**
	 * Stored records are URL-decoded and kept only if they match a requested name. The result
	 * holds one object per requested name in request order: ifdown "1" with the download time, or
	 * "0" with an empty time. Requesting "a.pdf,b.pdf" when only a.pdf was downloaded gives a "1"
	 * entry, then a "0" entry. A non-numeric subProjectId throws NumberFormatException.
	 */
	public JSONArray getFileDownloadStatus(String subProjectId, String email,	String fileList){
		List<String> fileLists = new ArrayList<String>(Arrays.asList(fileList.split(",")));
		List<QuotedFileDownload> qfdLists = quotedFileDownloadMapper.selectTotalForSubSup(Integer.parseInt(subProjectId), email);
		List<QuotedFileDownload> qfdList = Lists.newArrayList();
		for (QuotedFileDownload quotedFileDownload : qfdLists) {
			// Decoding lets a stored "my%20file.pdf" match the requested "my file.pdf", and the
			// decoded name is written back for the second loop's comparison.
			String fileName = URLDecoder.decode(quotedFileDownload.getFileName());
			for (String fileSName : fileLists) {
				if (Objects.equal(fileName, fileSName)) {
					quotedFileDownload.setFileName(fileName);
					qfdList.add(quotedFileDownload);
					break;
				}
			}
		}
		JSONArray fileArray = new JSONArray();
		for (String file : fileLists) {
			JSONObject fileRecord = new JSONObject();
			if(null != qfdList){
				boolean down = false;
				for (QuotedFileDownload q : qfdList) {
					if(file.equals(q.getFileName())){
						fileRecord.put("ifdown", "1");
						fileRecord.put("time", q.getDownTime());
						fileRecord.put("fileName", file);
						down = true;
						break;
					}
				}
				if (!down) {
					fileRecord.put("ifdown", "0");
					fileRecord.put("time", "");
					fileRecord.put("fileName", file);
				}
			}else{
				fileRecord.put("ifdown", "0");
				fileRecord.put("time", "");
				fileRecord.put("fileName", file);
			}
			fileArray.add(fileRecord);
		}
		return fileArray;
	}
	
}
