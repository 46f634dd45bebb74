// Stand-in for iText 7 (com.itextpdf; licence: not to be used in this project), written over Apache PDFBox 2.0.x.
// Own code with only the members that consultants_quoted/pdf and TenderPdfService call.
package com.itextpdf.layout.layout;

/** The outcome of a layout: the area the element occupies (its whole height; the stand-in does not split elements). */
public class LayoutResult {

    private final LayoutArea occupiedArea;

    /**
     * Unlike iText, no layout status here.
     */
    public LayoutResult(LayoutArea occupiedArea) {
        this.occupiedArea = occupiedArea;
    }

    public LayoutArea getOccupiedArea() {
        return occupiedArea;
    }
}
