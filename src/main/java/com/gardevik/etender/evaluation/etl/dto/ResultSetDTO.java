/*
 * Pairs a query's ResultSet with the Statement that produced it, both fixed at construction, so
 * the caller that finishes reading can close the statement as well as the result set.
 */
package com.gardevik.etender.evaluation.etl.dto;

import java.sql.ResultSet;
import java.sql.Statement;

/**
 * 查询结果和它的 Statement, 用完由调用方关闭
 */
public class ResultSetDTO {

    private final Statement statement;

    private final ResultSet resultSet;

    public ResultSetDTO(Statement statement, ResultSet resultSet) {
        this.statement = statement;
        this.resultSet = resultSet;
    }

    public Statement getStatement() {
        return statement;
    }

    public ResultSet getResultSet() {
        return resultSet;
    }
}
