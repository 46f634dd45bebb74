// Stand-in for iText 7 (com.itextpdf; licence: not to be used in this project), written over Apache PDFBox 2.0.x.
// Own code with only the members that consultants_quoted/pdf and TenderPdfService call.
package com.itextpdf.layout.element;

/** A piece of text in a paragraph; it is set in the paragraph's font, size and colour. */
public class Text {

    private String text;

    public Text(String text) {
        this.text = text;
    }

    /** changes the text (also of a paragraph already built around it) */
    public void setText(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }
}
