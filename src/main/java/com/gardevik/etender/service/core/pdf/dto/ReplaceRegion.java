/*
 * Mutable holder for one text region: its text, font, alignment, colour, padding, page and
 * position, with bottom measured from the page top.
 */
package com.gardevik.etender.service.core.pdf.dto;

import com.gardevik.etender.service.core.pdf.sqlit.bean.ReportCellStyle;
import com.itextpdf.kernel.font.PdfFont;
import com.itextpdf.layout.property.TextAlignment;
import com.itextpdf.layout.property.VerticalAlignment;

public class ReplaceRegion {

    public float w;
    public float h;
    public String t;
    public VerticalAlignment v;
    public PdfFont f;
    public TextAlignment ta;
    public float fontSize;
    public int pageNumber;

    public float left;
    public float bottom;
    public String fName;

    public float paddingBottom;
    public float paddingLeft;
    public float paddingRight;
    public float paddingTop;

    public String fontColor;

    //字体风格
    public int fontStyle;

    public ReportCellStyle reportCellStyle;

   /**
    * These are shared, public and non-final corrections. PdfReplacer.replaceRegion subtracts
    * leftDic from left and wDic from width, and adds bottomDic to the flipped bottom.
    */
   public static float leftDic = 0.2f;
   public static float bottomDic = 0.9f;
   public static float hDic = 0.2f;
   public static float wDic = 0.8f;

   public boolean isCollection = false;


}
