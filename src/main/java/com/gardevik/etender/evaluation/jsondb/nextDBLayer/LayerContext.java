/*
 * Chooses the CreateDBLayer for a key. The main key gets MainLayer; otherwise the number of "/"
 * separators decides between project and multi-round layers.
 */
package com.gardevik.etender.evaluation.jsondb.nextDBLayer;

import com.gardevik.etender.evaluation.jsondb.JsonDBService;

import java.util.Objects;

public class LayerContext {

    public static final int PROJECT = 0;
    public static final int MUTIROUND = 1;
    public static final int CONTRACTOR = 2;


    /**
     * db 所在层次介绍
     * main
     * project/
     * project/round/
     */
    public static CreateDBLayer getLayer(String key) {
        if (Objects.equals(key, JsonDBService.MAIN_DB)) {
            return new MainLayer();
        }
        // For example, "12" gives 0 (ProjectLayer) and "12/3" gives 1 (MutiRoundLayer). Deeper
        // keys fall to null. A trailing slash is dropped by split, so "12/" also counts as 0.
        int laryer = key.split("/").length - 1;
        switch (laryer) {
            case PROJECT: return new ProjectLayer();
            case MUTIROUND: return new MutiRoundLayer();
            default: return null;
        }
    }

}
