/*
 * Plain pair of an integer type code and its description text.
 */
package com.gardevik.etender.dto;

public class ReportAmountUnitsArea {
	public int type;
	public String description;
}
