// Stand-in for iText 7 (com.itextpdf; licence: not to be used in this project), written over Apache PDFBox 2.0.x.
// Own code with only the members that consultants_quoted/pdf and TenderPdfService call.
package com.itextpdf.kernel.colors;

/** DeviceRGB colour from components 0..1. */
public class DeviceRgb extends Color {

    public DeviceRgb(float red, float green, float blue) {
        super(red, green, blue);
    }
}
