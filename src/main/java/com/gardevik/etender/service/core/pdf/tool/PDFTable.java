/*
 * Creates iText tables and cells for placed report content. One builder fixes a table at a page
 * position, with its width taken from the column widths. The other fills a table row by row from a
 * TableConfig grid, putting each paragraph in a single-span cell with red dashed borders and an
 * optional vertical alignment.
 */
package com.gardevik.etender.service.core.pdf.tool;

import com.gardevik.etender.service.core.pdf.dto.TableConfig;
import com.itextpdf.kernel.colors.ColorConstants;
import com.itextpdf.layout.borders.DashedBorder;
import com.itextpdf.layout.element.Cell;
import com.itextpdf.layout.element.Paragraph;
import com.itextpdf.layout.element.Table;
import com.itextpdf.layout.property.VerticalAlignment;

/**
 * 处理表 Table/cell
 *
 */
public class PDFTable {

    /**
     * 表格构建
     *
     * @param clos
     * @param pageNumber
     * @param left
     * @param bottom
     * @return
     */
    public static Table createTable(float[] clos, int pageNumber, float left, float bottom) {
        Table table = new Table(clos.length);
        // A zero-width white border, so the table outline is not drawn visibly.
        table.setBorder(new DashedBorder(ColorConstants.WHITE, 0));
        float width = 0;
        // Example: widths {50, 30, 20} give three columns and a fixed width of 100.
        for (float w : clos) {
            width += w;
        }
        table.setFixedPosition(pageNumber, left, bottom, width);
        return table;
    }

    /**
     * 设置表格样式
     *
     * @param tableConfig 表格配置类
     * @throws Exception
     */
    public static Table createTable(TableConfig tableConfig) throws Exception {
        Table table = new Table(tableConfig.colSize);
        table.setWidth(tableConfig.w);
        table.setBorder(new DashedBorder(ColorConstants.RED, 0.1f));
        TableConfig.ParagraphConfig p = null;
        // Cells are added row by row, so replaceRegions must hold at least rowSize rows of colSize
        // entries. Because colSize also sets the table's column count, each pass of the outer loop
        // fills exactly one table row.
        for (int x = 0; x < tableConfig.rowSize; x++) {
            for (int y = 0; y < tableConfig.colSize; y++) {
                p = tableConfig.replaceRegions[x][y];
                table.addCell(createCell(p.v).add(p.replaceRegion));
            }
        }
        return table;
    }

    /**
     * 创建表格cell
     *
     * @param v 垂直对齐方式
     * @return
     */
    public static Cell createCell(VerticalAlignment v) {
        return createCell(1, 1, v);
    }

    public static Cell createCell(VerticalAlignment v, float width, Paragraph p) {
        Cell cell = createCell(1, 1, v);
        cell.add(p);
        return cell;
    }

    private static Cell createCell(int row, int col, VerticalAlignment v) {
        Cell cell = new Cell(row, col);
        cell.setBorder(new DashedBorder(ColorConstants.RED, 0.1f));
        // A null alignment leaves the cell's default vertical alignment in place.
        if (v == null) {
            return cell;
        }
        cell.setVerticalAlignment(v);
        return cell;
    }
}
