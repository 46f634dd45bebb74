/*
 * Connects to a PostgreSQL database described by ServerConfiguration and reads from it. getUrl
 * builds the JDBC url or returns NEW_USER. getConnection opens one shared connection on first use
 * or after it has closed, and every query helper obtains that connection itself. populate turns
 * rows into objects of a given class by matching column labels to field names through reflection,
 * with fastjson converting the types.
 */
package com.gardevik.etender.evaluation.etl;

import com.alibaba.fastjson.parser.ParserConfig;
import com.alibaba.fastjson.util.TypeUtils;
import com.gardevik.etender.config.ServerConfiguration;
import com.gardevik.etender.evaluation.etl.dto.ResultSetDTO;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * 旧版 PGsql 数据库的 JDBC 连接 (PGsql -> JsonDB 的 ETL 用)
 * 地址、端口、库名、用户取 ServerConfiguration; 所有实例共用一个连接 con
 */
@Component
public class DBUtil {
    private static final Logger log = LoggerFactory.getLogger(DBUtil.class);

    /**
     * 安装目录下没有旧版 PGsql 时的 url: 新用户, 不需要 ETL
     */
    public static final String NEW_USER = "new User";

    private static final String DRIVER = "org.postgresql.Driver";

    /**
     * One connection for the whole class, shared by every instance and caller; getConnection
     * replaces it only when it is null or closed.
     */
    public static Connection con;

    /**
     * 旧版 PGsql 的 JDBC url; 安装里没有旧版 PGsql 目录 (PgsqlDir) 时是新用户, 返回 "new User"
     */
    public String getUrl() {
        ServerConfiguration conf = ServerConfiguration.getInstance();
        String pgsqlDir = conf.getPgsqlDir();
        if (pgsqlDir == null || !new File(pgsqlDir).isDirectory()
            || conf.getPgsqlHost() == null || conf.getPgsqlPort() == null) {
            return NEW_USER;
        }
        return "jdbc:postgresql://" + conf.getPgsqlHost() + ":" + conf.getPgsqlPort() + "/" + conf.getEtenderDBName();
    }

    public Connection getConnection() throws ClassNotFoundException, SQLException {
        // The null-or-closed check and the reassignment run under the class lock, so two callers
        // cannot both see no connection and each open one.
        synchronized (DBUtil.class) {
            if (con == null || con.isClosed()) {
                // Loads the PostgreSQL driver class before DriverManager is asked for a
                // connection.
                Class.forName(DRIVER);
                ServerConfiguration conf = ServerConfiguration.getInstance();
                String url = getUrl();
                log.info("connect to pgsql: {}", url);
                con = DriverManager.getConnection(url, conf.getPgsqlUser(), conf.getPgsqlPassword());
            }
            return con;
        }
    }

    /**
     * 执行查询; 返回的 ResultSet 和 Statement 由调用方关闭
     */
    public ResultSetDTO getPGsqlResultSet(String sql) throws ClassNotFoundException, SQLException {
        Statement statement = getConnection().createStatement();
        try {
            // On success the statement is left open, because closing it would also close the
            // result set handed to the caller.
            return new ResultSetDTO(statement, statement.executeQuery(sql));
        } catch (SQLException e) {
            statement.close();
            throw e;
        }
    }

    /**
     * 当前 schema 下是否有这张表 (表名不带引号, 按小写比较)
     */
    public boolean isTableExists(String tableName) throws ClassNotFoundException, SQLException {
        String sql = "select count(*) from information_schema.tables where table_schema = current_schema() and table_name = ?";
        try (PreparedStatement statement = getConnection().prepareStatement(sql)) {
            // The table name is bound as a parameter rather than joined into the SQL. It is
            // lowercased because PostgreSQL stores unquoted names in lowercase, so
            // isTableExists("BillItem") looks for billitem.
            statement.setString(1, tableName.toLowerCase());
            try (ResultSet resultSet = statement.executeQuery()) {
                return resultSet.next() && resultSet.getInt(1) > 0;
            }
        }
    }

    /**
     * 把查询结果的每一行按列名填到 clazz 的同名字段 (不分大小写, 忽略下划线), 没有对应字段的列跳过
     */
    public <T> List<T> populate(ResultSet resultSet, Class<T> clazz) throws InstantiationException, IllegalAccessException, SQLException {
        List<T> ret = Lists.newArrayList();
        Map<String, Field> fields = fieldsOf(clazz);
        ResultSetMetaData metaData = resultSet.getMetaData();
        int columnCount = metaData.getColumnCount();
        // Fields are looked up once per column before any row is read. The array has columnCount +
        // 1 slots so JDBC's 1-based column index can be used directly, with slot 0 left empty.
        Field[] columnFields = new Field[columnCount + 1];
        for (int i = 1; i <= columnCount; i++) {
            // Labels and field names are both normalized, so column bill_item_id and field
            // billItemId both become billitemid and match; a column with no match gets null and is
            // skipped.
            columnFields[i] = fields.get(normalize(metaData.getColumnLabel(i)));
        }
        while (resultSet.next()) {
            // clazz needs a no-argument constructor that this code can call; otherwise newInstance
            // throws InstantiationException or IllegalAccessException.
            T obj = clazz.newInstance();
            for (int i = 1; i <= columnCount; i++) {
                Field field = columnFields[i];
                if (field == null) {
                    continue;
                }
                Object value = resultSet.getObject(i);
                Object cast = value == null ? null : TypeUtils.cast(value, field.getGenericType(), ParserConfig.getGlobalInstance());
                // A SQL NULL cannot be stored in a primitive field because Field.set would throw,
                // so such a field keeps its default, such as 0 or false.
                if (cast == null && field.getType().isPrimitive()) {
                    continue;
                }
                field.set(obj, cast);
            }
            ret.add(obj);
        }
        return ret;
    }

    private static Map<String, Field> fieldsOf(Class<?> clazz) {
        Map<String, Field> fields = Maps.newHashMap();
        // Walks from clazz up through its superclasses. putIfAbsent keeps the first field found,
        // so a subclass field wins over a superclass field that normalizes to the same name.
        for (Class<?> c = clazz; c != null && c != Object.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                int modifiers = field.getModifiers();
                // Static and final fields are never filled from a row.
                if (Modifier.isStatic(modifiers) || Modifier.isFinal(modifiers)) {
                    continue;
                }
                field.setAccessible(true);
                fields.putIfAbsent(normalize(field.getName()), field);
            }
        }
        return fields;
    }

    private static String normalize(String name) {
        return name.replace("_", "").toLowerCase();
    }
}
