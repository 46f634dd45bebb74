// Stand-in for iText 7 (com.itextpdf; licence: not to be used in this project), written over Apache PDFBox 2.0.x.
// Own code with only the members that consultants_quoted/pdf and TenderPdfService call.
package com.itextpdf.layout.borders;

import com.itextpdf.kernel.colors.Color;

import java.io.IOException;

import org.apache.pdfbox.pdmodel.PDPageContentStream;

/** The line drawn around a table or a cell. A width of 0 draws nothing. */
public abstract class Border {

    private final Color color;
    private final float width;

    protected Border(Color color, float width) {
        this.color = color;
        this.width = width;
    }

    /** strokes the outline of the rectangle (x, y = bottom left), for the stand-in's layout code */
    public void drawAround(PDPageContentStream stream, float x, float y, float w, float h) throws IOException {
        if (width <= 0 || color == null) {
            return;
        }
        float[] rgb = color.getColorValue();
        stream.setStrokingColor(rgb[0], rgb[1], rgb[2]);
        stream.setLineWidth(width);
        stream.setLineDashPattern(dashPattern(width), 0);
        stream.addRect(x, y, w, h);
        stream.stroke();
        stream.setLineDashPattern(new float[0], 0);
    }

    /** dash and gap lengths; empty for a solid line */
    protected abstract float[] dashPattern(float width);
}
