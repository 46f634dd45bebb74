// Stand-in for iText 7 (com.itextpdf; licence: not to be used in this project), written over Apache PDFBox 2.0.x.
// Own code with only the members that consultants_quoted/pdf and TenderPdfService call.
package com.itextpdf.layout.element;

/** A table cell holding paragraphs; 2 pt padding on each side. It spans one row and one column. */
public class Cell extends BlockElement<Cell> {

    static final float DEFAULT_PADDING = 2f;

    /** @param rowspan must be 1 @param colspan must be 1 (the stand-in lays out no spanning cells) */
    public Cell(int rowspan, int colspan) {
        if (rowspan != 1 || colspan != 1) {
            throw new IllegalArgumentException("this stand-in lays out cells of one row and one column only");
        }
        setPadding(DEFAULT_PADDING);
    }

    public Cell add(Paragraph paragraph) {
        children.add(paragraph);
        return this;
    }
}
