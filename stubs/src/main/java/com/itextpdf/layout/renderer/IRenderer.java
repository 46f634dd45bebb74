// Stand-in for iText 7 (com.itextpdf; licence: not to be used in this project), written over Apache PDFBox 2.0.x.
// Own code with only the members that consultants_quoted/pdf and TenderPdfService call.
package com.itextpdf.layout.renderer;

import com.itextpdf.layout.layout.LayoutContext;
import com.itextpdf.layout.layout.LayoutResult;

/** Lays out one element (and its children) to find the room it needs. */
public interface IRenderer {

    /** @return this renderer */
    IRenderer setParent(IRenderer parent);

    LayoutResult layout(LayoutContext layoutContext);
}
