/*
 * Reads, writes and removes bill records in the JSON database the service currently provides.
 * findById selects records by userId with a JXPath query, quoting the id as an XPath literal. When
 * no connection is available, writes and removes are skipped and findById returns null.
 */
package com.gardevik.etender.evaluation.contractorQuoted.dao;

import com.gardevik.etender.common.jsondb.JsonDBTemplate;
import com.gardevik.etender.evaluation.domain.UserBillRecord;
import com.gardevik.etender.evaluation.jsondb.JsonDBService;

import java.util.List;

import org.springframework.stereotype.Service;

@Service
public class ContractorRecordDao {
    private final JsonDBService jsonDBService;
    public static final String TABLE_NAME = "userBillRecord";

    public ContractorRecordDao(JsonDBService jsonDBService) {
        this.jsonDBService = jsonDBService;
    }
    public List<UserBillRecord> save(List<UserBillRecord> inserts) {
        JsonDBTemplate dbConnection = jsonDBService.getJsonDBTemplate();
        if (dbConnection == null || inserts == null) {
            return inserts;
        }
        // Upserts the whole list in one call, typed as UserBillRecord.
        dbConnection.upsert(inserts, UserBillRecord.class);
        return inserts;
    }

    public List<UserBillRecord> findById(String Id) {
        JsonDBTemplate dbConnection = jsonDBService.getJsonDBTemplate();
        if (dbConnection != null) {
            // For id u1 the query is /.[userId='u1'].
            String jxQuery = String.format("/.[userId=%s]", toXPathLiteral(Id));
            return dbConnection.find(jxQuery,UserBillRecord.class);
        } else {
            return null;
        }
    }

    // Quotes the value as an XPath string literal so it cannot alter the query
    private static String toXPathLiteral(String value) {
        // A null id becomes the literal 'null'.
        if (value == null || !value.contains("'")) {
            return "'" + value + "'";
        }
        if (!value.contains("\"")) {
            return "\"" + value + "\"";
        }
        // When the id has both quote kinds, it is split at each single quote, so a'b"c becomes
        // concat('a',"'",'b"c').
        return "concat('" + value.replace("'", "',\"'\",'") + "')";
    }

    public void delete(UserBillRecord bean){
        JsonDBTemplate dbConnection = jsonDBService.getJsonDBTemplate();
        if(dbConnection!=null){
            dbConnection.remove(bean);
        }
    }

    public void delete(List<UserBillRecord> beans){
        JsonDBTemplate dbConnection = jsonDBService.getJsonDBTemplate();
        if(dbConnection!=null){
            // Each record is removed with its own call.
            beans.forEach(bean->dbConnection.remove(bean));
        }
    }
}
