/*
 * Builds a JsonDBTemplate for one database layer. A subclass finds the directory, and this class
 * picks the entity classes and the cipher, opens the template and creates each collection.
 * createDB stores the service's cipher key before getCipher reads it, so it is the only entry
 * point. For the current version the subclass's own class set is used. For older versions,
 * annotated upgrade classes are scanned, and for each collection the newest class at or below the
 * requested version is kept.
 */
package com.gardevik.etender.evaluation.jsondb.nextDBLayer;

import com.gardevik.etender.common.jsondb.JsonDBTemplate;
import io.jsondb.crypto.Default1Cipher;
import io.jsondb.crypto.ICipher;
import com.gardevik.etender.evaluation.domain.ID;
import com.gardevik.etender.evaluation.jsondb.DBUtil;
import com.gardevik.etender.evaluation.jsondb.JsonDBService;
import com.gardevik.etender.evaluation.upgradedomain.JsonDbUpgradeClass;
import com.gardevik.etender.evaluation.upgradedomain.JsonDbUpgradeVersion;
import com.google.common.collect.Sets;

import java.io.File;
import java.security.GeneralSecurityException;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.reflections.Reflections;

public abstract class CreateDBLayer {

    /**
     * Overwritten on every createDB call and read by getCipher during that same call.
     */
    private String cipherKey;

    public JsonDBTemplate createDB(String key, int historyVersion, JsonDBService jsonDBService) throws Exception {
        cipherKey = jsonDBService.cipherKey;
        File dbFilesLocation = findDBFilePath(key, historyVersion,jsonDBService);

        // A null location means the subclass could not resolve the key. Both null and a missing
        // directory end in the exception.
        if (dbFilesLocation != null && dbFilesLocation.exists()) {
            return createDbConnection(dbFilesLocation, historyVersion);
        } else {
            throw new Exception("create JsonDBTemplate failed, because location file is null");
        }
    }

    protected ICipher getCipher() throws GeneralSecurityException {
        return new Default1Cipher(cipherKey);
    }

    protected abstract JsonDbUpgradeClass.TableType tableType();

    /**
     * 查找对应的db文件地址
     *
     */
    protected abstract File findDBFilePath(String key, int historyVersion,JsonDBService jsonDBService) throws Exception;

    /**
     * 初始化集合表
     */
    public abstract Set<Class<?>> initProjectCollecion();

    private Set<Class<?>> getDbInitClasses(int historyVersion) {
        Set<Class<?>> initClasses = null;
        // Only older versions take the annotation scan. ID is added there because the scanned set
        // holds upgrade classes only; add works because HistoryClassSet.values returns a new
        // mutable HashSet.
        if (historyVersion == JsonDBService.CURRENT_VERSION) {
            initClasses = initProjectCollecion();
        } else {
            initClasses = loadDBHistoryClass(historyVersion);
            initClasses.add(ID.class);
        }
        return initClasses;
    }

    private JsonDBTemplate createDbConnection(File dbFilesLocation, int historyVersion) throws GeneralSecurityException {
        // 通过集合上得版本号获取相应的集合实体,获取集合实体list
        Set<Class<?>> initClasses = getDbInitClasses(historyVersion);
        JsonDBTemplate dbConnection
                = new JsonDBTemplate(dbFilesLocation.getPath(), initClasses, getCipher());
        // init collections
        for (Class<?> clazz : initClasses) {
            // Runs after the template exists, once for each chosen entity class.
            DBUtil.createCollection(dbConnection, clazz);
        }
        return dbConnection;
    }

    private  Set<Class<?>> loadDBHistoryClass(int version) {
        HistoryClassSet initClasses = new HistoryClassSet();
        Reflections reflections
                = new Reflections(JsonDBService.UPGRADESCANPACKAGE);
        Set<Class<?>> docClasses
                = reflections.getTypesAnnotatedWith(JsonDbUpgradeVersion.class);
        for (Class<?> clazz : docClasses) {
            int clazzVersion = clazz.getAnnotation(JsonDbUpgradeVersion.class).version();
            JsonDbUpgradeClass anno = clazz.getAnnotation(JsonDbUpgradeClass.class);
            Set<JsonDbUpgradeClass.TableType> types = new HashSet<>();
            Collections.addAll(types, anno.tableType());

            // A class counts only if its version is not above the requested one and its annotation
            // lists this layer's table type. For example, with classes for one collection at
            // versions 1, 3 and 5 and a request for 4, versions 1 and 3 are appended and 3 wins.
            if (clazzVersion <= version) {
                String collection = anno.collection();
                if (types.contains(tableType())) {
                    initClasses.append(collection, clazzVersion, clazz);
                }
            }
        }
        return initClasses.values();
    }

    static class HistoryClass {
        public int version;
        public Class<?> clazz;
    }

    static class HistoryClassSet {
        Map<String, HistoryClass> classes = new HashMap<>();

        /**
         * Keeps one entry per collection name, replacing it only with a strictly higher version,
         * so on a tie the class appended first stays.
         */
        public void append(String collection, int version, Class<?> clazz) {
            HistoryClass hc = classes.get(collection);
            if (hc == null) {
                hc = new HistoryClass();
                hc.version = version;
                hc.clazz = clazz;
                classes.put(collection, hc);
                return;
            }
            if (version > hc.version) {
                hc.version = version;
                hc.clazz = clazz;
            }
        }

        /**
         * Yields one class per collection, the highest version kept by append.
         */
        public Set<Class<?>> values() {
            Set<Class<?>> ret = Sets.newHashSet();
            for (HistoryClass hc : classes.values()) {
                ret.add(hc.clazz);
            }
            return ret;
        }
    }

}
