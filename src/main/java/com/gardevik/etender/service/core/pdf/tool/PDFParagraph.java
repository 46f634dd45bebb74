/*
 * Builds iText paragraphs for text regions and table cells and measures their height through
 * PdfReplacer. Each builder copies font, size, width, alignment, spacing, underline or
 * line-through and colour from a ReplaceRegion or cell config; for PMingLiU-ExtB it also applies
 * bold or italic. createParagraph measures first, then fixes a height so the text can be placed
 * vertically inside it. calParagrapHeight returns the paragraph together with its measured height
 * for layout planning.
 */
package com.gardevik.etender.service.core.pdf.tool;

import com.gardevik.etender.service.core.pdf.PdfReplacer;
import com.gardevik.etender.service.core.pdf.dto.ReplaceRegion;
import com.gardevik.etender.service.core.pdf.dto.TableConfig;
import com.google.common.base.Objects;
import com.itextpdf.kernel.colors.ColorConstants;
import com.itextpdf.kernel.colors.DeviceRgb;
import com.itextpdf.layout.element.Paragraph;
import com.itextpdf.layout.element.Text;

import org.springframework.util.StringUtils;

/**
 * 文本段落生成
 *
 */
public class PDFParagraph {

    public static final float DEFAULT_FIXEDLEADING = 10.2f;         //默认行间间距

    public static final float DEFAULT_WORDSPACING = -0.3f;          //默认词间间距

    public static final float DEFAULT_CHARACTERSPACING = 0.265f;    //默认字间间距

    /**
     * 创建Paragraph
     */
    public static Paragraph createParagraph(ReplaceRegion region, PdfReplacer pdfReplacer) throws Exception {
        // Measured height; stays 0 when region.h is 0, so no height is set later.
        float ch = 0f;
        // The extra "g" is present only while measuring; the text is set back to region.t before
        // the paragraph is returned.
        Text text = new Text(region.t + "g");
        Paragraph inner = new Paragraph();
        inner.add(text);
        inner.setFont(region.f);
        inner.setFontSize(region.fontSize);
        inner.setWidth(region.w);
        inner.setTextAlignment(region.ta);
        inner.setCharacterSpacing(DEFAULT_CHARACTERSPACING);
        inner.setPaddingLeft(region.paddingLeft);
        inner.setPaddingTop(region.paddingTop);
        inner.setPaddingRight(region.paddingRight);
        inner.setPaddingBottom(region.paddingBottom);
        //下划线
        if ((region.fontStyle & PDFFont.PDFFontStyle.UnderLine.getValue()) > 0) {
            inner.setUnderline();
        }

        //删除线
        if ((region.fontStyle & PDFFont.PDFFontStyle.OverLine.getValue()) > 0) {
            inner.setLineThrough();
        }
        //设置背景色
        if (!region.isCollection) {
            inner.setBackgroundColor(ColorConstants.WHITE);
        }

        /*
            如果text.h为0的话，则不需要计算有效高度
         */
        if (region.h != 0) {
            ch = pdfReplacer.getParagraphHeight(inner, region);
        }

        text.setText(region.t);
        // The measurement above used the default leading; from here the inner paragraph uses a
        // leading of 1.0 times the font size.
        inner.setMultipliedLeading(1.0f);
        //在真正的段落内容生成的时候，将下边距的值重置为正常值
        inner.setPaddingBottom(region.paddingBottom);

        //创建一个空段落,用以内容竖直居中生成
        Paragraph paragraph = new Paragraph();
        // The outer paragraph carries the vertical alignment and, when it is taller than the
        // content, the fixed height, so the inner text is positioned within it.
        paragraph.add(inner);
        paragraph.setFont(region.f);
        paragraph.setFontSize(region.fontSize);
        paragraph.setMultipliedLeading(1.0f);
        paragraph.setTextAlignment(region.ta);
        paragraph.setCharacterSpacing(DEFAULT_CHARACTERSPACING);
        paragraph.setVerticalAlignment(region.v);
        // Only PMingLiU-ExtB gets bold and italic applied here, because PDFFont.createFont loads
        // styled font files for every other name.
        if (Objects.equal("PMingLiU-ExtB", region.fName)) {
            if ((region.fontStyle & PDFFont.PDFFontStyle.Bold.getValue()) > 0) {
                paragraph.setBold();
            }

            // 斜体
            if ((region.fontStyle & PDFFont.PDFFontStyle.Italic.getValue()) > 0) {
                paragraph.setItalic();
            }
        }
        // Margin and padding are cleared on the outer paragraph, so spacing comes only from the
        // inner paragraph's padding.
        paragraph.setMargin(0);
        paragraph.setPadding(0);
        float[] fontColor = convertColor(region.fontColor);
        if (fontColor != null) {
            paragraph.setFontColor(new DeviceRgb(fontColor[0], fontColor[1], fontColor[2]));
        } else {
            paragraph.setFontColor(ColorConstants.BLACK);
        }
        // Example: region.h 20 with a measured height of 12.4 gives a 20-point box with the text
        // placed by region.v; if the text measures 24, no height is set and the paragraph grows
        // with its content.
        if (region.h > ch) {
            paragraph.setHeight(region.h);
        }
        return paragraph;
    }

