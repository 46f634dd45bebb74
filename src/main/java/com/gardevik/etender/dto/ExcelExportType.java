package com.gardevik.etender.dto;

/**
 * Ordinals follow declaration order; reordering changes anything stored or compared by ordinal.
 */
public enum ExcelExportType {
    Tender, 		//招标报价
	Evaluation; 	//评标报价
}
