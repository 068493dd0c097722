package io.oblevik.runtime.dao;

import com.zaxxer.hikari.HikariDataSource;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Arrays;
import java.util.function.Supplier;
import java.util.stream.Collectors;

/**
 * An H2 database in memory, pooled by HikariCP (whose getJdbcUrl lets the engine factory detect
 * the dialect), created from the runtime's schema.
 */
public final class TestDatabase {

    public static final String SCHEMA = "/io/oblevik/runtime/sql/schema.sql";

    private TestDatabase() {
    }

    public static HikariDataSource create(String name, String... scripts) {
        HikariDataSource ds = new HikariDataSource();
        ds.setJdbcUrl("jdbc:h2:mem:" + name + ";DB_CLOSE_DELAY=-1;NON_KEYWORDS=VALUE");
        ds.setMaximumPoolSize(4);
        run(ds, SCHEMA);
        for (String script : scripts) {
            run(ds, script);
        }
        return ds;
    }

    /**
     * Runs a classpath script: lines starting with -- are dropped, statements end with ;.
     */
    public static void run(HikariDataSource ds, String resource) {
        try (InputStream in = TestDatabase.class.getResourceAsStream(resource);
             Connection c = ds.getConnection();
             Statement st = c.createStatement()) {
            String text = new String(in.readAllBytes(), StandardCharsets.UTF_8).lines()
                    .filter(l -> !l.trim().startsWith("--"))
                    .collect(Collectors.joining("\n"));
            for (String sql : text.split(";")) {
                if (!sql.isBlank()) {
                    st.execute(sql);
                }
            }
        } catch (IOException | SQLException e) {
            throw new IllegalStateException("failed to run " + resource, e);
        }
    }

    public static void update(HikariDataSource ds, String sql, Object... args) {
        try (Connection c = ds.getConnection();
             var ps = c.prepareStatement(sql)) {
            for (int i = 0; i < args.length; i++) {
                ps.setObject(i + 1, args[i]);
            }
            ps.executeUpdate();
        } catch (SQLException e) {
            throw new IllegalStateException(sql + " " + Arrays.toString(args), e);
        }
    }

    /**
     * Reads until the value is the expected one, for at most 15 seconds (a watcher of the engine sees
     * a changed row after its pause), and gives the last value read.
     */
    public static <T> T eventually(Supplier<T> read, T expected) {
        T value = read.get();
        for (int i = 0; i < 75 && !expected.equals(value); i++) {
            try {
                Thread.sleep(200);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            value = read.get();
        }
        return value;
    }
}
