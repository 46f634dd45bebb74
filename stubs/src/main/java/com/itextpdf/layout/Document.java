// Stand-in for iText 7 (com.itextpdf; licence: not to be used in this project), written over Apache PDFBox 2.0.x.
// Own code with only the members that consultants_quoted/pdf and TenderPdfService call.
package com.itextpdf.layout;

import com.itextpdf.kernel.geom.PageSize;
import com.itextpdf.kernel.pdf.PdfDocument;
import com.itextpdf.layout.element.BlockElement;
import com.itextpdf.layout.element.BlockLayout;
import com.itextpdf.layout.renderer.RootRenderer;

import java.io.IOException;

/**
 * Draws paragraphs and tables onto the pages of a PdfDocument. Elements are placed where setFixedPosition puts
 * them (the callers place every element so); there is no flow from page to page.
 */
public class Document {

    private final PdfDocument pdfDocument;
    private final RootRenderer renderer = new RootRenderer();

    /**
     * @param pageSize size of pages added for flowing content (none are added here)
     * @param immediateFlush whether drawn content may be written out at once; drawing is always kept until close
     */
    public Document(PdfDocument pdfDocument, PageSize pageSize, boolean immediateFlush) {
        this.pdfDocument = pdfDocument;
    }

    /** draws the element on its page, on top of what is there */
    public Document add(BlockElement<?> element) {
        BlockLayout.drawFixed(element, pdfDocument);
        return this;
    }

    /** the renderer to measure elements under (Paragraph.createRendererSubTree().setParent(...)) */
    public RootRenderer getRenderer() {
        return renderer;
    }

    /** writes and closes the PDF document */
    public void close() throws IOException {
        pdfDocument.close();
    }
}
