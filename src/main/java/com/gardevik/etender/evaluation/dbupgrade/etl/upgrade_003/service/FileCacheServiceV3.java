/*
 * Declares one operation: removing the file cached for the given id.
 */
package com.gardevik.etender.evaluation.dbupgrade.etl.upgrade_003.service;

public interface FileCacheServiceV3 {
    void removeProjectFileFromCache(int id);
}
