/*
 * Supplies per-column widths for bill pages: factory picks a width table by page kind and item
 * kind. getWidth turns a column-model string into a ColumnType through StaticConsts.getColumnType
 * and looks that type up in the table. Every table starts from the entries the BillItemColumnWidth
 * constructor puts, and each subclass constructor runs after it, so a subclass replaces only the
 * entries it names. A type with no entry gets width 10, while MarkInfoColumnWidth answers 8 for
 * any column.
 */
package com.gardevik.etender.evaluation.renderdatabuilder.pagebuilder;

import com.gardevik.etender.evaluation.convertor.StaticConsts;
import com.google.common.collect.Maps;

import java.util.Map;

public class ColumnWidthHelper {

    private ColumnWidthHelper() {
        throw new IllegalStateException("Utility class");
    }

    public interface ColumnWidth {
        double getWidth(String colModel);
    }

    private static class BillItemColumnWidth implements ColumnWidth {
        /**
         * Filled per instance by the constructors; because the base constructor runs first, a
         * subclass put for the same key overwrites the base value.
         */
        protected Map<StaticConsts.ColumnType, Double> typeWidthIndex = Maps.newHashMap();

        protected BillItemColumnWidth() {
            typeWidthIndex.put(StaticConsts.ColumnType.UNKNOWN, 8.0);
            typeWidthIndex.put(StaticConsts.ColumnType.SN, 6.70);
            typeWidthIndex.put(StaticConsts.ColumnType.BQCODE, 12.7);
            typeWidthIndex.put(StaticConsts.ColumnType.DESCRIPTION, 56.70);
            typeWidthIndex.put(StaticConsts.ColumnType.BD_ITEM, 8.95);
            typeWidthIndex.put(StaticConsts.ColumnType.BD_DESC, 50.70);
            typeWidthIndex.put(StaticConsts.ColumnType.BD_PERCENT, 8.95);
            typeWidthIndex.put(StaticConsts.ColumnType.BD_UNIT, 8.95);
            typeWidthIndex.put(StaticConsts.ColumnType.BD_RATE, 8.95);
            typeWidthIndex.put(StaticConsts.ColumnType.PAGENO, 12.7);
            typeWidthIndex.put(StaticConsts.ColumnType.PAGEREF, 12.7);
            typeWidthIndex.put(StaticConsts.ColumnType.TRADECODE, 12.7);
            typeWidthIndex.put(StaticConsts.ColumnType.ELEMENTCODE, 12.7);
            typeWidthIndex.put(StaticConsts.ColumnType.UNIT, 12.7);
            typeWidthIndex.put(StaticConsts.ColumnType.QTY, 12.7);
            typeWidthIndex.put(StaticConsts.ColumnType.RATE, 12.7);
            typeWidthIndex.put(StaticConsts.ColumnType.AMOUNT, 19.7);
            typeWidthIndex.put(StaticConsts.ColumnType.DOTS, 12.7);
            typeWidthIndex.put(StaticConsts.ColumnType.REMARKS, 15.7);
            typeWidthIndex.put(StaticConsts.ColumnType.DIFFERENCE, 19.7);
            typeWidthIndex.put(StaticConsts.ColumnType.DIFFERENCEPERCENT, 19.7);
        }

        @Override
        public double getWidth(String colModel) {
            Double width = typeWidthIndex.get(StaticConsts.getColumnType(colModel));
            // A type absent from the table yields null from the map, so the fallback 10 is
            // returned instead.
            return width == null ? 10 : width;
        }
    }

    /**
     * Puts the same DESCRIPTION width as the base, so its table equals the base table.
     */
    private static class NormalBill extends BillItemColumnWidth {

        private NormalBill() {
            typeWidthIndex.put(StaticConsts.ColumnType.DESCRIPTION, 56.70);
        }

    }

    /**
     * Widens DESCRIPTION from 56.70 to 70.70; all other widths stay as in the base.
     */
    private static class Preliminary extends BillItemColumnWidth {

        private Preliminary() {
            typeWidthIndex.put(StaticConsts.ColumnType.DESCRIPTION, 70.70);
        }
    }

    /**
     * 开办费汇总
     */
    private static class PreliminarySummary extends BillItemColumnWidth {
        private PreliminarySummary() {
            typeWidthIndex.put(StaticConsts.ColumnType.DESCRIPTION, 70.7);
        }

    }

    private static class ElementSummary extends BillItemColumnWidth {

        private ElementSummary() {
            typeWidthIndex.put(StaticConsts.ColumnType.DESCRIPTION, 56.70);
        }
    }

    /**
     * Same as the base except PAGENO, raised from 12.7 to 14.7.
     */
    private static class BillSummary extends BillItemColumnWidth {

        private BillSummary() {
            typeWidthIndex.put(StaticConsts.ColumnType.DESCRIPTION, 56.70);
            typeWidthIndex.put(StaticConsts.ColumnType.PAGENO, 14.7);
        }
    }

    /**
     * Like BillSummary, but AMOUNT drops from 19.7 to 12.7, so it ends narrower than REMARKS at
     * 15.7.
     */
    private static class FinalSummary extends BillItemColumnWidth {

        private FinalSummary() {
            typeWidthIndex.put(StaticConsts.ColumnType.DESCRIPTION, 56.70);
            typeWidthIndex.put(StaticConsts.ColumnType.PAGENO, 14.7);
            typeWidthIndex.put(StaticConsts.ColumnType.AMOUNT, 12.7);
        }
    }

    // pageKind: 1 normal bill, 2 element summary, 3 bill summary, 4 final summary; itemKind 2 is preliminaries
    public static ColumnWidth factory(int itemKind, int pageKind) {
        // A new instance is built on each call. For example factory(2, 3) gives PreliminarySummary
        // with DESCRIPTION 70.7, and factory(5, 4) gives FinalSummary because case 4 ignores
        // itemKind. Any pageKind outside 1 to 4 gives the plain base table.
        switch (pageKind) {
            case 1:
                return itemKind == 2 ?
                        new Preliminary() : new NormalBill();
            case 2:
                return itemKind == 2 ?
                        new PreliminarySummary() : new ElementSummary();
            case 3:
                return itemKind == 2 ?
                        new PreliminarySummary() : new BillSummary();
            case 4:
                return new FinalSummary();
            default:
                return new BillItemColumnWidth();
        }
    }

    public static class MarkInfoColumnWidth implements ColumnWidth {

        /**
         * Ignores the column model and gives every column width 8.
         */
        @Override
        public double getWidth(String colModel) {
            return 8;
        }
    }
}
