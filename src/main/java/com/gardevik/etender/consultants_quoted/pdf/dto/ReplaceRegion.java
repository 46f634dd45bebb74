/*
 * Public-field holder for one text region: page, position, size, text, alignment, font, colour,
 * padding and the cell style it came from. The static offsets are shared by every region;
 * PdfReplacer.replaceRegion subtracts leftDic and wDic and adds bottomDic when placing a
 * paragraph.
 */
package com.gardevik.etender.consultants_quoted.pdf.dto;

import com.gardevik.etender.consultants_quoted.pdf.sqlit.bean.ReportCellStyle;
import com.itextpdf.kernel.font.PdfFont;
import com.itextpdf.layout.property.TextAlignment;
import com.itextpdf.layout.property.VerticalAlignment;

public class ReplaceRegion {

    public float w;

    public float h;

    public String t;

    public VerticalAlignment v;

    public PdfFont f;

    public String fName;

    public TextAlignment ta;

    public int fontStyle;

    public float fontSize;

    public int pageNumber;

    public float left;

    public float bottom;

    public String fontColor;

    public float paddingBottom;

    public float paddingLeft;

    public float paddingRight;

    public float paddingTop;

    public ReportCellStyle reportCellStyle;

    /**
     * Static and mutable, so changing any offset affects every region placed afterwards.
     */
    public static float leftDic = 0.2f;

    public static float bottomDic = 0.9f;

    public static float hDic = 0.2f;

    public static float wDic = 0.8f;

    public boolean isCollection = false;
}
