package com.gardevik.etender.service.core.dto;

public enum ExcelExportType {
    Tender, 		//招标报价
	Evaluation; 	//评标报价
}
