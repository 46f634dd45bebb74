// Stand-in for iText 7 (com.itextpdf; licence: not to be used in this project), written over Apache PDFBox 2.0.x.
// Own code with only the members that consultants_quoted/pdf and TenderPdfService call.
package com.itextpdf.kernel.colors;

/** The named colours the callers use. */
public final class ColorConstants {

    /**
     * Only three of iText's colours.
     */
    public static final Color BLACK = new DeviceRgb(0f, 0f, 0f);
    public static final Color WHITE = new DeviceRgb(1f, 1f, 1f);
    public static final Color RED = new DeviceRgb(1f, 0f, 0f);

    private ColorConstants() {
    }
}
