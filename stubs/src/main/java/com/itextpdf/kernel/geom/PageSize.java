// Stand-in for iText 7 (com.itextpdf; licence: not to be used in this project), written over Apache PDFBox 2.0.x.
// Own code with only the members that consultants_quoted/pdf and TenderPdfService call.
package com.itextpdf.kernel.geom;

/** A page size. */
public class PageSize extends Rectangle {

    /** ISO A4 in points */
    public static final PageSize A4 = new PageSize(595f, 842f);

    public PageSize(float width, float height) {
        super(width, height);
    }
}