    /**
     * PdfTable Cell中的Paragraph构建
     *
     * @param p
     * @param cell
     * @param h
     * @return
     */
    public static Paragraph createParagraph(Paragraph p, TableConfig.ParagraphConfig cell,
           PdfReplacer pdfReplacer, float h) throws Exception {
        // The height is measured at leading 1.0, before the fixed leading below is applied.
        p.setMultipliedLeading(1.0f);
        float realH = pdfReplacer.getParagraphHeight(p);
        // A shorter paragraph is wrapped in one of height h; the leading, width and vertical
        // alignment below then go to the wrapper, not to p.
        if (realH < h) {
            Paragraph wrapper = new Paragraph();
            wrapper.add(p);
            wrapper.setHeight(h);
            p = wrapper;
        }
        p.setFixedLeading(DEFAULT_FIXEDLEADING);
        // Example: cell.w 100 with paddings of 5 and 5 gives a width of 90.
        p.setWidth(cell.w - cell.paddingLeft - cell.paddingRight);
        p.setVerticalAlignment(cell.v);
        return p;
    }

    /**
     * 计算段落高度
     *
     * @param region
     * @param pdfReplacer
     * @return
     * @throws Exception
     */
    public static ParagraphOthers calParagrapHeight(ReplaceRegion region,
                     PdfReplacer pdfReplacer,boolean isPercent) throws Exception {
        Text t = null;
        // Empty text is measured as "Ag", so the height of one line is returned rather than zero.
        if (StringUtils.isEmpty(region.t)) {
            t = new Text("Ag");
        } else {
            t = new Text(region.t);
        }
        Paragraph p = new Paragraph();
        p.add(t);
        p.setFont(region.f);
        p.setFontSize(region.fontSize);
        p.setTextAlignment(region.ta);
        p.setCharacterSpacing(DEFAULT_CHARACTERSPACING);
        p.setWordSpacing(DEFAULT_WORDSPACING);
        p.setFixedLeading(DEFAULT_FIXEDLEADING);
        p.setKeepTogether(true);
        // The measuring width is the region width less the left and right padding, and the same
        // width is passed to getParagraphHeight.
        p.setWidth(region.w - region.paddingRight - region.paddingLeft);
        //下划线
        if ((region.fontStyle & PDFFont.PDFFontStyle.UnderLine.getValue()) > 0) {
            p.setUnderline();
        }

        //删除线
        if ((region.fontStyle & PDFFont.PDFFontStyle.OverLine.getValue()) > 0) {
            p.setLineThrough();
        }
        //设置背景色
        if (!region.isCollection) {
            p.setBackgroundColor(ColorConstants.WHITE);
        }
        // 加粗或者斜体
        if (Objects.equal("PMingLiU-ExtB", region.fName)) {
            if ((region.fontStyle & PDFFont.PDFFontStyle.Bold.getValue()) > 0) {
                p.setBold();
            }

            // 斜体
            if ((region.fontStyle & PDFFont.PDFFontStyle.Italic.getValue()) > 0) {
                p.setItalic();
            }
        }

        float[] fontColor = convertColor(region.fontColor);
        if (fontColor != null) {
            p.setFontColor(new DeviceRgb(fontColor[0], fontColor[1], fontColor[2]));
        } else {
            p.setFontColor(ColorConstants.BLACK);
        }
        // Measured only after every style is set, since font, spacing and decorations all affect
        // the height.
        float h = pdfReplacer.getParagraphHeight(p, region, region.w - region.paddingRight - region.paddingLeft);
        // 文本为空时清除用于测量的占位文本
        if (StringUtils.isEmpty(region.t)) {
            t.setText("");
        }
        // When isPercent is true, 2 is added, so a measured 10.2 is returned as 12.2.
        return new ParagraphOthers(p, isPercent? h + 2 :h);
    }

