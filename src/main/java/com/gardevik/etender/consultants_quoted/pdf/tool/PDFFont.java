/*
 * Resolves a cell or summary style to a TrueType file in storage and loads it as an iText PdfFont.
 * Both createFont overloads build a file name from the style's font name plus " Bold" and/or "
 * Italic" suffixes taken from fontStyle bits. They record that name in the ReplaceRegion's fName
 * for later paragraph styling, and fall back to createDefaultFont when the styled file is not
 * found. The fallback throws if Arial.ttf itself is absent, so a missing default font surfaces as
 * an exception from either overload.
 */
package com.gardevik.etender.consultants_quoted.pdf.tool;

import com.gardevik.etender.common.storage.StorageService;
import com.gardevik.etender.consultants_quoted.pdf.dto.ReplaceRegion;
import com.gardevik.etender.consultants_quoted.pdf.sqlit.bean.ReportCellStyle;
import com.gardevik.etender.consultants_quoted.pdf.sqlit.bean.ReportCollectionSummary;
import com.google.common.base.Objects;
import com.itextpdf.kernel.font.PdfFont;
import com.itextpdf.kernel.font.PdfFontFactory;

import org.springframework.core.io.Resource;

// 字体
public class PDFFont {

    public enum PDFFontType {
        Arial("Arial");				// 字体名称
        private final String value;

        PDFFontType(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }

    /**
     * Bit flags combined in a style's fontStyle int; Bold and Italic choose the font file here,
     * while UnderLine and OverLine are read by PDFParagraph.
     */
    public enum PDFFontStyle {
        Bold(0x1),					// 粗体
        Italic(0x2),				// 斜体
        UnderLine(0x4),				// 下划线
        OverLine(0x8);				// 上划线
        private final int value;

        PDFFontStyle(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    /**
     * 根据样式
     * @param oneTempValue
     * @return
     * @throws Exception
     */
    public static PdfFont createFont(StorageService storageService, ReportCellStyle oneTempValue, ReplaceRegion region) throws Exception{
        PdfFont font = null;
        // String.valueOf turns a null font name into "null", so the lookup then targets "null.ttf"
        // and ends in the fallback.
        String fontTypeStr = String.valueOf(oneTempValue.fontName);
        // PMingLiU-ExtB keeps its bare name without style suffixes; PDFParagraph later applies
        // bold and italic to it through setBold and setItalic instead.
        if(! Objects.equal("PMingLiU-ExtB",fontTypeStr)){
            // isLastOne forces bold regardless of fontStyle. Example: fontName "Arial" with
            // fontStyle 3 yields "Arial Bold Italic", loaded from "Arial Bold Italic.ttf".
            if(oneTempValue.isLastOne){
                fontTypeStr +=  " Bold";
            } else if ((oneTempValue.fontStyle & PDFFontStyle.Bold.getValue()) > 0) {
                fontTypeStr +=  " Bold";
            }
            if ((oneTempValue.fontStyle & PDFFontStyle.Italic.getValue()) > 0) {
                fontTypeStr +=  " Italic";
            }
        }

        // fName is stored before ".ttf" is appended, so it holds the bare name that PDFParagraph
        // compares against "PMingLiU-ExtB".
        region.fName = fontTypeStr;
        fontTypeStr +=  ".ttf";
        Resource fontFile = storageService.loadIndexFile(fontTypeStr, "pdf_font_dir");
        if(fontFile != null && fontFile.exists()) {
            // Loaded with the Identity-H encoding and embedding off.
            font = PdfFontFactory.createFont(fontFile.getFile().getAbsolutePath(), "Identity-H" , false);
        }else {
            font = createDefaultFont(storageService);
        }

        return font;
    }


    /**
     * Same resolution as the cell-style overload but for a collection summary, and without the
     * isLastOne bold override.
     */
    public static PdfFont createFont(StorageService storageService, ReportCollectionSummary rcs, ReplaceRegion region) throws Exception{
        PdfFont font = null;
        String fontTypeStr = String.valueOf(rcs.fontName);
        if(! Objects.equal("PMingLiU-ExtB",fontTypeStr)){
            if ((rcs.fontStyle & PDFFontStyle.Bold.getValue()) > 0) {
                fontTypeStr +=  " Bold";
            }
            if ((rcs.fontStyle & PDFFontStyle.Italic.getValue()) > 0) {
                fontTypeStr +=  " Italic";
            }
        }

        region.fName = fontTypeStr;
        fontTypeStr +=  ".ttf";
        Resource fontFile = storageService.loadIndexFile(fontTypeStr, "pdf_font_dir");
        if(fontFile != null && fontFile.exists()) {
            font = PdfFontFactory.createFont(fontFile.getFile().getAbsolutePath(), "Identity-H" , false);
        }else {
            font = createDefaultFont(storageService);
        }
        return font;
    }

    /**
     * 创建默认字体
     * @return
     */
    public static PdfFont createDefaultFont(StorageService storageService) throws Exception{
        PdfFont defaultPdfFont = null;

        // 默认字体名称
        String fontTypeStr = PDFFontType.Arial.getValue();
        fontTypeStr += ".ttf";
        Resource fontFile = storageService.loadIndexFile(fontTypeStr, "pdf_font_dir");
        if(fontFile.exists()){
            // This fallback uses Identity-H without embedding, unlike the Cp1252 embedded default
            // built in PDFCellAlign.
            defaultPdfFont = PdfFontFactory.createFont(fontFile.getFile().getAbsolutePath(), "Identity-H" , false);
        }else {
            throw new Exception("font not font");
        }

        return defaultPdfFont;
    }

}
