/*
 * Resolves a project key, the project id alone, by finding the project in the main database for
 * the requested version. It then asks the service for that project's database directory.
 */
package com.gardevik.etender.evaluation.jsondb.nextDBLayer;

import com.gardevik.etender.common.jsondb.JsonDBTemplate;
import com.gardevik.etender.evaluation.domain.Project;
import com.gardevik.etender.evaluation.jsondb.DBUtil;
import com.gardevik.etender.evaluation.jsondb.JsonDBService;
import com.gardevik.etender.evaluation.upgradedomain.JsonDbUpgradeClass;

import java.io.File;
import java.util.Set;

public class ProjectLayer extends CreateDBLayer {

    @Override
    public Set<Class<?>> initProjectCollecion() {
        return DBUtil.initProjectCollecion();
    }

    @Override
    protected File findDBFilePath(String key, int historyVersion,JsonDBService jsonDBService) throws Exception {
        JsonDBTemplate dbConnection
                = jsonDBService.getMainJsonDBTemplate(historyVersion);
        if (dbConnection != null) {
            // The whole key must parse as an integer, otherwise NumberFormatException is thrown.
            Object project = dbConnection.findById(Integer.valueOf(key), Project.class);
            if (project != null) {
                return jsonDBService.findDBSource(JsonDBService.getDbPath(dbConnection, project));
            }
        }
        // Reached when the main template or the project is missing, and createDB turns it into an
        // exception.
        return null;
    }

    @Override
    protected JsonDbUpgradeClass.TableType tableType() {
        return JsonDbUpgradeClass.TableType.PROJECT;
    }

}
