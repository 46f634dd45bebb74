// Stand-in for iText 7 (com.itextpdf; licence: not to be used in this project), written over Apache PDFBox 2.0.x.
// Own code with only the members that consultants_quoted/pdf and TenderPdfService call.
package com.itextpdf.layout.borders;

import com.itextpdf.kernel.colors.Color;

/** A dashed line: dashes and gaps three line widths long, at least 1 pt so thin lines still show as dashed. */
public class DashedBorder extends Border {

    public DashedBorder(Color color, float width) {
        super(color, width);
    }

    @Override
    protected float[] dashPattern(float width) {
        float dash = Math.max(1f, 3 * width);
        return new float[]{dash, dash};
    }
}
