// Stand-in for iText 7 (com.itextpdf; licence: not to be used in this project), written over Apache PDFBox 2.0.x.
// Own code with only the members that consultants_quoted/pdf and TenderPdfService call.
package com.itextpdf.layout.renderer;

import com.itextpdf.layout.layout.LayoutContext;
import com.itextpdf.layout.layout.LayoutResult;

/**
 * The renderer of a whole document: the parent that element renderers are measured under. The document sets no
 * text properties of its own here, so children inherit the defaults (Helvetica 12 pt, black).
 */
public class RootRenderer implements IRenderer {

    @Override
    public IRenderer setParent(IRenderer parent) {
        throw new IllegalStateException("the root renderer has no parent");
    }

    /** The document is not laid out as a whole: elements are placed one by one with Document.add. */
    @Override
    public LayoutResult layout(LayoutContext layoutContext) {
        // iText throws IllegalStateException here; this stub throws UnsupportedOperationException.
        throw new UnsupportedOperationException("a document is laid out element by element (Document.add)");
    }
}
