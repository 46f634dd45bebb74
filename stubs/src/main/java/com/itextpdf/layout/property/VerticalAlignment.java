// Stand-in for iText 7 (com.itextpdf; licence: not to be used in this project), written over Apache PDFBox 2.0.x.
// Own code with only the members that consultants_quoted/pdf and TenderPdfService call.
package com.itextpdf.layout.property;

/** Placement of a block's content when the block is taller than its content. */
public enum VerticalAlignment {
    TOP,
    MIDDLE,
    BOTTOM
}
