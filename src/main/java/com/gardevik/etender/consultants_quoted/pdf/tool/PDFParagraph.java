/*
 * Builds iText Paragraphs from a ReplaceRegion or table cell config and measures their rendered
 * height through PdfReplacer. Each region builder copies font, size, alignment, spacing, padding
 * and colour from the region, and turns fontStyle bits into underline or line-through. Bold and
 * italic are set here only when fName is PMingLiU-ExtB, because other fonts get them from their
 * font file. createParagraph wraps a measured inner paragraph in an outer one that can be forced
 * to the region's height, calParagrapHeight returns a paragraph with its measured height, and
 * createOthersParagrap builds one without measuring.
 */
package com.gardevik.etender.consultants_quoted.pdf.tool;

import com.gardevik.etender.consultants_quoted.pdf.PdfReplacer;
import com.gardevik.etender.consultants_quoted.pdf.dto.ReplaceRegion;
import com.gardevik.etender.consultants_quoted.pdf.dto.TableConfig;
import com.google.common.base.Objects;
import com.itextpdf.kernel.colors.ColorConstants;
import com.itextpdf.kernel.colors.DeviceRgb;
import com.itextpdf.layout.element.Paragraph;
import com.itextpdf.layout.element.Text;

import org.springframework.util.StringUtils;

// 段落
public class PDFParagraph {
    /**
     * The fixed leading is used by calParagrapHeight, createOthersParagrap and the cell-config
     * createParagraph; the word spacing only by calParagrapHeight; the character spacing by every
     * region builder.
     */
    public static final float DEFAULT_FIXEDLEADING = 10.20000f;
    public static final float DEFAULT_WORDSPACING = -0.3000f;
    public static final float DEFAULT_CHARACTERSPACING = 0.26500f;

    /**
     * 创建PDFParagraph
     * @param region    单元格的信息
     * @return
     */
    public static Paragraph createParagraph(ReplaceRegion region, PdfReplacer pdfReplacer) {
        // The text is measured with an extra "g" appended, so the measured line includes a
        // descending letter; it is set back to region.t once measuring is done.
        Text text = new Text(region.t + "g");
        Paragraph p = new Paragraph();
        p.add(text);
        p.setFont(region.f);
        p.setFontSize(region.fontSize);
        p.setWidth(region.w);
        p.setTextAlignment(region.ta);
        p.setCharacterSpacing(DEFAULT_CHARACTERSPACING);
        p.setPaddingLeft(region.paddingLeft);
        p.setPaddingTop(region.paddingTop);
        p.setPaddingRight(region.paddingRight);
        p.setPaddingBottom(region.paddingBottom);

        if ((region.fontStyle & PDFFont.PDFFontStyle.UnderLine.getValue()) > 0) {
            p.setUnderline();
        }
        if ((region.fontStyle & PDFFont.PDFFontStyle.OverLine.getValue()) > 0) {
            p.setLineThrough();
        }

        // Collection regions get no background; all others are painted white.
        if(! region.isCollection) {
            p.setBackgroundColor(ColorConstants.WHITE);
        }
        float h = 0;
        // When region.h is 0 the measurement is skipped and h stays 0, so the final height check
        // (0 > 0) leaves the outer paragraph without a fixed height.
        if(region.h == 0){
            // 高度为0
        }else {
            h = pdfReplacer.getParagraphHeight(p, region) ;
        }
        text.setText(region.t);
        p.setMultipliedLeading(1);
        p.setPaddingBottom(region.paddingBottom);
        // The outer paragraph carries vertical alignment, colour and the PMingLiU-ExtB
        // bold/italic, with zero margin and padding, while the inner one keeps the region's
        // padding.
        Paragraph _p = new Paragraph();
        _p.add(p);
        _p.setFont(region.f);
        _p.setFontSize(region.fontSize);
        _p.setMultipliedLeading(1);
        _p.setTextAlignment(region.ta);
        _p.setCharacterSpacing(DEFAULT_CHARACTERSPACING);
        _p.setVerticalAlignment(region.v);
        if(Objects.equal("PMingLiU-ExtB", region.fName)){
            if ((region.fontStyle & PDFFont.PDFFontStyle.Bold.getValue()) > 0) {
                _p.setBold();
            }
            if ((region.fontStyle & PDFFont.PDFFontStyle.Italic.getValue()) > 0) {
                _p.setItalic();
            }
        }
        _p.setMargin(0);
        _p.setPadding(0);
        float[] rgb = convertColor(region.fontColor);
        if(rgb != null){
            _p.setFontColor(new DeviceRgb(rgb[0], rgb[1], rgb[2]));
        }else {
            _p.setFontColor(ColorConstants.BLACK);
        }
        // 设置段落的高度
        if(region.h > h){
            _p.setHeight(region.h);
        }
        return _p;
    }

