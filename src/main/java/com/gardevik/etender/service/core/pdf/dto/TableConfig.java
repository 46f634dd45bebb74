/*
 * Describes a table to place on one page: its size, bottom-left position l and b, grid dimensions
 * and a matrix of cell settings.
 */
package com.gardevik.etender.service.core.pdf.dto;

import com.itextpdf.layout.element.Paragraph;
import com.itextpdf.layout.property.VerticalAlignment;

public class TableConfig {
    public float h;
    public float w;
    public int pageNumber;
	public float l;
	public float b;
    public int rowSize;
    public int colSize;
    public ParagraphConfig[][] replaceRegions;
    public TableConfig(int pageNumber) {
        this.pageNumber = pageNumber;
    }

    /**
     * Holds a prepared Paragraph with its column left, width and padding, which PdfReplacer uses
     * to place it.
     */
    public static class ParagraphConfig
    {
        public float w;
		public float left;
		public Paragraph replaceRegion;

        public float paddingBottom;
        public float paddingLeft;
        public float paddingRight;
        public float paddingTop;

        public VerticalAlignment v;

    }
}
