package com.wm.app.prt.storage;

import com.wm.app.b2b.server.ISRuntimeException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

/**
 * Brings the process engine and process audit databases to the schema this version ships
 * (sql/prt-engine-schema.sql and sql/prt-audit-schema.sql on the classpath). It runs first at
 * every startup; every schema statement creates only what is missing, so running it again
 * changes nothing. The schema level is then recorded in INSTALLED_COMPONENT ('PRE' engine,
 * 'PRA' audit). A pool that is not configured or cannot be reached is skipped; the health
 * checks report it later.
 */
public final class Migrate {

    /** Schema levels written by this version. */
    public static final int ENGINE_SCHEMA_LEVEL = 1;
    public static final int AUDIT_SCHEMA_LEVEL = 1;

    private static final String ENGINE_SCHEMA = "/sql/prt-engine-schema.sql";
    private static final String AUDIT_SCHEMA = "/sql/prt-audit-schema.sql";

    private static final String LEVEL_SEL = "select COMPONENT_LEVEL from INSTALLED_COMPONENT where COMPONENT_CD = ?";
    private static final String LEVEL_UPD = "update INSTALLED_COMPONENT set COMPONENT_LEVEL = ? where COMPONENT_CD = ?";
    private static final String LEVEL_INS = "insert into INSTALLED_COMPONENT (COMPONENT_CD,COMPONENT_LEVEL) values (?,?)";

    private Migrate() {}

    public static void migrateDatabase() throws SQLException, IOException {
        // Engine first. An exception there ends the startup migration before the audit database is
        // touched.
        migrate(true, ENGINE_SCHEMA, "PRE", ENGINE_SCHEMA_LEVEL);
        migrate(false, AUDIT_SCHEMA, "PRA", AUDIT_SCHEMA_LEVEL);
    }

    private static void migrate(boolean engine, String schema, String component, int level)
        throws SQLException, IOException {
        Connection conn;
        try {
            conn = engine ? StorageJDBC.connectToProcessEngine() : StorageJDBC.connectToProcessAudit();
        } catch (ISRuntimeException e) {
            return;
        }
        if (conn == null) {
            return;
        }
        try {
            // DDL commits by itself; the connection stays in auto-commit mode.
            Statement stmt = conn.createStatement();
            try {
                for (String sql : statements(schema)) {
                    // Statements run in file order. If one fails, the exception leaves the level
                    // unrecorded, so the next startup runs the whole schema again.
                    stmt.execute(sql);
                }
            } finally {
                stmt.close();
            }
            // The level is only ever raised; a higher recorded level is left as it is.
            if (currentLevel(conn, component) < level) {
                PreparedStatement upd = conn.prepareStatement(LEVEL_UPD);
                try {
                    // COMPONENT_LEVEL is written and read as a string.
                    upd.setString(1, Integer.toString(level));
                    upd.setString(2, component);
                    // No row updated means the component has no row yet, so one is inserted.
                    if (upd.executeUpdate() == 0) {
                        PreparedStatement ins = conn.prepareStatement(LEVEL_INS);
                        try {
                            ins.setString(1, component);
                            ins.setString(2, Integer.toString(level));
                            ins.executeUpdate();
                        } finally {
                            ins.close();
                        }
                    }
                } finally {
                    upd.close();
                }
            }
        } finally {
            if (engine) {
                StorageJDBC.disposeProcessEngineConnection(conn, null);
            } else {
                StorageJDBC.disposeProcessAuditConnection(conn, null);
            }
        }
    }

    /** The recorded level of the component, 0 when none (or not a number). */
    private static int currentLevel(Connection conn, String component) throws SQLException {
        PreparedStatement sel = conn.prepareStatement(LEVEL_SEL);
        try {
            sel.setString(1, component);
            // The result set is closed together with the statement in the finally block.
            ResultSet set = sel.executeQuery();
            if (set.next()) {
                String value = set.getString(1);
                try {
                    // A level that is not a number reads as 0, so it is rewritten with this
                    // version's level.
                    return value == null ? 0 : Integer.parseInt(value.trim());
                } catch (NumberFormatException e) {
                    return 0;
                }
            }
            return 0;
        } finally {
            sel.close();
        }
    }

    /** The statements of a schema resource: comment lines dropped, split at ';'. */
    static List<String> statements(String resource) throws IOException {
        InputStream in = Migrate.class.getResourceAsStream(resource);
        if (in == null) {
            // A missing schema resource fails the migration rather than skipping it.
            throw new IOException("Schema resource not found: " + resource);
        }
        StringBuilder text = new StringBuilder();
        BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
        try {
            String line;
            while ((line = reader.readLine()) != null) {
                // Only whole lines starting with "--" are dropped; a comment after code on the
                // same line stays in the statement text.
                if (!line.trim().startsWith("--")) {
                    text.append(line).append('\n');
                }
            }
        } finally {
            reader.close();
        }
        List<String> result = new ArrayList<String>();
        // Splits at every ';', so a schema statement must not contain ';' inside a literal.
        for (String sql : text.toString().split(";")) {
            if (sql.trim().length() > 0) {
                result.add(sql.trim());
            }
        }
        return result;
    }
}
