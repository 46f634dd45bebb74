/*
 * Collects merge rectangles for a page in insertion order. Each holds inclusive minimum and
 * maximum row numbers and column indexes.
 */
package com.gardevik.etender.common.renderobject;

import com.google.common.collect.Lists;

import java.util.List;

/**
 * 页内的合并区域(行号、列下标均为闭区间)
 */
public class RenderMergeInfo {

	public static class Info {
		private final int minRowIndex;
		private final int minColIndex;
		private final int maxRowIndex;
		private final int maxColIndex;

		/**
		 * Argument order is min row, min column, max row, max column.
		 */
		public Info(int minRowIndex, int minColIndex, int maxRowIndex, int maxColIndex) {
			this.minRowIndex = minRowIndex;
			this.minColIndex = minColIndex;
			this.maxRowIndex = maxRowIndex;
			this.maxColIndex = maxColIndex;
		}

		public int getMinRowIndex() {
			return minRowIndex;
		}

		public int getMinColIndex() {
			return minColIndex;
		}

		public int getMaxRowIndex() {
			return maxRowIndex;
		}

		public int getMaxColIndex() {
			return maxColIndex;
		}
	}

	private final List<Info> infos = Lists.newArrayList();

	/**
	 * Accepts any rectangle as given; it does not check min against max or reject overlaps and
	 * duplicates. append(0, 0, 1, 2) covers rows 0–1 and columns 0–2, which is 6 cells.
	 */
	public void append(int minRowIndex, int minColIndex, int maxRowIndex, int maxColIndex) {
		infos.add(new Info(minRowIndex, minColIndex, maxRowIndex, maxColIndex));
	}

	public int size() {
		return infos.size();
	}

	public Info getInfo(int index) {
		return infos.get(index);
	}
}
