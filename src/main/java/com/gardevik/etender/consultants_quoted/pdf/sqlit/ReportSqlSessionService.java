/*
 * Runs a SQL query against the data source qualified as sqlitdataSource and maps each row into a
 * new object of the requested class by matching column labels to public field names, ignoring
 * case. The field map is built once per call, each row gets a fresh instance through the
 * no-argument constructor, and setValue copies every matching column with a getter chosen from the
 * field's type. SQL errors are logged and rethrown as IllegalStateException, and reflection
 * failures are wrapped the same way, so callers only see unchecked exceptions.
 */
package com.gardevik.etender.consultants_quoted.pdf.sqlit;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.sql.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

/**
 * 读取招标文件 project.db (SQLite) 中的报表版式表 (ReportPage、ReportPageHeaders、ReportCellStyles ...)。
 * 连接取自 sqlitdataSource, 即当前线程 SqliteThreadLocal 所指的库文件 (调用前由 FileCacheServiceImp 切换)。
 */
@Service
public class ReportSqlSessionService {

    private final Logger log = LoggerFactory.getLogger(ReportSqlSessionService.class);

    private final DataSource dataSource;

    public ReportSqlSessionService(@Qualifier("sqlitdataSource") DataSource dataSource) {
        this.dataSource = dataSource;
    }

    /**
     * 执行查询, 每行转成一个 clazz 对象: 列名 (忽略大小写) 对应 clazz 的同名公有字段, 没有对应字段的列忽略
     *
     * @param sql   查询语句
     * @param clazz 结果类型 (sqlit.bean 下的类)
     */
    public <T> List<T> getDataFromConnection(String sql, Class<T> clazz) {
        List<T> result = Lists.newArrayList();
        // Built once per query rather than per row; keys are lower-cased field names.
        Map<String, Field> fields = fieldsOf(clazz);
        // Connection, statement and result set are closed in reverse order even when reading
        // fails.
        try (Connection connection = dataSource.getConnection();
             Statement statement = connection.createStatement();
             ResultSet rs = statement.executeQuery(sql)) {
            ResultSetMetaData meta = rs.getMetaData();
            int count = meta.getColumnCount();
            while (rs.next()) {
                // The class needs an accessible no-argument constructor; otherwise the reflective
                // exception becomes IllegalStateException.
                T bean = clazz.getDeclaredConstructor().newInstance();
                for (int i = 1; i <= count; i++) {
                    // The label honours SQL aliases; e.g. label "PageID" and field pageId both
                    // become "pageid". Columns without a field are skipped, and fields without a
                    // column keep their default values.
                    Field field = fields.get(meta.getColumnLabel(i).toLowerCase(Locale.ROOT));
                    if (field != null) {
                        setValue(bean, field, rs, i);
                    }
                }
                result.add(bean);
            }
        } catch (SQLException e) {
            log.error("report sql failed: {}", sql, e);
            throw new IllegalStateException("report sql failed: " + e.getMessage(), e);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot fill " + clazz.getName(), e);
        }
        return result;
    }

    private static Map<String, Field> fieldsOf(Class<?> clazz) {
        Map<String, Field> fields = Maps.newHashMap();
        for (Field field : clazz.getFields()) {
            // Only public, non-static, non-final fields are targets, and getFields includes
            // inherited public fields; if two names differ only in case, just one of them is kept.
            if (!Modifier.isStatic(field.getModifiers()) && !Modifier.isFinal(field.getModifiers())) {
                fields.put(field.getName().toLowerCase(Locale.ROOT), field);
            }
        }
        return fields;
    }

    private static void setValue(Object bean, Field field, ResultSet rs, int column) throws SQLException, IllegalAccessException {
        Class<?> type = field.getType();
        if (type == int.class || type == Integer.class) {
            int value = rs.getInt(column);
            // JDBC returns 0 for SQL NULL; a primitive field takes that 0, while a wrapper field
            // is left untouched when wasNull is true. The numeric and boolean branches below
            // follow the same rule, with false for a NULL boolean.
            if (type == int.class || !rs.wasNull()) {
                field.set(bean, value);
            }
        } else if (type == double.class || type == Double.class) {
            double value = rs.getDouble(column);
            if (type == double.class || !rs.wasNull()) {
                field.set(bean, value);
            }
        } else if (type == float.class || type == Float.class) {
            float value = rs.getFloat(column);
            if (type == float.class || !rs.wasNull()) {
                field.set(bean, value);
            }
        } else if (type == long.class || type == Long.class) {
            long value = rs.getLong(column);
            if (type == long.class || !rs.wasNull()) {
                field.set(bean, value);
            }
        } else if (type == boolean.class || type == Boolean.class) {
            boolean value = rs.getBoolean(column);
            if (type == boolean.class || !rs.wasNull()) {
                field.set(bean, value);
            }
        } else if (type == String.class) {
            // No null check is needed; getString already returns null for SQL NULL.
            field.set(bean, rs.getString(column));
        } else {
            // Other types get the driver's object as is; if it does not fit the field type,
            // field.set throws IllegalArgumentException, which reaches the caller unwrapped.
            field.set(bean, rs.getObject(column));
        }
    }
}
