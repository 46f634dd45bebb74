/*
 * Describes a table drawn at a fixed left and bottom position, with width w on pageNumber, along
 * with a grid of per-cell configs. Each cell carries a prebuilt Paragraph plus the horizontal
 * placement and padding PdfReplacer uses to draw it.
 */
package com.gardevik.etender.consultants_quoted.pdf.dto;

import com.itextpdf.layout.element.Paragraph;
import com.itextpdf.layout.property.VerticalAlignment;

public class TableConfig {
	
	public int pageNumber;
	
	public float l;
	
	public float b;
	
	public float w;
	
	public float h;
	
	public int rowSize;
	
	public int colSize;
	
	public ParagraphConfig[][] replaceRegions;

	public TableConfig(int pageNumber) {
		super();
		this.pageNumber = pageNumber;
	}

	/**
	 * PdfReplacer draws the cell at left + paddingLeft with width w - paddingLeft - paddingRight.
	 */
	public static class ParagraphConfig{
		
		public Paragraph replaceRegion;

		public VerticalAlignment v;

		public float w;

		public float left;

		public float paddingBottom;

		public float paddingLeft;

		public float paddingRight;

		public float paddingTop;

		public boolean descriptionCol;
		
	}
}
