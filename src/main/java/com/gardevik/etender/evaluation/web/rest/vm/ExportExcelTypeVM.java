/*
 * Carries the requested Excel export layout as an int and maps it to an enum: 1 selects
 * ONEBILLONESHEET, while any other value or a null view model selects ONEELEMENTONESHEET.
 */
package com.gardevik.etender.evaluation.web.rest.vm;

public class ExportExcelTypeVM {
    // 1 - ONEBILLONESHEET，其他 - ONEELEMENTONESHEET
    private int type;

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public enum ExportExcelType {
        ONEBILLONESHEET(1), ONEELEMENTONESHEET(2);
        private final int value;

        ExportExcelType(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        /**
         * For example, type 1 gives ONEBILLONESHEET, while type 2, the default 0 or any other
         * number gives ONEELEMENTONESHEET.
         */
        public static ExportExcelType getExportExcelType(ExportExcelTypeVM vm) {
            if (vm == null) return ONEELEMENTONESHEET;

            return vm.getType() == ONEBILLONESHEET.getValue() ? ONEBILLONESHEET : ONEELEMENTONESHEET;
        }
    }

    /**
     * Static shortcut to the same mapping, so callers need not name the nested enum.
     */
    public static ExportExcelType getType(ExportExcelTypeVM vm) {
        return ExportExcelType.getExportExcelType(vm);
    }
}
