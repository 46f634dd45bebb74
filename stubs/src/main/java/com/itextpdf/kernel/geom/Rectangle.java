// Stand-in for iText 7 (com.itextpdf; licence: not to be used in this project), written over Apache PDFBox 2.0.x.
// Own code with only the members that consultants_quoted/pdf and TenderPdfService call.
package com.itextpdf.kernel.geom;

/** An axis-parallel rectangle in PDF user space (points, origin bottom left). */
public class Rectangle {

    private final float x;
    private final float y;
    private final float width;
    private final float height;

    public Rectangle(float x, float y, float width, float height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    /** a rectangle of the given size at the origin */
    public Rectangle(float width, float height) {
        this(0, 0, width, height);
    }

    public float getX() {
        return x;
    }

    public float getY() {
        return y;
    }

    public float getWidth() {
        return width;
    }

    public float getHeight() {
        return height;
    }
}
