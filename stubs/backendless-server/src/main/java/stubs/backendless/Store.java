/*
 * Stand-in for the Backendless cloud, written for this project's runs and tests: the data tables of
 * StandInServer. Each table is an H2 table in memory whose columns are added as values arrive.
 */
package stubs.backendless;

import com.google.gson.Gson;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

class Store {
    private static final Pattern MISSING = Pattern.compile("Column \"([^\"]+)\" not found");
    private static final Pattern NOT_NULL = Pattern.compile("!=\\s*null\\b", Pattern.CASE_INSENSITIVE);

    private final Connection db;
    private final Gson gson = new Gson();
    // table -> column -> type; "" marks a column so far only named in a query
    private final Map<String, Map<String, String>> types = new HashMap<>();
    // table -> relation columns, each holding the related Users objectId
    private final Map<String, Set<String>> relations = new HashMap<>();

    Store() throws SQLException {
        // registers the driver as this class loader sees it: each Robolectric sandbox loads its own copy
        org.h2.Driver.load();
        db = DriverManager.getConnection("jdbc:h2:mem:" + UUID.randomUUID() + ";DATABASE_TO_UPPER=FALSE;IGNORECASE=TRUE");
    }

    void close() throws SQLException {
        db.close();
    }

    Set<String> relations(String table) {
        return relations.getOrDefault(table, new HashSet<>());
    }

    /** The app's where clause as written, except the vendor's "x != null", which means IS NOT NULL. */
    List<Map<String, Object>> find(String table, String where, List<String> sortBy, int pageSize, int offset) throws SQLException {
        String sql = "SELECT * FROM " + q(table) + where(where) + " ORDER BY "
                + (sortBy.isEmpty() ? "\"created\"" : String.join(", ", sortBy)) + " LIMIT ? OFFSET ?";
        return query(table, sql, pageSize, offset);
    }

    int count(String table, String where) throws SQLException {
        return ((Number) query(table, "SELECT COUNT(*) AS n FROM " + q(table) + where(where)).get(0).get("n")).intValue();
    }

    Map<String, Object> findBy(String table, String column, Object value) throws SQLException {
        List<Map<String, Object>> rows = query(table, "SELECT * FROM " + q(table) + " WHERE " + q(column) + " = ?", value);
        return rows.isEmpty() ? null : rows.get(0);
    }

    void insert(String table, Map<String, Object> row) throws SQLException {
        List<String> names = new ArrayList<>();
        List<String> marks = new ArrayList<>();
        for (Map.Entry<String, Object> e : row.entrySet()) {
            column(table, e.getKey(), e.getValue());
            names.add(q(e.getKey()));
            marks.add("?");
        }
        update("INSERT INTO " + q(table) + " (" + String.join(", ", names) + ") VALUES (" + String.join(", ", marks) + ")", row.values().toArray());
    }

    int update(String table, String objectId, Map<String, Object> row) throws SQLException {
        List<String> sets = new ArrayList<>();
        List<Object> values = new ArrayList<>();
        for (Map.Entry<String, Object> e : row.entrySet()) {
            column(table, e.getKey(), e.getValue());
            sets.add(q(e.getKey()) + " = ?");
            values.add(e.getValue());
        }
        values.add(objectId);
        return update("UPDATE " + q(table) + " SET " + String.join(", ", sets) + " WHERE \"objectId\" = ?", values.toArray());
    }

    int remove(String table, String objectId) throws SQLException {
        table(table);
        return update("DELETE FROM " + q(table) + " WHERE \"objectId\" = ?", objectId);
    }

    int relate(String table, String column, String parentId, String childId) throws SQLException {
        column(table, column, childId);
        relations.computeIfAbsent(table, t -> new HashSet<>()).add(column);
        return update("UPDATE " + q(table) + " SET " + q(column) + " = ? WHERE \"objectId\" = ?", childId, parentId);
    }

    private String where(String where) {
        return where == null || where.trim().isEmpty() ? "" : " WHERE " + NOT_NULL.matcher(where).replaceAll("IS NOT NULL");
    }

