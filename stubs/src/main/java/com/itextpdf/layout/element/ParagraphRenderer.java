// Stand-in for iText 7 (com.itextpdf; licence: not to be used in this project), written over Apache PDFBox 2.0.x.
// Own code with only the members that consultants_quoted/pdf and TenderPdfService call.
package com.itextpdf.layout.element;

import com.itextpdf.kernel.geom.Rectangle;
import com.itextpdf.layout.layout.LayoutArea;
import com.itextpdf.layout.layout.LayoutContext;
import com.itextpdf.layout.layout.LayoutResult;
import com.itextpdf.layout.renderer.IRenderer;

/** Measures a paragraph: the occupied area is as tall as the whole paragraph with its margins. */
final class ParagraphRenderer implements IRenderer {

    private final Paragraph paragraph;
    private IRenderer parent;

    ParagraphRenderer(Paragraph paragraph) {
        this.paragraph = paragraph;
    }

    @Override
    public IRenderer setParent(IRenderer parent) {
        this.parent = parent;
        return this;
    }

    /**
     * Lays the paragraph out in the width of the offered area (or its own width, if set) and returns the area it
     * takes, aligned with the top left of the offered one. A paragraph taller than the area is not cut.
     */
    @Override
    public LayoutResult layout(LayoutContext layoutContext) {
        LayoutArea offered = layoutContext.getArea();
        Rectangle box = offered.getBBox();
        // the document sets no text properties, so under the root renderer (or none) the defaults apply
        BlockLayout.Block laid = BlockLayout.layoutBlock(paragraph, BlockLayout.Style.defaults(), box.getWidth());
        float height = laid.outerHeight();
        float width = laid.marginLeft + laid.width + laid.marginRight;
        // Unlike iText, which splits a paragraph too tall for the area, this stub lets the
        // occupied area reach below the offered one.
        Rectangle occupied = new Rectangle(box.getX(), box.getY() + box.getHeight() - height, width, height);
        return new LayoutResult(new LayoutArea(offered.getPageNumber(), occupied));
    }
}
