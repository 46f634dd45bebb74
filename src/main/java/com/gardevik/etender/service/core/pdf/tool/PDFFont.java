/*
 * Loads the TrueType font for a report cell from storage, picking the file by style. Both
 * createFont overloads append " Bold" and " Italic" to the configured font name according to the
 * style flags and record that name in region.fName. They then load "<name>.ttf" from pdf_font_dir
 * and fall back to Arial when that file is missing. PDFParagraph later reads region.fName to
 * decide whether to apply bold and italic itself.
 */
package com.gardevik.etender.service.core.pdf.tool;

import com.gardevik.etender.common.storage.StorageService;
import com.gardevik.etender.service.core.pdf.dto.ReplaceRegion;
import com.gardevik.etender.service.core.pdf.sqlit.bean.ReportCellStyle;
import com.gardevik.etender.service.core.pdf.sqlit.bean.ReportCollectionSummary;
import com.google.common.base.Objects;
import com.itextpdf.io.font.PdfEncodings;
import com.itextpdf.kernel.font.PdfFont;
import com.itextpdf.kernel.font.PdfFontFactory;

import org.springframework.core.io.Resource;

public class PDFFont {

    public enum PDFFontType {
        Arial("Arial"),
        ;

        private final String value;

        private PDFFontType(String value) {
            this.value = value;
        }

        public String getValue() {
            return this.value;
        }
    }

    /**
     * Bit values tested against fontStyle here and in PDFParagraph, where OverLine is drawn as a
     * line-through.
     */
    public enum PDFFontStyle {
        Bold(0x01),
        Italic(0x02),
        UnderLine(0x04),
        OverLine(0x08),
        ;

        private final int value;

        private PDFFontStyle(int value) {
            this.value = value;
        }

        public int getValue() {
            return this.value;
        }
    }

    public static PdfFont createFont(StorageService storageService, ReportCellStyle reportCellStyle,
                                     ReplaceRegion region) throws Exception {
        PdfFont font = null;
        // String.valueOf turns a null name into the text "null", so the lookup becomes "null.ttf".
        String fontTypeStr = String.valueOf(reportCellStyle.fontName);
        // 加粗或者斜体
        if (!Objects.equal("PMingLiU-ExtB", fontTypeStr)) {
            // The last row of a project group is always bold, whatever its style flags.
            if (reportCellStyle.isLastOne
                    || (reportCellStyle.fontStyle & PDFFontStyle.Bold.getValue()) > 0) {
                fontTypeStr += " Bold";
            }
            if ((reportCellStyle.fontStyle & PDFFontStyle.Italic.getValue()) > 0) {
                fontTypeStr += " Italic";
            }
        }
        // Set before the lookup, so it keeps the styled name even when the Arial fallback is
        // returned.
        region.fName = fontTypeStr;
        fontTypeStr += ".ttf";
        Resource fontFile = storageService.loadFile(fontTypeStr, "pdf_font_dir");
        if (fontFile != null && fontFile.exists()) {
            // Identity-H encoding without embedding, the same as createDefaultFont.
            font = PdfFontFactory.createFont(fontFile.getFile().getAbsolutePath(), PdfEncodings.IDENTITY_H, false);
        }else {
            font = createDefaultFont(storageService);
        }
        return font;
    }

    /**
     * Same as the overload above, but for summary rows, which have no last-row bold rule.
     */
    public static PdfFont createFont(StorageService storageService, ReportCollectionSummary rcs, ReplaceRegion region) throws Exception {
        PdfFont font = null;
        String fontTypeStr = String.valueOf(rcs.fontName);
        // 加粗或者斜体
        if (!Objects.equal("PMingLiU-ExtB", fontTypeStr)) {
            if ((rcs.fontStyle & PDFFontStyle.Bold.getValue()) > 0) {
                fontTypeStr += " Bold";
            }
            if ((rcs.fontStyle & PDFFontStyle.Italic.getValue()) > 0) {
                fontTypeStr += " Italic";
            }
        }
        region.fName = fontTypeStr;
        fontTypeStr += ".ttf";
        Resource fontFile = storageService.loadFile(fontTypeStr, "pdf_font_dir");
        if (fontFile != null && fontFile.exists()) {
            font = PdfFontFactory.createFont(fontFile.getFile().getAbsolutePath(), PdfEncodings.IDENTITY_H, false);
        }else {
            font = createDefaultFont(storageService);
        }
        return font;
    }


    /**
     * 生成默认字体
     *
     * @param storageService
     * @return
     * @throws Exception
     */
    public static PdfFont createDefaultFont(StorageService storageService) throws Exception {
        // Throws when Arial.ttf itself is missing, so the createFont callers fail only when both
        // the styled file and the fallback are absent.
        String fontTypeStr = PDFFontType.Arial.getValue();
        fontTypeStr += ".ttf";
        Resource fontFile = storageService.loadFile(fontTypeStr, "pdf_font_dir");
        if (fontFile.exists()) {
            return PdfFontFactory.createFont(fontFile.getFile().getAbsolutePath(), PdfEncodings.IDENTITY_H, false);
        }
        throw new Exception("font not font");
    }
}
