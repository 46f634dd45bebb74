/*
 * Turns JDBC query results into this package's column and row lists. generateColumns maps each
 * result-set column to a ColumnAttributes with a logical type. generateDatas copies every
 * remaining row into a list of value lists, and generateEmptyRow builds a row of default values
 * for a given column list. Positions are zero-based in the lists but one-based in JDBC calls,
 * hence the i + 1 throughout.
 */
package com.gardevik.etender.contractor_quoted.excel.data;

import java.sql.Blob;
import java.sql.Clob;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Types;

public class DataSetGenerator {

	/**
	* 该方法根据当前的ResultSetMetaData信息，创建与之相对应的列属性对象集合
	* @param rsm ResultSetMetaData
	* @return ArrayList
	* @throws Exception
	*/
	public static java.util.ArrayList generateColumns(ResultSetMetaData rsm) throws Exception {
		java.util.ArrayList result = new java.util.ArrayList();

		for (int i = 0; i < rsm.getColumnCount(); i++) {
			ColumnAttributes column = new ColumnAttributes();
			column.setIndex(i);
			column.setName(rsm.getColumnName(i + 1));
			column.setSchemaName(rsm.getSchemaName(i + 1));
			column.setDbtype(rsm.getColumnType(i + 1));
			column.setScale(rsm.getScale(i + 1));

			int dbtype = column.getDbtype();
			// Character and CLOB types become STRING, TIMESTAMP and DATE become DATE, the numeric
			// types become FLOAT, and the binary types become BINARY. Any other code falls through
			// to INTEGER, including INTEGER, BIGINT, BOOLEAN and TIME.
			if ((dbtype == Types.CHAR) || (dbtype == Types.VARCHAR) || (dbtype == Types.LONGVARCHAR) || (dbtype == Types.CLOB)
					|| (dbtype == Types.NCHAR) || (dbtype == Types.NVARCHAR) || (dbtype == Types.LONGNVARCHAR) || (dbtype == Types.NCLOB)) {
				column.setType(DataTypes.STRING);
			} else
				if ((column.getDbtype() == Types.TIMESTAMP) || (column.getDbtype() == Types.DATE)) {
					column.setType(DataTypes.DATE);
				} else {
					if ((dbtype == Types.NUMERIC) || (dbtype == Types.DECIMAL) || (dbtype == Types.DOUBLE)
							|| (dbtype == Types.FLOAT) || (dbtype == Types.REAL)) {
						column.setType(DataTypes.FLOAT);
					} else if ((dbtype == Types.BLOB) || (dbtype == Types.BINARY) || (dbtype == Types.VARBINARY)
							|| (dbtype == Types.LONGVARBINARY)) {
						column.setType(DataTypes.BINARY);
					} else {
						column.setType(DataTypes.INTEGER);
					}

				}
			result.add(column);
		}
		return result;
	}

	/**
	 * A non-null default must match the column type, or the resulting cast failure is rethrown
	 * with a mismatch message. A Date default is cloned, so rows do not share one mutable Date,
	 * while a byte[] default is handed out as the same array to every row. With no default, a DATE
	 * column gets the current time.
	 */
	protected static Object generateColumnValue(ColumnAttributes column) {
		int type = column.getType();
		Object defaultvalue = column.getDefaultValue();
		boolean isdefaultvalue = false;
		if (defaultvalue != null)
			isdefaultvalue = true;

		try {
			Object result;
			if (type == DataTypes.BINARY) {

				if (isdefaultvalue)
					result = (byte[]) defaultvalue;
				else
					result = new byte[0];

			} else if (type == DataTypes.DATE) {

				if (isdefaultvalue)
					result = ((java.util.Date) defaultvalue).clone();
				else
					result = new java.util.Date();
			} else if (type == DataTypes.FLOAT) {
				if (isdefaultvalue)
					result = new Float(((Float) defaultvalue).floatValue());
				else
					result = new Float(0);

			} else if (type == DataTypes.INTEGER) {
				if (isdefaultvalue)
					result = new Integer(((Integer) defaultvalue).intValue());
				else
					result = new Integer(0);
			} else {
				// STRING, and any other type code, always gets "", and any default value is
				// ignored.
				result = "";
			}

			return result;

		} catch (Exception e) {
			throw new RuntimeException("默认数值和字段类型不匹配", e);
		}

	}

	/**
	* 根据给定的列属性数组生成一个满足该属性数组的行数据数组
	* @param columns ArrayList
	* @return ArrayList
	*/
	public static java.util.ArrayList generateEmptyRow(java.util.ArrayList columns) {
		// Returns null, not an empty list, when there are no columns.
		if ((columns == null) || (columns.size() == 0)) {
			return null;
		}

		java.util.ArrayList result = new java.util.ArrayList();

		for (int i = 0; i < columns.size(); i++) {
			result.add(generateColumnValue((ColumnAttributes) columns.get(i)));
		}
		return result;
	}

	/**
	 * 将当前结果集合中的所有记录保存到一个datas数组中
	 * @param rs ResultSet
	 * @param columnCounter int 当前结果集的字段数目
	 * @return ArrayList
	 * @throws Exception
	 */
	public static java.util.ArrayList generateDatas(ResultSet rs, int columnCounter) throws Exception {
		java.util.ArrayList result = new java.util.ArrayList();
		try {
			// Reads from the cursor's current position to the end, so an empty result gives an
			// empty list. The ResultSet is consumed but not closed here.
			if (rs.next()) {
				do {
					java.util.ArrayList row = new java.util.ArrayList();
					for (int i = 0; i < columnCounter; i++) {
						if (rs.getMetaData().getColumnType(i + 1) == java.sql.Types.DATE){
							String s = rs.getString(i + 1);
							// 去掉零点的时间部分，只保留日期
							if(s!=null&&s.endsWith(" 00:00:00.0"))
								s=s.replaceAll(" 00:00:00.0", "");
							row.add(s);
						 }else if (rs.getMetaData().getColumnType(i + 1) == java.sql.Types.BLOB) {
							 Blob blob = rs.getBlob(i + 1);
								if(blob == null){
						    		row.add(null);
								}else{
	             			        long len = blob.length();
	             			        // Blob positions start at 1, and the length is cast to int, so
	             			        // the whole content is read only when its size fits in an int.
	             			        byte[] data =  blob.getBytes((long)1,(int)len);
						    		row.add(data);
						    	}
						}else if (rs.getMetaData().getColumnType(i + 1) == java.sql.Types.CLOB) {
							Clob clob = rs.getClob(i + 1);
							if(clob == null){
					    		row.add(null);
							}else{
					    		long len = clob.length();
					    		row.add(clob.getSubString((long)1,(int)len));
					    	}
						} else {
							// Other types keep whatever getObject returns. NUMERIC and DECIMAL map
							// to BigDecimal under JDBC, which the DataColumn converters accept.
							row.add(rs.getObject(i + 1));
						}
					}
					result.add(row);
				} while (rs.next());
			}
		} catch (Exception e) {
			// Any failure, including a driver error, surfaces with this one message and without
			// the original exception attached.
			throw new Exception("获取数据集的数据信息失败");
		}
		return result;
	}
}
