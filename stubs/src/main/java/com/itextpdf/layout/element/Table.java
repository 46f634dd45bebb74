// Stand-in for iText 7 (com.itextpdf; licence: not to be used in this project), written over Apache PDFBox 2.0.x.
// Own code with only the members that consultants_quoted/pdf and TenderPdfService call.
package com.itextpdf.layout.element;

import java.util.ArrayList;
import java.util.List;

/**
 * Cells filled in row by row, numColumns to a row. Column widths follow the widths the cells' paragraphs ask for
 * (the widest in each column), scaled to the table width; columns whose paragraphs ask for none share what is left
 * (equal columns when none asks). A row is as tall as its tallest cell.
 */
public class Table extends BlockElement<Table> {

    final int numColumns;
    final List<Cell> cells = new ArrayList<>();

    public Table(int numColumns) {
        if (numColumns < 1) {
            throw new IllegalArgumentException("a table needs at least one column");
        }
        this.numColumns = numColumns;
    }

    public Table addCell(Cell cell) {
        cells.add(cell);
        return this;
    }
}