    /**
     * Pairs a paragraph with the height that calParagrapHeight measured for it.
     */
    public static class ParagraphOthers {
        public Paragraph p;

        public float h;

        public ParagraphOthers(Paragraph p, float h) {
            this.p = p;
            this.h = h;
        }
    }//end of ParagraphOthers

    /**
     * Builds a paragraph with the same text styling as the builders above, but without measuring,
     * wrapping, background or word spacing.
     */
    public static Paragraph createOthersParagrap(ReplaceRegion region) throws Exception {
        Paragraph p = new Paragraph(region.t);
        p.setFont(region.f);
        p.setFontSize(region.fontSize);

        p.setWidth(region.w - region.paddingLeft - region.paddingRight);
        p.setTextAlignment(region.ta);
        p.setCharacterSpacing(DEFAULT_CHARACTERSPACING);
        p.setFixedLeading(DEFAULT_FIXEDLEADING);
        //下划线
        if ((region.fontStyle & PDFFont.PDFFontStyle.UnderLine.getValue()) > 0) {
            p.setUnderline();
        }

        //删除线
        if ((region.fontStyle & PDFFont.PDFFontStyle.OverLine.getValue()) > 0) {
            p.setLineThrough();
        }
        // 加粗或者斜体
        if (Objects.equal("PMingLiU-ExtB", region.fName)) {
            if ((region.fontStyle & PDFFont.PDFFontStyle.Bold.getValue()) > 0 ) {
                p.setBold();
            }

            // 斜体
            if ((region.fontStyle & PDFFont.PDFFontStyle.Italic.getValue()) > 0) {
                p.setItalic();
            }
        }
        float[] fontColor = convertColor(region.fontColor);
        if (fontColor != null) {
            p.setFontColor(new DeviceRgb(fontColor[0], fontColor[1], fontColor[2]));
        } else {
            p.setFontColor(ColorConstants.BLACK);
        }
        return p;
    }

    // 将 #RRGGBB 转换为 0~1 范围的颜色分量
    private static float[] convertColor(String fontColor) {
        // Only the length is checked, and characters 1 to 6 are read as three hex pairs, so
        // "#FF8000" gives 1.0, about 0.502 and 0. A 7-character value with non-hex pairs throws
        // NumberFormatException, and any other length yields null, which the callers turn into
        // black.
        if (fontColor != null && fontColor.length() == 7) {
            int r = Integer.parseInt(fontColor.substring(1, 3), 16);
            int g = Integer.parseInt(fontColor.substring(3, 5), 16);
            int b = Integer.parseInt(fontColor.substring(5, 7), 16);
            return new float[]{r / 255f, g / 255f, b / 255f};
        } else {
            return null;
        }
    }
}
