/*
 * Runs SQL against data sources that DbAccessor picks for one database role, which is the master
 * role unless the constructor is given another. Single-source queries go through visitResultSet,
 * which wraps a ResultSetVisitor in a VisitResultStatementExecutor, while updates use an
 * UpdateStatementExecutor. Both paths end in execute, which points the SQL at the data source's
 * physical table, creates a statement on a fresh connection and runs the executor. Nested finally
 * blocks then close the statement and release the connection. The partition-wide methods call
 * execute once for each data source of the table, one after another.
 */
package com.xiaomi.miliao.dal.v2;

import com.mysql.jdbc.exceptions.jdbc4.CommunicationsException;
import com.xiaomi.miliao.dal.DataSource;
import com.xiaomi.miliao.dal.DbAccessor;
import com.xiaomi.miliao.dal.DbRole;
import com.xiaomi.miliao.dbconnection.Converter;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLNonTransientConnectionException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang.mutable.MutableLong;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SQLExecutor {
    private static final Logger LOGGER = LoggerFactory.getLogger(SQLExecutor.class);
    /**
     * Passed to DbAccessor on every lookup; it is set only by the constructors.
     */
    private DbRole role;

    public SQLExecutor() {
        this(DbRole.MASTER);
    }

    public SQLExecutor(DbRole role) {
        this.role = role;
    }
    
    public <T> T fetchOne(final Class<T> clazz, SQLDescription sql, final Converter<T> converter)
            throws SQLException {
        return visitResultSet(sql, new ResultSetVisitor<T>() {
            @Override
            public T visit(ResultSet dataset) throws SQLException {
                // Only the first row is converted and any later rows are ignored; an empty result
                // gives null.
                return dataset.next() ? converter.convert(clazz, dataset) : null;
            }
        });
    }

    public <T> List<T> fetchAllToList(Class<T> clazz, SQLDescription sql,
            Converter<T> converter) throws SQLException {
        return fetchAll(clazz, sql, new ArrayList<T>(), converter); 
    }

    public <T> Set<T> fetchAllToSet(Class<T> clazz, SQLDescription sql,
            Converter<T> converter) throws SQLException {
        return fetchAll(clazz, sql, new HashSet<T>(), converter);
    }

    /**
     * The caller's container is filled and returned. Rows the converter maps to null are skipped,
     * and with a HashSet equal rows collapse into one.
     */
    public <T, C extends Collection<T>> C fetchAll(final Class<T> clazz, SQLDescription sql,
            final C container, final Converter<T> converter) throws SQLException {
        return visitResultSet(sql, new FetchAllVisitor<T, C>(clazz, converter, container));
    }
    
    public long executeUpdate(SQLDescription sql) throws SQLException {
        // The data source is chosen from the SQL's partition value and table.
        return execute(sql, getDataSource(sql), new UpdateStatementExecutor());
    }

    public void queryAllTablePartitions(String table, SQLDescription sql, Converter<Void> converter)
            throws SQLException {
        // The list of converted values is dropped, so only the converter's side effects remain.
        queryAllTablePartitions(Void.class, sql, converter);
    }
    
    public <T> List<T> queryAllTablePartitions(Class<T> clazz, SQLDescription sql,
            Converter<T> converter) throws SQLException {
        List<T> result = new ArrayList<T>();
        // One visitor and one list are shared by all partitions, so rows pile up in data-source
        // order. This is why the executor's return value is ignored here.
        executeAllTablePartitions(sql, new VisitResultStatementExecutor<List<T>>(
                new FetchAllVisitor<T, List<T>>(clazz, converter, result)));
        return result;
    }
    
    public int updateAllTablePartitions(String table, SQLDescription sql) throws SQLException {
        // A mutable holder is needed because the anonymous executor cannot assign a captured
        // local. Counts add up across partitions, for example 3, 0 and 2 rows give 5; intValue
        // narrows the long sum to an int.
        final MutableLong rowsChanged = new MutableLong(0);
        executeAllTablePartitions(sql, new StatementExecutor<Void>() {
            @Override
            public Void execute(Statement statement, SQLDescription sqlItem) throws SQLException {
                rowsChanged.add(sqlItem.getStatementStrategy().executeUpdate(statement));
                return null;
            }
        });
        return rowsChanged.intValue();
    }

    private <T> T visitResultSet(SQLDescription sql, ResultSetVisitor<T> walker) throws SQLException {
        return execute(sql, getDataSource(sql), new VisitResultStatementExecutor<T>(walker));
    }
    
    private <T> T execute(SQLDescription sql, DataSource datasource, StatementExecutor<T> executor)
            throws SQLException {
        boolean needResetCnn = false;
        Statement statement = null;
        // The executor receives this rewritten description, carrying the physical table name of
        // this data source.
        sql = sql.forPhysicalTable(datasource.getTablename());
        try {
            statement = sql.getStatementStrategy().createStatement(datasource.acquireConnection());
            return executor.execute(statement, sql);
        } catch (SQLException exception) {
            // The reset flag is set before rethrowing, so the finally block below sees it when it
            // releases the connection.
            needResetCnn = handlerSqlException(exception);
            throw exception;
        } finally {
            // The nested finally means the connection is still released when closing the statement
            // throws.
            try {
                if (statement != null) {
                    statement.close();
                }
            } finally {
                datasource.releaseConnection(needResetCnn);
            }
        }
    }

    private <T> T executeAllTablePartitions(SQLDescription sql, StatementExecutor<T> executor)
             throws SQLException {
        // Sources are run one after another, and an exception from one stops the rest. The return
        // value is whatever the last source produced, or null when the list is empty.
        List<DataSource> dataSources = DbAccessor.getInstance().getAllDataSources(sql.getTable(), this.role);
        T result = null;
        for (DataSource dataSource : dataSources) {
            result = execute(sql, dataSource, executor);
        }
        return result;
    }
    
    private DataSource getDataSource(SQLDescription sql) {
        return DbAccessor.getInstance().lookupDataSource(sql.getPartitionValue(), sql.getTable(), this.role);
    }
    
    /**
     * Every SQLException is logged. True is returned only for communication or non-transient
     * connection failures, which makes execute ask for a connection reset on release.
     */
    private static boolean handlerSqlException(SQLException exception) {
        LOGGER.error("SQL connection exception", exception);

        return exception instanceof CommunicationsException
                || exception instanceof SQLNonTransientConnectionException;
    }

    interface ResultSetVisitor<T> {
        T visit(ResultSet dataset) throws SQLException;
    }

    static final class FetchAllVisitor<T, C extends Collection<T>> implements ResultSetVisitor<C> {
        private final Class<T> clazz;
        private final Converter<T> converter;
        private final C container;
        
        FetchAllVisitor(Class<T> clazz, Converter<T> converter, C container) {
            this.clazz = clazz;
            this.converter = converter;
            this.container = container;
        }
        
        @Override
        public C visit(ResultSet dataset) throws SQLException {
            // Each row is converted in order until the result set is exhausted.
            while (dataset.next()) {
                T result = converter.convert(clazz, dataset);
                if (result != null) {
                    container.add(result);
                }
            }
            return container;
        }
    }

    interface StatementExecutor<T> {
        T execute(Statement statement, SQLDescription sql) throws SQLException;
    }
    
    static final class UpdateStatementExecutor implements StatementExecutor<Long> {
        @Override
        public Long execute(Statement statement, SQLDescription sql) throws SQLException {
            return sql.getStatementStrategy().executeUpdate(statement);
        }
    }
    
    /**
     * Adapts a ResultSetVisitor to StatementExecutor so that queries can reuse execute's
     * connection handling.
     */
    static final class VisitResultStatementExecutor<T> implements StatementExecutor<T> {
        private final ResultSetVisitor<T> walker;
        
        VisitResultStatementExecutor(ResultSetVisitor<T> walker) {
            this.walker = walker;
        }
        
        @Override
        public T execute(Statement statement, SQLDescription sqlItem) throws SQLException {
            ResultSet dataset = sqlItem.getStatementStrategy().executeQuery(statement);
            try {
                // The result set is closed even when the visitor throws; the statement itself is
                // closed by execute.
                return walker.visit(dataset);
            } finally {
                dataset.close();
            }
        }
    }
}
