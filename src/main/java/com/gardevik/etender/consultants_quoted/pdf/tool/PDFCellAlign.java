/*
 * Translates a packed integer of alignment bit flags into iText horizontal and vertical
 * alignments, and loads a fallback Arial font from storage. The CellAlign enum holds the flag
 * values. Horizontal flags sit in the low five bits (mask 0x1F) and vertical flags in 0x1E0, so
 * one int carries both. Each create method masks out its own half before testing flags.
 */
package com.gardevik.etender.consultants_quoted.pdf.tool;

import com.gardevik.etender.common.storage.StorageService;
import com.itextpdf.io.font.FontProgram;
import com.itextpdf.io.font.FontProgramFactory;
import com.itextpdf.kernel.font.PdfFont;
import com.itextpdf.kernel.font.PdfFontFactory;
import com.itextpdf.layout.property.TextAlignment;
import com.itextpdf.layout.property.VerticalAlignment;

import org.springframework.core.io.Resource;

// 单元格对齐方式
public class PDFCellAlign {

    /**
     * Leading and Trailing share values with Left and Right, so they cannot be told apart once
     * packed; AlignCenter 0x84 is HCenter 0x4 plus VCenter 0x80.
     */
    public enum CellAlign {
        AlignLeft(0x1),				// 向左对齐
        AlignLeading(0x1),			// 同AlignLeft
        AlignRight(0x2),			// 向右对齐
        AlignTrailing(0x2),			// 同AlignRight
        AlignHCenter(0x4),			// 单元格内容水平居中
        AlignJustify(0x8),			// 单元格内容两端对齐
        AlignAbsolute(0x10),			// 保留
        AlignHorizontal_Mask(0x1F),

        AlignTop(0x20),				// 向上对齐
        AlignBottom(0x40),			// 向底对齐
        AlignVCenter(0x80),			// 单元格内容垂直居中
        AlignBaseline(0x100),			// 以基线对齐
        AlignVertical_Mask(0x1E0),
        AlignCenter(0x84);			// 水平居中且垂直居中

        private final int value;

        CellAlign(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    /**
     * 创建单元格内容的水平对齐方式
     * @param align 输入的单元格对齐方式值
     * @return
     * @throws Exception
     */
    public static TextAlignment createCellTextAlignment(int align) throws Exception {
        // Flags are tested in the order Left, Right, HCenter, Justify and the first one set wins,
        // so 0x5 gives LEFT. With no horizontal bit set the result stays null. For AlignCenter,
        // 0x84 masks to 0x4 and gives CENTER.
        TextAlignment textAlignment = null;

        final int horizontalAlign = align & CellAlign.AlignHorizontal_Mask.getValue();
        if ((horizontalAlign & CellAlign.AlignLeft.getValue()) > 0) {
            textAlignment = TextAlignment.LEFT;
        } else if ((horizontalAlign & CellAlign.AlignRight.getValue()) > 0) {
            textAlignment = TextAlignment.RIGHT;
        } else if ((horizontalAlign & CellAlign.AlignHCenter.getValue()) > 0) {
            textAlignment = TextAlignment.CENTER;
        } else if ((horizontalAlign & CellAlign.AlignJustify.getValue()) > 0) {
            textAlignment = TextAlignment.JUSTIFIED;
        }

        return textAlignment;

    }

    /**
     * 创建单元格内容的垂直对齐方式
     * @param align 输入的单元格对齐方式值
     * @return
     * @throws Exception
     */
    public static VerticalAlignment createCellVerticalAlignment(int align) throws Exception {
        // Top, then Bottom, then VCenter are tested; Baseline alone, or a value with no vertical
        // bit, leaves the result null. For 0x84 the mask leaves 0x80, which gives MIDDLE.
        VerticalAlignment verticalAlignment = null;

        final int verticalAlign = align & CellAlign.AlignVertical_Mask.getValue();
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
     * 创建默认字体
     * @return
     */
    public static PdfFont createDefaultFont(StorageService storageService) throws Exception {
        PdfFont defaultPdfFont = null;

        // 默认字体名称
        String fontTypeStr = PDFFont.PDFFontType.Arial.getValue();
        fontTypeStr += ".ttf";
        // Looks up Arial.ttf in the "pdf_font_dir" location of the storage service; a missing file
        // raises an Exception instead of returning null.
        Resource fontFile = storageService.loadIndexFile(fontTypeStr, "pdf_font_dir");
        if (fontFile.exists()) {
            FontProgram program = FontProgramFactory.createFont(fontFile.getFile().getAbsolutePath());
            // Unlike PDFFont.createDefaultFont, this builds the font through a FontProgram with
            // the Cp1252 encoding and embedding turned on.
            defaultPdfFont = PdfFontFactory.createFont(program, "Cp1252", true);
        }else{
            throw new Exception("font not font");
        }

        return defaultPdfFont;
    }

}
