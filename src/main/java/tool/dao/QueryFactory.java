/*
 * Builds select SQL from a BizObject template, or takes SQL as given, and binds the values through
 * prepare. rows then turns each result row into a BizObject. JDO.update shares prepare, and rows
 * takes over the statement it is given and closes it.
 */
package tool.dao;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Reads rows as BizObjects: those of the template's table whose columns equal the fields set on
 * the template, or those of given SQL.
 */
public class QueryFactory {
    private BizObject template;

    public QueryFactory(BizObject template) {
        this.template = template;
    }

    public List query(Connection con) throws SQLException {
        StringBuilder sql = new StringBuilder("select * from " + template.getTable());
        List<Object> values = new ArrayList<Object>();
        for (Map.Entry<String, Object> field : template.fields.entrySet()) {
            // Each template field becomes an equality test joined by and. A template with no
            // fields gets no where clause and so reads every row of the table.
            sql.append(values.isEmpty() ? " where " : " and ").append(field.getKey()).append(" = ?");
            values.add(field.getValue());
        }
        return rows(template.getName(), prepare(con, sql.toString(), values));
    }

    public static List executeQuerySQL(String sql, Connection con) throws SQLException {
        return rows(null, prepare(con, sql, Collections.emptyList()));
    }

    public static int executeUpdateSQL(String sql, Connection con) throws SQLException {
        try (PreparedStatement ps = prepare(con, sql, Collections.emptyList())) {
            return ps.executeUpdate();
        }
    }

    static PreparedStatement prepare(Connection con, String sql, List<Object> values) throws SQLException {
        // A null connection, as a JDO is left with when the pool was down, becomes an SQLException
        // that names the SQL.
        if (con == null) {
            throw new SQLException("no connection for " + sql);
        }
        PreparedStatement ps = con.prepareStatement(sql);
        for (int i = 0; i < values.size(); i++) {
            // JDBC parameters are 1-based, so value i fills placeholder i + 1.
            ps.setObject(i + 1, values.get(i));
        }
        return ps;
    }

    private static List<BizObject> rows(String name, PreparedStatement ps) throws SQLException {
        // Declaring ps as a resource closes it together with the result set, even when
        // executeQuery fails.
        try (PreparedStatement statement = ps; ResultSet rs = statement.executeQuery()) {
            ResultSetMetaData meta = rs.getMetaData();
            List<BizObject> list = new ArrayList<BizObject>();
            while (rs.next()) {
                BizObject row = new BizObject(name);
                for (int c = 1; c <= meta.getColumnCount(); c++) {
                    // Column labels become field names, upper-cased by set, so getString("itemid")
                    // finds a column labelled ITEMID or itemid.
                    row.set(meta.getColumnLabel(c), rs.getObject(c));
                }
                list.add(row);
            }
            return list;
        }
    }
}
