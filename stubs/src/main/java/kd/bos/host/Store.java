/* Stand-in for the host platform: the store, an in-memory H2 database with a table per entity, entry and multi-value field. */
package kd.bos.host;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;

/**
 * Tables are created from all metadata on first use. New long ids start at 9000000000001, above
 * the ids that input data uses.
 */
public final class Store {

    private static final String URL = "jdbc:h2:mem:fcc;DB_CLOSE_DELAY=-1";
    private static final long FIRST_ID = 9000000000001L;

    private static Connection connection;
    private static long nextId = FIRST_ID;

    private Store() {
    }

    /** The H2 connection; tables are created at first use. */
    public static synchronized Connection connection() {
        if (connection == null) {
            try {
                connection = DriverManager.getConnection(URL);
            } catch (SQLException e) {
                throw new IllegalStateException(e);
            }
            createTables();
        }
        return connection;
    }

    /** Drops all data and tables and creates the tables again (for tests and new shell runs). */
    public static synchronized void reset() {
        update("DROP ALL OBJECTS");
        createTables();
        nextId = FIRST_ID;
    }

    /** New long ids. */
    public static synchronized long[] nextIds(int count) {
        long[] ids = new long[count];
        for (int i = 0; i < count; i++) {
            ids[i] = nextId++;
        }
        return ids;
    }

    /** Runs a query; values are taken as parameters. Dates come back as java.util.Date. */
    public static synchronized DataSet query(String sql, Object... params) {
        try (PreparedStatement ps = prepare(sql, params); ResultSet rs = ps.executeQuery()) {
            ResultSetMetaData md = rs.getMetaData();
            String[] names = new String[md.getColumnCount()];
            for (int i = 0; i < names.length; i++) {
                names[i] = md.getColumnLabel(i + 1);
            }
            List<Object[]> rows = new ArrayList<>();
            while (rs.next()) {
                Object[] row = new Object[names.length];
                for (int i = 0; i < names.length; i++) {
                    Object v = rs.getObject(i + 1);
                    row[i] = v instanceof Date ? Conv.toDate(v) : v instanceof BigDecimal ? plain((BigDecimal) v) : v;
                }
                rows.add(row);
            }
            return new DataSet(names, rows);
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage() + " [" + sql + "]", e);
        }
    }

    /** Runs an update or other statement; values are taken as parameters. */
    public static synchronized int update(String sql, Object... params) {
        try (PreparedStatement ps = prepare(sql, params)) {
            return ps.executeUpdate();
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage() + " [" + sql + "]", e);
        }
    }

    /** A decimal without trailing zeros (5.5000000000 gives 5.5, 10.0000000000 gives 10). */
    private static BigDecimal plain(BigDecimal v) {
        BigDecimal s = v.stripTrailingZeros();
        return s.scale() < 0 ? s.setScale(0) : s;
    }

    private static PreparedStatement prepare(String sql, Object[] params) throws SQLException {
        PreparedStatement ps = connection().prepareStatement(sql);
        for (int i = 0; params != null && i < params.length; i++) {
            Object v = params[i] instanceof DynamicObject ? ((DynamicObject) params[i]).getPkValue() : params[i];
            ps.setObject(i + 1, v instanceof Date ? new Timestamp(((Date) v).getTime()) : v);
        }
        return ps;
    }

    private static void createTables() {
        for (String id : Meta.ids()) {
            createTable(EntityMetadataCache.getDataEntityType(id));
        }
    }

    private static void createTable(DynamicObjectType type) {
        String table = type.getAlias();
        if (table == null) {
            return;
        }
        update("CREATE TABLE IF NOT EXISTS " + table + " (" + type.getPrimaryKey().getAlias() + " BIGINT PRIMARY KEY)");
        if (type.getParent() != null) {
            addColumn(table, type.getParent().getPrimaryKey().getAlias(), "BIGINT DEFAULT 0");
        }
        for (IDataEntityProperty p : type.getProperties()) {
            if (p instanceof DynamicCollectionProperty) {
                createTable(((DynamicCollectionProperty) p).getItemType());
            } else if (p != type.getPrimaryKey()) {
                addColumn(table, p.getAlias(), sqlType(p.getPropertyType()));
            }
        }
    }

    private static void addColumn(String table, String column, String sqlType) {
        update("ALTER TABLE " + table + " ADD COLUMN IF NOT EXISTS " + column + " " + sqlType);
    }

    private static String sqlType(Class<?> type) {
        if (type == String.class) {
            return "VARCHAR";
        } else if (type == Integer.class) {
            return "INT DEFAULT 0";
        } else if (type == Boolean.class) {
            return "BOOLEAN DEFAULT FALSE";
        } else if (type == Date.class) {
            return "TIMESTAMP";
        } else if (type == BigDecimal.class) {
            return "DECIMAL(23,10) DEFAULT 0";
        }
        return "BIGINT DEFAULT 0";
    }
}
