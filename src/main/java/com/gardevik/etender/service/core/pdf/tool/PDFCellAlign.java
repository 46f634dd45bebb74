/*
 * Turns the integer alignment flags stored with report cells into iText layout alignments, and
 * loads a fallback Arial font. The CellAlign enum fixes the bit layout: low bits for horizontal
 * and higher bits for vertical alignment, with a mask for each half. Each converter masks its half
 * of the flags and returns the first alignment that matches in a fixed priority order, or null
 * when none matches.
 */
package com.gardevik.etender.service.core.pdf.tool;

import com.gardevik.etender.common.storage.StorageService;
import com.itextpdf.io.font.FontProgram;
import com.itextpdf.io.font.FontProgramFactory;
import com.itextpdf.kernel.font.PdfFont;
import com.itextpdf.kernel.font.PdfFontFactory;
import com.itextpdf.layout.property.TextAlignment;
import com.itextpdf.layout.property.VerticalAlignment;

import org.springframework.core.io.Resource;

/**
 * 对齐方式
 *
 */
public class PDFCellAlign {

    public enum CellAlign {

        AlignLeft(0x0001),
        AlignLeading(0x0001),
        AlignRight(0x0002),
        AlignTrailing(0x0002),
        AlignHCenter(0x0004),
        AlignJustify(0x0008),
        AlignAbsolute(0x0010),
        /**
         * The masks and AlignCenter are built from constants declared above them, which are
         * already initialized at this point; moving them above those constants would read null and
         * fail when the enum is initialized.
         */
        AlignHorizontal_Mask(AlignLeft.getValue() | AlignRight.getValue() | AlignHCenter.getValue()
                | AlignJustify.getValue() | AlignAbsolute.getValue()),
        AlignTop(0x0020),
        AlignBottom(0x0040),
        AlignVCenter(0x0080),
        AlignBaseline(0x0100),
        AlignVertical_Mask(AlignTop.getValue() | AlignBottom.getValue()
                | AlignBaseline.getValue() | AlignVCenter.getValue()),
        AlignCenter(AlignVCenter.getValue() | AlignHCenter.getValue());

        private final int value;

        private CellAlign(int value) {
            this.value = value;
        }

        public int getValue() {
            return this.value;
        }
    }

    /**
     * 生成cell的水平对齐
     *
     * @param align 对齐方式
     * @return TextAlignment
     * @throws Exception
     */
    public static TextAlignment createCellTextAlignment(int align) throws Exception {
        TextAlignment textAlignment = null;
        // The horizontal mask is 0x1F. For align 0x0082 (right plus vertical centre) this leaves
        // 0x02, so RIGHT is returned. When several bits are set, the order below decides, with
        // left first. A lone AlignAbsolute bit, or 0, gives null.
        int horizontalAlign = align & CellAlign.AlignHorizontal_Mask.getValue();
        if ((horizontalAlign &  CellAlign.AlignLeft.getValue()) > 0) {
            textAlignment = TextAlignment.LEFT;
        }
        else if ((horizontalAlign & CellAlign.AlignRight.getValue()) > 0) {
            textAlignment = TextAlignment.RIGHT;
        }
        else if ((horizontalAlign & CellAlign.AlignHCenter.getValue()) > 0){
            textAlignment = TextAlignment.CENTER;
        }
        else if ((horizontalAlign & CellAlign.AlignJustify.getValue()) > 0) {
            textAlignment = TextAlignment.JUSTIFIED;
        }
        return textAlignment;
    }

    /**
     * 生成垂直对齐
     *
     * @param align 对齐方式
     * @return VerticalAlignment
     * @throws Exception
     */
    public static VerticalAlignment createCellVerticalAlignment(int align) throws Exception {
        VerticalAlignment verticalAlignment= null;
        // The vertical mask is 0x1E0. AlignCenter (0x84) yields MIDDLE here, while AlignBaseline
        // alone matches no branch and gives null.
        int verticalAlign = align & CellAlign.AlignVertical_Mask.getValue();
        if ((align & CellAlign.AlignTop.getValue()) > 0) {
            verticalAlignment = VerticalAlignment.TOP;
        } else if ((verticalAlign & CellAlign.AlignBottom.getValue()) > 0) {
            verticalAlignment = VerticalAlignment.BOTTOM;
        } else if ((verticalAlign & CellAlign.AlignVCenter.getValue()) > 0) {
            verticalAlignment = VerticalAlignment.MIDDLE;
        }
        return verticalAlignment;
    }

    /**
     * Loads Arial.ttf from the pdf_font_dir storage location and builds an embedded font with
     * Cp1252 encoding, unlike PDFFont.createDefaultFont, which uses Identity-H without embedding;
     * throws when the file does not exist.
     */
    public static PdfFont createDefaultFont(StorageService storageService) throws Exception {
        String fontTypeStr = PDFFont.PDFFontType.Arial.getValue();
        fontTypeStr += ".ttf";
        Resource fontFile = storageService.loadFile(fontTypeStr, "pdf_font_dir");
        if (fontFile.exists()) {
            FontProgram fontProgram = FontProgramFactory.createFont(fontFile.getFile().getAbsolutePath());
            return PdfFontFactory.createFont(fontProgram, "Cp1252", true);
        }
        throw new Exception("font not font");
    }
}
