// Stand-in for iText 7 (com.itextpdf; licence: not to be used in this project), written over Apache PDFBox 2.0.x.
// Own code with only the members that consultants_quoted/pdf and TenderPdfService call.
package com.itextpdf.layout.element;

import com.itextpdf.layout.renderer.IRenderer;

/**
 * A block of text, wrapped into lines at spaces (and between CJK characters) to fit its width; '\n' starts a new
 * line. It may also hold paragraphs, stacked below each other. A new paragraph has 4 pt margins above and below
 * (setMargin changes them) and lines 1.35 times the font size apart.
 */
public class Paragraph extends BlockElement<Paragraph> {

    static final float DEFAULT_VERTICAL_MARGIN = 4f;

    public Paragraph() {
        marginTop = DEFAULT_VERTICAL_MARGIN;
        marginBottom = DEFAULT_VERTICAL_MARGIN;
    }

    public Paragraph(String text) {
        this();
        add(new Text(text));
    }

    public Paragraph add(Text text) {
        children.add(text);
        return this;
    }

    public Paragraph add(Paragraph paragraph) {
        children.add(paragraph);
        return this;
    }

    /** line distance = factor x font size */
    public Paragraph setMultipliedLeading(float factor) {
        this.multipliedLeading = factor;
        this.fixedLeading = null;
        return this;
    }

    /** line distance in points */
    public Paragraph setFixedLeading(float leading) {
        this.fixedLeading = leading;
        this.multipliedLeading = null;
        return this;
    }

    /** a renderer that measures this paragraph (see IRenderer.layout) */
    public IRenderer createRendererSubTree() {
        return new ParagraphRenderer(this);
    }
}
