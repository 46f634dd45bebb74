/*
 * Plain record pairing a numeric area type with its description text.
 */
package com.gardevik.etender.service.core.dto;

public class ReportAmountUnitsArea {
	public int type;
	public String description;
}
