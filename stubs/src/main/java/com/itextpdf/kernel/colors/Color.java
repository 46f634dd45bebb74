// Stand-in for iText 7 (com.itextpdf; licence: not to be used in this project), written over Apache PDFBox 2.0.x.
// Own code with only the members that consultants_quoted/pdf and TenderPdfService call.
package com.itextpdf.kernel.colors;

/** A colour in the RGB colour space, components 0..1. */
public abstract class Color {

    private final float[] rgb;

    protected Color(float red, float green, float blue) {
        this.rgb = new float[]{clamp(red), clamp(green), clamp(blue)};
    }

    /** the red, green and blue components, 0..1 (a copy) */
    public float[] getColorValue() {
        return rgb.clone();
    }

    private static float clamp(float v) {
        return Math.max(0f, Math.min(1f, v));
    }
}
