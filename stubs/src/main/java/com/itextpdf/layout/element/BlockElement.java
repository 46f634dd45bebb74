// Stand-in for iText 7 (com.itextpdf; licence: not to be used in this project), written over Apache PDFBox 2.0.x.
// Own code with only the members that consultants_quoted/pdf and TenderPdfService call.
package com.itextpdf.layout.element;

import com.itextpdf.kernel.colors.Color;
import com.itextpdf.kernel.font.PdfFont;
import com.itextpdf.layout.borders.Border;
import com.itextpdf.layout.property.TextAlignment;
import com.itextpdf.layout.property.VerticalAlignment;

import java.util.ArrayList;
import java.util.List;

/**
 * The properties of a block (paragraph, cell, table). Text properties (font, size, colour, alignment, spacing,
 * bold/italic/underline/line-through) not set on a block are taken from the block it sits in. Width and height are
 * those of the border box (padding included). The others belong to the block itself.
 */
public abstract class BlockElement<T extends BlockElement<T>> {

    // text properties, null = inherited
    PdfFont font;
    Float fontSize;
    Color fontColor;
    TextAlignment textAlignment;
    Float characterSpacing;
    Float wordSpacing;
    Boolean bold;
    Boolean italic;
    Boolean underline;
    Boolean lineThrough;

    // own properties
    Float width;
    /** at least this tall; a taller content makes the block taller */
    Float height;
    float marginTop;
    float marginRight;
    float marginBottom;
    float marginLeft;
    float paddingTop;
    float paddingRight;
    float paddingBottom;
    float paddingLeft;
    Color backgroundColor;
    Border border;
    VerticalAlignment verticalAlignment;
    Float fixedLeading;
    Float multipliedLeading;
    boolean keepTogether;
    Integer fixedPageNumber;
    float fixedLeft;
    float fixedBottom;

    /** Text and block children in order */
    final List<Object> children = new ArrayList<>();

    @SuppressWarnings("unchecked")
    final T self() {
        return (T) this;
    }

    public T setFont(PdfFont font) {
        this.font = font;
        return self();
    }

    public T setFontSize(float fontSize) {
        this.fontSize = fontSize;
        return self();
    }

    public T setFontColor(Color fontColor) {
        this.fontColor = fontColor;
        return self();
    }

    /** null keeps the inherited alignment (left by default) */
    public T setTextAlignment(TextAlignment textAlignment) {
        this.textAlignment = textAlignment;
        return self();
    }

    /** extra room after every character, in points */
    public T setCharacterSpacing(float characterSpacing) {
        this.characterSpacing = characterSpacing;
        return self();
    }

    /** extra room at every space, in points */
    public T setWordSpacing(float wordSpacing) {
        this.wordSpacing = wordSpacing;
        return self();
    }

    /** draws the glyphs thicker (for fonts without a bold file) */
    public T setBold() {
        this.bold = true;
        return self();
    }

    /** slants the glyphs (for fonts without an italic file) */
    public T setItalic() {
        this.italic = true;
        return self();
    }

    public T setUnderline() {
        this.underline = true;
        return self();
    }

    public T setLineThrough() {
        this.lineThrough = true;
        return self();
    }

    public T setWidth(float width) {
        this.width = width;
        return self();
    }

    public T setHeight(float height) {
        this.height = height;
        return self();
    }

    public T setMargin(float margin) {
        marginTop = marginRight = marginBottom = marginLeft = margin;
        return self();
    }

    public T setPadding(float padding) {
        paddingTop = paddingRight = paddingBottom = paddingLeft = padding;
        return self();
    }

    public T setPaddingTop(float paddingTop) {
        this.paddingTop = paddingTop;
        return self();
    }

    public T setPaddingRight(float paddingRight) {
        this.paddingRight = paddingRight;
        return self();
    }

    public T setPaddingBottom(float paddingBottom) {
        this.paddingBottom = paddingBottom;
        return self();
    }

    public T setPaddingLeft(float paddingLeft) {
        this.paddingLeft = paddingLeft;
        return self();
    }

    public T setBackgroundColor(Color backgroundColor) {
        this.backgroundColor = backgroundColor;
        return self();
    }

    public T setBorder(Border border) {
        this.border = border;
        return self();
    }

    /** where the content sits when the block is taller than it; null = top */
    public T setVerticalAlignment(VerticalAlignment verticalAlignment) {
        this.verticalAlignment = verticalAlignment;
        return self();
    }

    /**
     * Kept for the callers; it has no effect here, since the stand-in never splits a block over pages (it places
     * blocks at fixed positions only).
     */
    public T setKeepTogether(boolean keepTogether) {
        this.keepTogether = keepTogether;
        return self();
    }

    /**
     * Places the block on the given page (from 1) with the bottom left corner of its border box at (left, bottom),
     * in points from the page origin, and gives it that width.
     */
    public T setFixedPosition(int pageNumber, float left, float bottom, float width) {
        this.fixedPageNumber = pageNumber;
        this.fixedLeft = left;
        this.fixedBottom = bottom;
        this.width = width;
        return self();
    }
}
