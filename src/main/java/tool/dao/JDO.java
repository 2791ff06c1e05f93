/*
 * Pairs one JDBC connection with the hash code it had when wrapped, either given directly or
 * checked out from DBPool by name. It runs updates built from a BizObject through
 * QueryFactory.prepare, and close hands the connection back to DBPool.
 */
package tool.dao;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Wraps one connection and remembers its hash code, which a closed connection may no longer
 * report.
 */
public class JDO {
    private static Logger logger = Logger.getLogger(JDO.class);
    private Connection con;
    private int concode;
    private String name;

    public JDO(Connection con) {
        this.con = con;
        // concode stays 0 when no connection was given, so toString then shows 0.
        if (con != null) {
            concode = con.hashCode();
        }
    }

    /** Takes a new connection from DBPool; it stays null while the pool is not up. */
    public JDO(String name) {
        this(open(name));
        this.name = name;
    }

    private static Connection open(String name) {
        try {
            return DBPool.getInstance().getConnection();
        } catch (IllegalStateException | SQLException e) {
            logger.warn("no connection for " + name + ": " + e);
            return null;
        }
    }

    public Connection getCon() {
        return con;
    }

    public int getConcode() {
        return concode;
    }

    public boolean isClosed() throws SQLException {
        return con == null || con.isClosed();
    }

    public void close() throws SQLException {
        DBPool.getInstance().releaseConnection(con);
    }

    /** update table set each field but id = ? ... where id = ? */
    public int update(BizObject b) throws SQLException {
        StringBuilder sql = new StringBuilder("update " + b.getTable() + " set ");
        List<Object> values = new ArrayList<Object>();
        for (Map.Entry<String, Object> field : b.fields.entrySet()) {
            // ID is left out of the set list and bound last for the where clause. For fields ID,
            // NAME, AGE the SQL is update t set NAME = ?, AGE = ? where id = ?, with the values in
            // that order.
            if (!field.getKey().equals("ID")) {
                sql.append(values.isEmpty() ? "" : ", ").append(field.getKey()).append(" = ?");
                values.add(field.getValue());
            }
        }
        sql.append(" where id = ?");
        values.add(b.fields.get("ID"));
        try (PreparedStatement ps = QueryFactory.prepare(con, sql.toString(), values)) {
            return ps.executeUpdate();
        }
    }

    @Override
    public String toString() {
        return "JDO " + name + " " + concode;
    }
}
