/*
 * Layer for the main database. It always lives in the "mainjsondb" directory under "jsondb", uses
 * the main collection set and MAIN upgrade classes, and is opened without a cipher.
 */
package com.gardevik.etender.evaluation.jsondb.nextDBLayer;

import io.jsondb.crypto.ICipher;
import com.gardevik.etender.evaluation.jsondb.DBUtil;
import com.gardevik.etender.evaluation.jsondb.JsonDBService;
import com.gardevik.etender.evaluation.upgradedomain.JsonDbUpgradeClass;

import java.io.File;
import java.security.GeneralSecurityException;
import java.util.Set;

public class MainLayer extends CreateDBLayer {

    @Override
    protected ICipher getCipher() throws GeneralSecurityException {
        // Overrides the base cipher with null, so the stored cipher key has no effect for this
        // layer.
        return null;
    }

    @Override
    public Set<Class<?>> initProjectCollecion() {
        return DBUtil.initMainProjectCollecion();
    }

    @Override
    protected File findDBFilePath(String key, int historyVersion, JsonDBService jsonDBService) throws Exception {
        // Ignores key and historyVersion, so every version resolves to the same directory.
        return jsonDBService.storageService.createFileDir("mainjsondb",
                "jsondb" + File.separator);
    }

    @Override
    protected JsonDbUpgradeClass.TableType tableType() {
        return JsonDbUpgradeClass.TableType.MAIN;
    }

}
