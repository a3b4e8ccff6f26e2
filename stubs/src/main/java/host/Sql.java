// Host runner: the host's SQL database, an in-memory H2 database made from stubs' schema.sql.
package host;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

public final class Sql {

    private static Connection connection;
    private static int runs;

    private Sql() {
    }

    public static synchronized Connection connection() {
        try {
            if (connection == null) {
                // rowNum is a plain name here, as on the host's database (the paging SQL of the serial number query)
                connection = DriverManager.getConnection("jdbc:h2:mem:host" + (runs++) + ";MODE=MySQL;DB_CLOSE_DELAY=-1;NON_KEYWORDS=ROWNUM");
                try (InputStream in = Sql.class.getResourceAsStream("/schema.sql");
                     Statement statement = connection.createStatement()) {
                    String text = new Scanner(in, StandardCharsets.UTF_8.name()).useDelimiter("\\A").next();
                    for (String sql : text.split(";")) {
                        if (!sql.trim().isEmpty()) {
                            statement.execute(sql);
                        }
                    }
                }
            }
            return connection;
        } catch (Exception e) {
            throw new IllegalStateException("host database: " + e.getMessage(), e);
        }
    }

    /** Drops the database; the next use makes a new one from the schema. */
    public static synchronized void reset() {
        if (connection != null) {
            try {
                connection.close();
            } catch (SQLException ignored) {
                // a closed database is what reset wants
            }
            connection = null;
        }
    }

    /** Rows of every non-empty table, if the run used the database. */
    public static Map<String, Object> dump() {
        Map<String, Object> tables = new LinkedHashMap<>();
        if (connection == null) {
            return tables;
        }
        try (Statement statement = connection.createStatement();
             ResultSet names = statement.executeQuery("select table_name from information_schema.tables where table_schema = 'PUBLIC' order by table_name")) {
            List<String> list = new ArrayList<>();
            while (names.next()) {
                list.add(names.getString(1));
            }
            for (String table : list) {
                List<Object> rows = new ArrayList<>();
                try (Statement query = connection.createStatement(); ResultSet rs = query.executeQuery("select * from " + table)) {
                    while (rs.next()) {
                        Map<String, Object> row = new LinkedHashMap<>();
                        for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
                            row.put(rs.getMetaData().getColumnName(i).toLowerCase(), Json.value(rs.getObject(i), false));
                        }
                        rows.add(row);
                    }
                }
                if (!rows.isEmpty()) {
                    tables.put(table.toLowerCase(), rows);
                }
            }
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
        return tables;
    }

    public static void insert(String table, JSONArray records) {
        for (Object item : records) {
            JSONObject record = (JSONObject) item;
            List<String> columns = new ArrayList<>(record.keySet());
            String sql = "insert into " + table + " (" + String.join(", ", columns) + ") values ("
                    + String.join(", ", java.util.Collections.nCopies(columns.size(), "?")) + ")";
            try (PreparedStatement statement = connection().prepareStatement(sql)) {
                for (int i = 0; i < columns.size(); i++) {
                    statement.setObject(i + 1, Store.convert(record.get(columns.get(i))));
                }
                statement.executeUpdate();
            } catch (SQLException e) {
                throw new IllegalArgumentException(table + ": " + e.getMessage(), e);
            }
        }
    }
}
