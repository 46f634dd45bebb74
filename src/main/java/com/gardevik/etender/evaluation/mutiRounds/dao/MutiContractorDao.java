/*
 * Stores and finds contractor user records through the template the JSON store service returns at
 * call time. When no template is returned, writes do nothing and reads return null. Lookups by
 * user id go through a path query whose value is quoted by toXPathLiteral. Lookups by email pass
 * the email straight in as the document id.
 */
package com.gardevik.etender.evaluation.mutiRounds.dao;

import com.gardevik.etender.common.jsondb.JsonDBTemplate;
import com.gardevik.etender.evaluation.domain.UserInfo;
import com.gardevik.etender.evaluation.jsondb.JsonDBService;

import java.util.List;

import org.springframework.stereotype.Service;

@Service
public class MutiContractorDao {
    private final JsonDBService jsonDBService;

    public static final String TABLE_NAME = "UserInfo";

    public MutiContractorDao(JsonDBService jsonDBService) {
        this.jsonDBService = jsonDBService;
    }

    public List<UserInfo> save(List<UserInfo> inserts) {
        JsonDBTemplate dbConnection = this.jsonDBService.getJsonDBTemplate();
        if (dbConnection != null) {
            if (inserts != null) {
                // Upserts all records of the list in one call, naming UserInfo as the collection
                // type.
                dbConnection.upsert(inserts, UserInfo.class);
            }
        }
        return inserts;
    }

    public UserInfo save(UserInfo insert) {
        JsonDBTemplate dbConnection = this.jsonDBService.getJsonDBTemplate();
        if (dbConnection != null) {
            if (insert != null) {
                dbConnection.upsert(insert);
            }
        }
        return insert;
    }

    public UserInfo findByUserId(String userId) {
        JsonDBTemplate dbConnection = this.jsonDBService.getJsonDBTemplate();
        // For user id 42 the query becomes /.[userId='42'].
        String jxQuery = String.format("/.[userId=%s]", toXPathLiteral(userId));
        if (dbConnection != null) {
            return dbConnection.findOne(jxQuery, UserInfo.class);
        }
        return null;

    }

    // Quotes a value as an XPath string literal so quotes in it cannot alter the query.
    private static String toXPathLiteral(String value) {
        if (value == null || !value.contains("'")) {
            return "'" + value + "'";
        }
        // A value with a single quote but no double quote, such as O'Brien, becomes "O'Brien".
        if (!value.contains("\"")) {
            return "\"" + value + "\"";
        }
        // With both quote kinds, each single quote becomes its own double-quoted piece, so a'b"c
        // turns into concat('a',"'",'b"c').
        return "concat('" + value.replace("'", "',\"'\",'") + "')";
    }

    public UserInfo findByEmail(String email) {
        JsonDBTemplate dbConnection = this.jsonDBService.getJsonDBTemplate();
        if (dbConnection != null) {
            return dbConnection.findById(email, UserInfo.class);
        }
        return null;

    }

    public List<UserInfo> findAll() {
        JsonDBTemplate dbConnection = this.jsonDBService.getJsonDBTemplate();
        if (dbConnection != null) {
            return dbConnection.findAll(UserInfo.class);
        }
        return null;
    }

    public void delete(UserInfo userInfo) {
        JsonDBTemplate dbConnection = this.jsonDBService.getJsonDBTemplate();
        if (dbConnection != null) {
            dbConnection.remove(userInfo);
        }
    }

    public void deleteAll() {
        JsonDBTemplate dbConnection = this.jsonDBService.getJsonDBTemplate();
        if (dbConnection != null) {
            // Dropping and then recreating leaves an empty UserInfo collection in place, so later
            // reads and writes still find it.
            dbConnection.dropCollection(UserInfo.class);
            dbConnection.createCollection(UserInfo.class);
        }
    }
}
