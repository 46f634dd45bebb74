/*
 * Keeps the page's columns in insertion order, each with a name, width and hidden flag. getColNum
 * maps a column index to its output column number by counting the visible columns before it.
 */
package com.gardevik.etender.common.renderobject;

import com.google.common.collect.Lists;

import java.util.List;

/**
 * 页的列信息: 按下标排列的列(colModel、宽度、是否隐藏)
 * 隐藏列不输出, 输出时的列号只计算它前面未隐藏的列
 */
public class RenderColumnInfo {

	private static class Column {
		private final String name;
		// 列宽(字符数)
		private final double width;
		/**
		 * Columns start visible.
		 */
		private boolean hidden = false;

		private Column(String name, double width) {
			this.name = name;
			this.width = width;
		}
	}

	private final List<Column> columns = Lists.newArrayList();

	public void appendColumn(String name, double width) {
		columns.add(new Column(name, width));
	}

	public int size() {
		return columns.size();
	}

	public String getName(int index) {
		return columns.get(index).name;
	}

	public double getWidth(int index) {
		return columns.get(index).width;
	}

	public boolean isHidden(int index) {
		return columns.get(index).hidden;
	}

	public void setHidden(int index, boolean hidden) {
		columns.get(index).hidden = hidden;
	}

	/**
	 * 下标 index 的列在输出中的列号
	 */
	public int getColNum(int index) {
		// For columns [a, b (hidden), c], getColNum(2) is 1. The column's own hidden flag is not
		// checked, so it takes effect only if callers skip hidden columns.
		int colNum = 0;
		for (int i = 0; i < index; ++i) {
			if (!columns.get(i).hidden) {
				colNum++;
			}
		}
		return colNum;
	}
}
