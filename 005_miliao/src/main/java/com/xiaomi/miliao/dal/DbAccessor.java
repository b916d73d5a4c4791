/*
 * Keeps one process-wide accessor that resolves a table type and a partition value to a
 * DataSource, meaning a table name plus a connection pool for a DbRole, using the partition layout
 * loaded from a config stream. createInstance must run before getInstance. A forced re-creation
 * builds the new accessor outside the lock, swaps it in while carrying over the query timeout, and
 * then closes the old accessor's pools. A lookup hashes the value according to the table's
 * partition type, takes its absolute value, finds the section holding it and then the range within
 * that section.
 */
package com.xiaomi.miliao.dal;

import com.xiaomi.miliao.dal.TablePartition.PartitionRange;
import com.xiaomi.miliao.dal.TablePartition.PartitionSection;
import com.xiaomi.miliao.utils.StringUtil;

import java.io.InputStream;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.Validate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * DbAccessor is a component used to access DB, responsbile for
 * <li>create connection to db</li>
 * <li>choose the corresponding tables depends on the partition value</li>
 * 
 */
public final class DbAccessor {
    private static final Logger LOGGER = LoggerFactory.getLogger(DbAccessor.class);
    /**
     * Guards every read and write of the static dbAccessor reference; instance fields are not
     * covered by it.
     */
    private static Object lock = new Object();
    private static DbAccessor dbAccessor = null;

    private Map<String, TablePartition> tablePartitionMap = new HashMap<String, TablePartition>();
    private PartitionConfigV2 config;
    /**
     * Starts at 0 and is copied into a replacement accessor by switchAccessor, so a forced reload
     * keeps the value set here.
     */
    private int queryTimeoutInsecond = 0;

    public static DbAccessor getInstance() {
        synchronized (lock) {
            // Throws IllegalArgumentException before createInstance has run or after
            // destroyInstance.
            Validate.notNull(dbAccessor, "Please initialize DBAccessor.");
            return dbAccessor;
        }
    }

    public static void createInstance(InputStream dbPartitionConfigStream, int dbConnNum) {
        createInstance(dbPartitionConfigStream, dbConnNum, false);
    }

    public static void createInstance(InputStream dbPartitionConfigStream, int dbConnNum, boolean force) {
        synchronized (lock) {
            // Only the first call builds an accessor; later calls without force return without
            // reading the stream.
            if (dbAccessor == null) {
                dbAccessor = createAccessor(dbPartitionConfigStream, dbConnNum);
                return;
            }
        }

        // The config is parsed without holding the lock, so getInstance callers are not blocked.
        // If loading fails, the error is logged and the current accessor stays in place.
        if (force) {
            try {
                DbAccessor newAccessor = createAccessor(dbPartitionConfigStream, dbConnNum);
                DbAccessor oldAccessor = switchAccessor(newAccessor);
                oldAccessor.close();
            } catch (Exception e) {
                LOGGER.error("Switch db accessor failed {}", e);
            }
        }

    }

    private static DbAccessor switchAccessor(DbAccessor newAccessor) {
        synchronized (lock) {
            DbAccessor oldAccessor = dbAccessor;
            dbAccessor = newAccessor;
            dbAccessor.queryTimeoutInsecond = oldAccessor.queryTimeoutInsecond;
            return oldAccessor;
        }
    }

    private static DbAccessor createAccessor(InputStream dbPartitionConfigStream, int dbConnNum) {
        try {
            // load driver to avoid cause have no suitable driver found
            Class.forName("com.mysql.jdbc.Driver");
            final PartitionConfigV2 config = new PartitionConfigV2();
            config.loadFromStream(dbPartitionConfigStream, dbConnNum);
            return new DbAccessor(config);
        } catch (Exception e) {
            // Any failure, whether a missing driver class or an unreadable config, surfaces as
            // IllegalArgumentException.
            throw new IllegalArgumentException("Init dbpartition config failed.", e);
        }
    }

    public static void destroyInstance() {
        synchronized (lock) {
            if (dbAccessor != null) {
                dbAccessor.close();
                dbAccessor = null;
            }
        }
    }

    private DbAccessor(PartitionConfigV2 config) {
        this.config = config;
        // Replaces the empty map from the field initializer with the map owned by the config.
        tablePartitionMap = config.getTablePartitionMap();
    }

    public int getQueryTimeout() {
        return queryTimeoutInsecond;
    }

    public void setQueryTimeout(int queryTimeoutInSeconds) {
        queryTimeoutInsecond = queryTimeoutInSeconds;
    }

    /**
     * Gets the table partition data {@link TablePartition} of all table types.
     * 
     * @return an unmodifiable map from table type to its partition data
     */
    @Deprecated
    public Map<String, TablePartition> getTablePartitionMap() {
        // The result is a read-only view, so it reflects the underlying map rather than a
        // snapshot.
        return Collections.unmodifiableMap(tablePartitionMap);
    }

