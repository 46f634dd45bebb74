// Stand-in for iText 7 (com.itextpdf; licence: not to be used in this project), written over Apache PDFBox 2.0.x.
// Own code with only the members that consultants_quoted/pdf and TenderPdfService call.
package com.itextpdf.layout.property;

/** Horizontal placement of the lines of a paragraph in its content box. */
public enum TextAlignment {
    /**
     * Lacks iText's JUSTIFIED_ALL.
     */
    LEFT,
    CENTER,
    RIGHT,
    /** every line but the last of a paragraph is stretched to the full width */
    JUSTIFIED
}
