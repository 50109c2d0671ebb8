// Host stand-in: the database: an in-memory H2 database made from the project's schema, and the id generator.
package kd.bos.db;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.concurrent.atomic.AtomicLong;

public class DB {
    private static final AtomicLong IDS = new AtomicLong(100000L);
    private static Connection connection;

    public static long genLongId(String name) {
        return IDS.incrementAndGet();
    }

    private static synchronized PreparedStatement prepare(String sql, Object[] params) throws SQLException {
        if (connection == null) {
            connection = DriverManager.getConnection("jdbc:h2:mem:aidb;DB_CLOSE_DELAY=-1;INIT=RUNSCRIPT FROM 'classpath:/aicc_schema.sql'");
        }
        PreparedStatement statement = connection.prepareStatement(sql);
        for (int i = 0; i < params.length; i++) {
            statement.setObject(i + 1, params[i]);
        }
        return statement;
    }

    /**
     * The route is ignored, so every call goes to the one in-memory H2 database; the host's DB
     * instead runs the statement on the database that the route names.
     */
    public static <T> T query(DBRoute route, String sql, Object[] params, ResultSetHandler<T> handler) {
        try (PreparedStatement statement = prepare(sql, params); ResultSet rs = statement.executeQuery()) {
            return handler.handle(rs);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public static int update(DBRoute route, String sql, Object[] params) {
        try (PreparedStatement statement = prepare(sql, params)) {
            return statement.executeUpdate();
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }
}
