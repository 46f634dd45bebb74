/*
 * Creates iText tables and single-span cells with dashed borders. One createTable places an empty
 * table at a fixed position on a page. The other fills a table row by row from a TableConfig grid,
 * building each cell through createCell and adding that grid entry's paragraph to it.
 */
package com.gardevik.etender.consultants_quoted.pdf.tool;

import com.gardevik.etender.consultants_quoted.pdf.dto.TableConfig;
import com.itextpdf.kernel.colors.ColorConstants;
import com.itextpdf.layout.borders.DashedBorder;
import com.itextpdf.layout.element.Cell;
import com.itextpdf.layout.element.Paragraph;
import com.itextpdf.layout.element.Table;
import com.itextpdf.layout.property.VerticalAlignment;

public class PDFTable {

    public static Table createTable(float[] clos, int pageNumber, float left, float bottom) {
        // The column count comes from the array length and the width from the sum of its entries;
        // e.g. {50, 30, 20} gives three columns, 100 wide, placed at (left, bottom) on pageNumber.
        Table table = new Table(clos.length);
        table.setBorder(new DashedBorder(ColorConstants.WHITE , 0 ));
        float width = 0;
        for (float w : clos) {
            width += w;
        }
        table.setFixedPosition(pageNumber, left, bottom, width);
        return table;
    }

    public static Table createTable(TableConfig tableConfig) {
        Table table = new Table(tableConfig.colSize);
        table.setWidth(tableConfig.w);
        table.setBorder(new DashedBorder(ColorConstants.RED , 0.1f ));
        TableConfig.ParagraphConfig p = null;
        // Cells are added row-major, so replaceRegions must hold at least rowSize by colSize
        // entries.
        for (int x = 0; x < tableConfig.rowSize; x++) {
            for (int y = 0; y < tableConfig.colSize; y++) {
                p = tableConfig.replaceRegions[x][y];
                table.addCell(createCell(p.v).add(p.replaceRegion));
            }
        }
        return table;
    }

    public static Cell createCell(VerticalAlignment v) {
        return createCell(1, 1, v);
    }

    public static Cell createCell(VerticalAlignment v, float width, Paragraph p ){
        Cell cell = createCell(1, 1,v );
        cell.add(p);
        return cell;
    }

    /**
     * A null alignment leaves the cell at iText's default vertical alignment.
     */
    private static Cell createCell(int row, int col, VerticalAlignment v) {
        Cell cell = new Cell(row, col);
        cell.setBorder(new DashedBorder(ColorConstants.RED , 0.1f ));
        if (v != null) {
            cell.setVerticalAlignment(v);
        }
        return cell;
    }
}