    public String getPartitionColumnNameByTableName(String tableType) {
        Validate.notNull(tableType, "tableType");
        TablePartition tableRangeAndDbConn = tablePartitionMap
                .get(tableType);
        Validate.notNull(tableRangeAndDbConn, "Couldn't find the partition for table " + tableType);
        return tableRangeAndDbConn.getPartitionColumnName();
    }

    /**
     * Returns all dataSource(database,table,connection) for the table type with
     * given dbRole.
     * 
     * @param tableType
     *            the table type
     * @param dbRole
     *            the role of the database connection
     * @return the data sources of all partitions of the table type
     */
    public List<DataSource> getAllDataSources(String tableType, DbRole dbRole) {
        List<DataSource> result = new ArrayList<DataSource>();
        TablePartition tablePartition = tablePartitionMap.get(tableType);
        // An unknown tableType leaves tablePartition null, so this loop throws
        // NullPointerException rather than the IllegalArgumentException that lookupDataSource
        // gives.
        for (PartitionSection section : tablePartition.getAllSections()) {
            for (PartitionRange range : section.getAllPartitionRanges()) {
                // Produces one DataSource per range, walking sections in the order getAllSections
                // returns them.
                result.add(new DataSource(range.getTableName(), range.getDbConnPool(dbRole)));
            }
        }
        return result;
    }

    public DataSource lookupDataSource(String strPartitionValue, String tableType, DbRole dbRole) {
        TablePartition tablePartition = tablePartitionMap.get(tableType);

        if (tablePartition == null) {
            throw new IllegalArgumentException("failed to get tableRangeAndDBConnPool for table type "
                    + tableType);
        }

        PartitionRange range = getPartitionRangeByValue(strPartitionValue, tablePartition);
        return new DataSource(range.getTableName(), range.getDbConnPool(dbRole));
    }

    public Collection<List<String>> getGroupedValues(String tableType, Collection<? extends Object> values) {
        Validate.notNull(values, "valus");
        Validate.notNull(tableType, "tableType");

        TablePartition tablePartition = tablePartitionMap.get(tableType);
        // Returning an empty collection lets callers treat values of an unpartitioned table as
        // having no groups.
        if (tablePartition == null) { // in case of non-partition table
            return Collections.emptyList();
        }

        // Values are grouped by resolved table name, so values landing in the same range share one
        // list; the order of the groups follows HashMap iteration and is unspecified.
        Map<String, List<String>> result = new HashMap<String, List<String>>();
        for (Object value : values) {
            // A null element throws NullPointerException here; values are kept in their toString
            // form.
            String strValue = value.toString();
            PartitionRange range = getPartitionRangeByValue(strValue, tablePartition);

            List<String> group = result.get(range.getTableName());
            if (group == null) {
                group = new ArrayList<String>();
                result.put(range.getTableName(), group);
            }
            group.add(strValue);
        }

        return result.values();
    }

    private PartitionRange getPartitionRangeByValue(String strPartitionValue,
            TablePartition tablePartition) {
        // Taking the absolute value makes negative values map like positive ones; for example, the
        // NUMBER value "-17" is looked up as 17.
        long partitionValue = Math
                .abs(getPartitionHashValue(strPartitionValue, tablePartition.getPartitionType()));

        PartitionSection section = tablePartition.findSection(partitionValue);
        PartitionRange partitionRange = section.findRangeByHash(partitionValue);
        // findRangeByHash can yield null when no range in the section covers the hash, and that
        // case becomes IllegalArgumentException.
        Validate.notNull(partitionRange, "Couldn't get the partition range for value " + strPartitionValue);

        return partitionRange;
    }

    private long getPartitionHashValue(String strPartitionValue, PartitionType partionType) {
        switch (partionType) {
        case NUMBER:
            try {
                // "124" parses directly. "124.0" fails parseLong and falls through to the double
                // path, which gives 124, and "124.9" is truncated to 124. Non-numeric text throws
                // NumberFormatException from parseDouble.
                return Long.parseLong(strPartitionValue);
            } catch (NumberFormatException e) {
                // fix the case that the number is stored as 124.0
                return (long) Double.parseDouble(strPartitionValue);
            }
        case TEXT:
            return StringUtil.getDbStringHash(strPartitionValue);
        case BIN:
            // A leading "0x" or "0X" is stripped and the rest is parsed as hexadecimal, so "0x1F"
            // gives 31; longValue keeps only the low 64 bits of longer values.
            BigInteger bi = new BigInteger(StringUtils.removeStartIgnoreCase(strPartitionValue, "0X"), 16);
            return bi.longValue();
        case NONE: // only one table
            // Every value maps to 0, so all rows resolve to the range that covers 0.
            return 0;
        default:
            throw new IllegalArgumentException("unsupported partition type: "
                    + partionType);
        }
    }

    private void close() {
        // Each pool is closed separately, and failures are only logged, so one failing pool does
        // not stop the remaining pools from closing.
        for (final DbConnectionPool dbConnPool : config.getNameToConnectionMap().values()) {
            try {
                dbConnPool.close();
            } catch (Exception e) {
                LOGGER.error("Close pool failed", e);
            }
        }
    }
}