    /** Runs a query; a column it names that was never stored is added empty and the query runs again. */
    private List<Map<String, Object>> query(String table, String sql, Object... values) throws SQLException {
        Map<String, String> columns = table(table);
        while (true) {
            try (PreparedStatement st = prepare(sql, values); ResultSet rs = st.executeQuery()) {
                List<Map<String, Object>> rows = new ArrayList<>();
                ResultSetMetaData meta = rs.getMetaData();
                while (rs.next()) {
                    Map<String, Object> row = new LinkedHashMap<>();
                    for (int i = 1; i <= meta.getColumnCount(); i++) {
                        String name = meta.getColumnLabel(i);
                        row.put(name, read(rs.getObject(i), columns.get(name)));
                    }
                    rows.add(row);
                }
                return rows;
            } catch (SQLException e) {
                Matcher m = MISSING.matcher(String.valueOf(e.getMessage()));
                if (e.getErrorCode() != 42122 || !m.find() || columns.containsKey(m.group(1))) throw e;
                update("ALTER TABLE " + q(table) + " ADD COLUMN " + q(m.group(1)) + " VARCHAR");
                columns.put(m.group(1), "");
            }
        }
    }

    private Object read(Object value, String type) {
        if (value instanceof Timestamp) return new Date(((Timestamp) value).getTime());
        if ("JSON".equals(type) && value != null) return integral(gson.fromJson((String) value, Object.class));
        return value;
    }

    /** JSON numbers come back as Integer where whole, so List<Integer> fields hold Integers. */
    private static Object integral(Object value) {
        if (value instanceof Double && (Double) value == Math.rint((Double) value)) return ((Double) value).intValue();
        if (value instanceof List) {
            List<Object> list = new ArrayList<>();
            for (Object o : (List<?>) value) list.add(integral(o));
            return list;
        }
        if (value instanceof Map) {
            Map<Object, Object> map = new LinkedHashMap<>();
            for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) map.put(e.getKey(), integral(e.getValue()));
            return map;
        }
        return value;
    }

    private Map<String, String> table(String table) throws SQLException {
        Map<String, String> columns = types.get(table);
        if (columns == null) {
            update("CREATE TABLE " + q(table) + " (\"objectId\" VARCHAR PRIMARY KEY, \"ownerId\" VARCHAR, \"created\" TIMESTAMP, \"updated\" TIMESTAMP)");
            columns = new HashMap<>();
            columns.put("objectId", "VARCHAR");
            columns.put("ownerId", "VARCHAR");
            columns.put("created", "TIMESTAMP");
            columns.put("updated", "TIMESTAMP");
            types.put(table, columns);
        }
        return columns;
    }

    private void column(String table, String column, Object value) throws SQLException {
        Map<String, String> columns = table(table);
        String type = value instanceof Number ? "DOUBLE PRECISION" : value instanceof Boolean ? "BOOLEAN"
                : value instanceof Date ? "TIMESTAMP" : value instanceof Collection || value instanceof Map ? "JSON" : "VARCHAR";
        String sqlType = type.equals("JSON") ? "VARCHAR" : type;
        String known = columns.get(column);
        if (known == null) update("ALTER TABLE " + q(table) + " ADD COLUMN " + q(column) + " " + sqlType);
        else if (known.isEmpty()) update("ALTER TABLE " + q(table) + " ALTER COLUMN " + q(column) + " SET DATA TYPE " + sqlType);
        else return;
        columns.put(column, type);
    }

    private int update(String sql, Object... values) throws SQLException {
        try (PreparedStatement st = prepare(sql, values)) {
            return st.executeUpdate();
        }
    }

    private PreparedStatement prepare(String sql, Object... values) throws SQLException {
        PreparedStatement st = db.prepareStatement(sql);
        for (int i = 0; i < values.length; i++) {
            Object v = values[i];
            if (v instanceof Integer) st.setInt(i + 1, (Integer) v);
            else if (v instanceof Number) st.setDouble(i + 1, ((Number) v).doubleValue());
            else if (v instanceof Date) st.setTimestamp(i + 1, new Timestamp(((Date) v).getTime()));
            else if (v instanceof Collection || v instanceof Map) st.setString(i + 1, gson.toJson(v));
            else st.setObject(i + 1, v);
        }
        return st;
    }

    private static String q(String name) {
        return "\"" + name.replace("\"", "\"\"") + "\"";
    }
}