    /**
     * 单元格内容换成段落
     *
     * @param p 段落
     * @param cell 单元格
     * @param pdfReplacer 工具
     * @param h 高度
     * @return 换好的段落
     */
    public static Paragraph createParagraph(Paragraph p , TableConfig.ParagraphConfig cell, PdfReplacer pdfReplacer, float h ){
        // The paragraph is measured with leading 1 first; if it is shorter than h it is wrapped in
        // a container fixed at h. Fixed leading, width and vertical alignment are then set on
        // whichever paragraph is returned. The width is the cell width minus side padding, e.g.
        // 100 - 5 - 5 = 90.
        p.setMultipliedLeading(1);
        float realH = pdfReplacer.getParagraphHeight(p);
        if(realH < h){
            // 真实高度小于设计的高度
            Paragraph _p = new Paragraph();
            _p.add(p);
            _p.setHeight(h);
            p = _p;
        }
        p.setFixedLeading(DEFAULT_FIXEDLEADING);
        p.setWidth(cell.w - cell.paddingLeft - cell.paddingRight);
        p.setVerticalAlignment(cell.v);
        return p;
    }

    /**
     * Pairs a built paragraph with the height measured for it.
     */
    public static class ParagraphOthers{
        public Paragraph p;
        public float h;

        public ParagraphOthers(Paragraph p , float h ){
            this.p = p ;
            this.h = h;
        }
    }

    /**
     * 创建段落
     * @return
     */
    public static ParagraphOthers calParagrapHeight(ReplaceRegion region, PdfReplacer pdfReplacer, boolean isPercent){
        Text text = null ;
        // Empty text is measured as "Ag", so an empty region still reports one line's height; the
        // text is blanked again after measuring.
        if(StringUtils.isEmpty(region.t)){
            text = new Text("Ag");
        }else {
            text = new Text(region.t);
        }
        Paragraph p = new Paragraph();
        p.add(text);
        p.setFont(region.f);
        p.setFontSize(region.fontSize);
        p.setTextAlignment(region.ta);
        p.setCharacterSpacing(DEFAULT_CHARACTERSPACING);
        p.setWordSpacing(DEFAULT_WORDSPACING);
        p.setFixedLeading(DEFAULT_FIXEDLEADING);
        p.setKeepTogether(true);
        p.setWidth(region.w - region.paddingRight - region.paddingLeft);
        if ((region.fontStyle & PDFFont.PDFFontStyle.UnderLine.getValue()) > 0) {
            p.setUnderline();
        }
        if ((region.fontStyle & PDFFont.PDFFontStyle.OverLine.getValue()) > 0) {
            p.setLineThrough();
        }

        if(! region.isCollection) {
            p.setBackgroundColor(ColorConstants.WHITE);
        }
        if(Objects.equal("PMingLiU-ExtB", region.fName)){
            if ((region.fontStyle & PDFFont.PDFFontStyle.Bold.getValue()) > 0) {
                p.setBold();
            }
            if ((region.fontStyle & PDFFont.PDFFontStyle.Italic.getValue()) > 0) {
                p.setItalic();
            }
        }
        float[] rgb = convertColor(region.fontColor);
        if(rgb != null){
            p.setFontColor(new DeviceRgb(rgb[0], rgb[1], rgb[2]));
        }else {
            p.setFontColor(ColorConstants.BLACK);
        }
        // Measured at the content width, the same value given to setWidth above.
        float h = pdfReplacer.getParagraphHeight(p, region, region.w - region.paddingRight - region.paddingLeft);
        if(StringUtils.isEmpty(region.t)){
            text.setText("");
        }

        // isPercent adds 2 to the measured height, e.g. 12 becomes 14.
        return new ParagraphOthers(p , isPercent ? h + 2 : h);
    }

    public static Paragraph createOthersParagrap(ReplaceRegion region){
        // Built without measurement, background, fixed height or vertical alignment; only text
        // styling and content width come from the region.
        Paragraph p = new Paragraph(region.t);
        p.setFont(region.f);
        p.setFontSize(region.fontSize);
        p.setWidth(region.w - region.paddingLeft - region.paddingRight);
        p.setTextAlignment(region.ta);
        p.setCharacterSpacing(DEFAULT_CHARACTERSPACING);
        p.setFixedLeading(DEFAULT_FIXEDLEADING);
        if ((region.fontStyle & PDFFont.PDFFontStyle.UnderLine.getValue()) > 0) {
            p.setUnderline();
        }
        if ((region.fontStyle & PDFFont.PDFFontStyle.OverLine.getValue()) > 0) {
            p.setLineThrough();
        }
        if(Objects.equal("PMingLiU-ExtB", region.fName)){
            if ((region.fontStyle & PDFFont.PDFFontStyle.Bold.getValue()) > 0) {
                p.setBold();
            }
            if ((region.fontStyle & PDFFont.PDFFontStyle.Italic.getValue()) > 0) {
                p.setItalic();
            }
        }
        float[] rgb = convertColor(region.fontColor);
        if(rgb != null){
            p.setFontColor(new DeviceRgb(rgb[0], rgb[1], rgb[2]));
        }else {
            p.setFontColor(ColorConstants.BLACK);
        }
        return p;
    }

    // "#RRGGBB" 转为 0~1 范围的 RGB 分量
    private static float[] convertColor(String fontColor){
        float[] cz = null;
        if(fontColor != null && fontColor.length() == 7){
            int r = Integer.parseInt(fontColor.substring(1,3), 16);
            int g = Integer.parseInt(fontColor.substring(3,5), 16);
            int b = Integer.parseInt(fontColor.substring(5,7), 16);
            cz = new float[]{r / 255f , g / 255f , b / 255f};
            return cz;
        }
        return cz;
    }
}
