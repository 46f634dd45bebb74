// Stand-in for iText 7 (com.itextpdf; licence: not to be used in this project), written over Apache PDFBox 2.0.x.
// Own code with only the members that consultants_quoted/pdf and TenderPdfService call.
package com.itextpdf.kernel.font;

import com.itextpdf.io.font.FontProgram;
import com.itextpdf.io.font.FontProgramFactory;

import java.io.IOException;

/**
 * Makes PdfFonts from TrueType files. Encoding "Identity-H" writes a composite (Type0) font that holds any character
 * of the file; any other encoding (the callers use "Cp1252") writes a simple TrueType font in WinAnsiEncoding.
 * The font is always embedded (Identity-H as a subset): a PDF with a non-embedded TrueType font shows differently on
 * each reader, so the embedded flag is not followed.
 */
public final class PdfFontFactory {

    private PdfFontFactory() {
    }

    public static PdfFont createFont(String fontPath, String encoding, boolean embedded) throws IOException {
        return createFont(FontProgramFactory.createFont(fontPath), encoding, embedded);
    }

    public static PdfFont createFont(FontProgram fontProgram, String encoding, boolean embedded) {
        if (fontProgram == null) {
            throw new IllegalArgumentException("fontProgram is null");
        }
        // Other code pages (Cp1250) also give WinAnsi here; iText uses the one named.
        return new PdfFont(fontProgram, "Identity-H".equalsIgnoreCase(encoding));
    }
}
