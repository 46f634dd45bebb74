/*
 * Defines int codes for cell data types; DataTable sorts INTEGER and FLOAT columns numerically and
 * all other columns as strings.
 */
package com.gardevik.etender.contractor_quoted.excel.data;

/**
 * <p>Title: 工程电子解决方案</p>
 *
 * <p>Description: 电子表格的数据类型</p>
 *
 */
public final class DataTypes {
	public DataTypes() {
	}
	public static int INTEGER=10;
	public static int FLOAT=11;
	public static int STRING=20;
	public static int DATE=30;
	public static int BINARY=40;
	public static int MULTITYPE=50;
}
