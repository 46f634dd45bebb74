/*
 * Resolves keys of the form "projectId/round". It looks the project up in the main database for
 * the requested version, then returns the round directory beneath that project's path.
 */
package com.gardevik.etender.evaluation.jsondb.nextDBLayer;

import com.gardevik.etender.common.jsondb.JsonDBTemplate;
import com.gardevik.etender.evaluation.domain.Project;
import com.gardevik.etender.evaluation.jsondb.DBUtil;
import com.gardevik.etender.evaluation.jsondb.JsonDBService;
import com.gardevik.etender.evaluation.upgradedomain.JsonDbUpgradeClass;

import java.io.File;
import java.util.Set;

public class MutiRoundLayer extends CreateDBLayer {

    @Override
    public Set<Class<?>> initProjectCollecion() {
        return DBUtil.initMutiRoundCollecion();
    }

    @Override
    protected File findDBFilePath(String key, int historyVersion, JsonDBService jsonDBService) throws Exception {
        // For example, "12/3" looks up project 12 and uses "3" as the directory name under
        // jsondb/<project path>/. A non-numeric first part makes Integer.valueOf throw
        // NumberFormatException.
        String[] paths = key.split("/");

        JsonDBTemplate dbConnection
                = jsonDBService.getMainJsonDBTemplate(historyVersion);
        if (dbConnection != null) {
            Object project = dbConnection.findById(Integer.valueOf(paths[0]), Project.class);
            if (project != null) {
                return findMutiDBSource(JsonDBService.getDbPath(dbConnection, project), paths[1], jsonDBService);
            }
        }
        // Returned when the main template or the project is missing; createDB then raises its
        // exception.
        return null;
    }

    @Override
    protected JsonDbUpgradeClass.TableType tableType() {
        return JsonDbUpgradeClass.TableType.MUTIROUND;
    }

    private File findMutiDBSource(String projectPath, String stagePath,JsonDBService jsonDBService) {
        // The round part is the directory name and "jsondb/<projectPath>/" is its parent path.
        return jsonDBService.storageService.createFileDir(
                stagePath, "jsondb" + File.separator + projectPath + File.separator);
    }

}
