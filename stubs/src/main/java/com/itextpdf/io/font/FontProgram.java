// Stand-in for iText 7 (com.itextpdf; licence: not to be used in this project), written over Apache PDFBox 2.0.x.
// Own code with only the members that consultants_quoted/pdf and TenderPdfService call.
package com.itextpdf.io.font;

/**
 * A TrueType font file read into memory (the font program). Shared by every PdfFont made from the same file; each
 * PDF document embeds its own subset of it.
 */
public class FontProgram {

    private final String path;
    private final byte[] data;

    FontProgram(String path, byte[] data) {
        this.path = path;
        this.data = data;
    }

    /** the file the program was read from (canonical path) */
    public String getPath() {
        return path;
    }

    /** the bytes of the TrueType file; not to be modified */
    public byte[] getData() {
        return data;
    }
}
