package tool.dao;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.tomcat.jdbc.pool.DataSource;
import org.apache.tomcat.jdbc.pool.DataSourceFactory;

/**
 * Starts DBPool from the settings file db.properties, and records which schema each table lives
 * in.
 */
public class InitialConn {
    /** table name to its schema */
    static Map<String, String> schemas = new HashMap<String, String>();

    /**
     * tables and schemaNames pair by index, and schemaNames must be at least as long. A later call
     * adds or overwrites entries but removes none.
     */
    public static void initial(List tables, List schemaNames) {
        DBPool.init(new DataSource(DataSourceFactory.parsePoolProperties(settings())));
        for (int i = 0; i < tables.size(); i++) {
            schemas.put((String) tables.get(i), (String) schemaNames.get(i));
        }
    }

    /** the settings file db.properties */
    static Properties settings() {
        Properties settings = new Properties();
        // A missing file gives a null stream, and load then throws NullPointerException, not
        // UncheckedIOException.
        try (InputStream in = InitialConn.class.getResourceAsStream("/db.properties")) {
            settings.load(in);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return settings;
    }
}
