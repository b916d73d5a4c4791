/*
 * Maps a partition value to a table and its database pools in two levels: findSection
 * binary-searches sorted sections for the one containing the value, and that section reduces an id
 * modulo its hash value and binary-searches its ranges. Each range holds a table name and its
 * pools, split into master and slave lists by role. RangeBase provides the inclusive [min, max]
 * comparisons, the gap check and the binary search used at both levels. Sections and ranges must
 * be added before lookups, because lookups rely on the sorted order that adding sets up.
 */
package com.xiaomi.miliao.dal;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.apache.commons.lang.Validate;

class TablePartition {
    private PartitionType partitionType;
    private String partitionColumnName;
    // 各个分区段的信息，按区间排序且互不重叠。
    private List<PartitionSection> sections = new ArrayList<PartitionSection>();

    public TablePartition(PartitionType partitionType, String partitionColName) {
        super();
        this.partitionType = partitionType;
        this.partitionColumnName = partitionColName;
    }

    /**
     * Throws IllegalArgumentException if the merged sections overlap or leave a gap; the new
     * sections are already in the list when that happens.
     */
    public void addSections(Collection<PartitionSection> partitionSections) {
        RangeBase.mergeAndSort(this.sections, partitionSections);
    }
    
    /**
     * Returns null when no section covers the value.
     */
    public PartitionSection findSection(long partitionValue) {
        return RangeBase.binarySearch(this.sections, partitionValue);
    }

    public String getPartitionColumnName() {
        return partitionColumnName;
    }

    public PartitionType getPartitionType() {
        return partitionType;
    }

    public List<PartitionSection> getAllSections() {
        return Collections.unmodifiableList(this.sections);
    }

    static class PartitionSection extends RangeBase<PartitionSection> {
        private long hashModValue;
        private List<PartitionRange> partitionRanges = new ArrayList<PartitionRange>();
        
        public PartitionSection(long min, long max, long hashMod) {
            super(min, max);
            this.hashModValue = hashMod;
        }

        public void addRanges(Collection<PartitionRange> ranges) {
            mergeAndSort(this.partitionRanges, ranges);
        }
        
        public long getHashMod() {
            return hashModValue;
        }

        /**
         * Linear scan that returns the first range with an equal table name, or null if none
         * matches.
         */
        public PartitionRange findRangeByTableName(String tableName) {
            for (PartitionRange range : partitionRanges) {
                if (range.getTableName().equals(tableName)) {
                    return range;
                }
            }
            return null;
        }

        public List<PartitionRange> getAllPartitionRanges() {
            return Collections.unmodifiableList(partitionRanges);
        }

        /**
         * With hash value 100, id 1234 gives 34 and matches a range such as [0, 49]. A negative id
         * gives a negative remainder, a null id fails on unboxing, and a hash value of 0 throws
         * ArithmeticException.
         */
        public PartitionRange findRangeByHash(Long rangeId) {
            long searchValue = rangeId % this.hashModValue;
            return RangeBase.binarySearch(this.partitionRanges, searchValue);
        }

        @Override
        public String toString() {
            return String
                    .format("Section [%d, %d], Mod Value: %d", getMin(), getMax(), hashModValue);
        }
    }

    static class PartitionRange extends RangeBase<PartitionRange> {
        private String tableName;
        private List<DbConnectionPool> slaveDbConnPools = new ArrayList<DbConnectionPool>();
        private List<DbConnectionPool> masterDbConnPools = new ArrayList<DbConnectionPool>();

        /**
         * Each pool goes to the master or slave list by its own role; a null pool fails
         * validation.
         */
        public PartitionRange(String tableName, long min, long max,
                List<DbConnectionPool> pools) {
            super(min, max);
            this.tableName = tableName;

            for (DbConnectionPool pool : pools) {
                addDbConnPool(pool);
            }
        }

        public String getTableName() {
            return tableName;
        }

        /**
         * Returns the live list, not a copy.
         */
        public List<DbConnectionPool> getSlavePool() {
            return slaveDbConnPools;
        }

        public List<DbConnectionPool> getMasterPool() {
            return masterDbConnPools;
        }

        /**
         * A slave request falls back to the master pools when no slave pool was configured.
         */
        public DbConnectionPool getDbConnPool(DbRole dbRole) {
            switch (dbRole) {
            case MASTER:
                return findOnePool(this.masterDbConnPools);
            case SLAVE:
                return findOnePool(this.slaveDbConnPools.isEmpty() ? masterDbConnPools
                        : slaveDbConnPools);
            default:
                throw new IllegalArgumentException("Incorrect DB Access Mode: "
                        + dbRole);
            }
        }

        private boolean addDbConnPool(DbConnectionPool dbConnPool) {
            Validate.notNull(dbConnPool);

            switch (dbConnPool.getRole()) {
            case MASTER:
                return this.masterDbConnPools.add(dbConnPool);
            case SLAVE:
                return this.slaveDbConnPools.add(dbConnPool);
            default:
                throw new IllegalArgumentException("Incorrect DB Access Mode: "
                        + dbConnPool.getRole());
            }
        }

        /**
         * Picks an index from the current time in milliseconds modulo the list size, so calls
         * within the same millisecond get the same pool. An empty list throws ArithmeticException.
         */
        private DbConnectionPool findOnePool(List<DbConnectionPool> pools) {
            // Simple Load Balancer
            long randomSeed = System.currentTimeMillis();
            return pools.get((int) (randomSeed % pools.size()));
        }

        @Override
        public String toString() {
            return String.format("<%2d, %2d>: %s, %s, %s", getMin(), getMax(),
                    tableName, masterDbConnPools, slaveDbConnPools);
        }
    }

    static class RangeBase<T> implements Comparable<RangeBase<T>> {
        private long min;
        private long max;

        RangeBase(long min, long max) {
            this.min = min;
            this.max = max;
        }

        long getMin() {
            return this.min;
        }

        long getMax() {
            return this.max;
        }

        /**
         * Compares a range to a point, bounds inclusive: for [10, 19], 15 gives 0, 5 gives 1 and
         * 25 gives -1.
         */
        int compareTo(long id) {
            return this.max < id ? -1 : (this.min > id ? 1 : 0);
        }

        @Override
        public int compareTo(RangeBase<T> o) {
            // Adjacent inclusive ranges such as [0, 9] and [10, 19] compare as ordered because 9
            // <= 10; ranges that share values compare as 0.
            return this.max <= o.min ? -1 : (this.min >= o.max ? 1 : 0);
        }

        @Override
        public boolean equals(Object obj) {
            // Equality means the two ranges overlap, not that their bounds are identical.
            return obj == null || !(obj instanceof RangeBase) ? false : compareTo((RangeBase) obj) == 0;
        }
        
        @Override
        public int hashCode() {
            return (int) (this.max - this.min * 37);
        }

        /**
         * The comparator casts each list element to RangeBase and the key to Long. The result is
         * null when no range contains the value.
         */
        static <T extends RangeBase<?>> T binarySearch(List<T> ranges, long value) {
            int index = Collections.binarySearch(ranges, Long.valueOf(value),
                    new RangeBaseCompareToLong());
            return index >= 0 ? ranges.get(index) : null;
        }

        static <T extends RangeBase<?>> void mergeAndSort(List<T> ranges, Collection<T> values) {
            Validate.notNull(ranges, "ranges");
            Validate.notNull(values, "values");
            
            ranges.addAll(values);
            Collections.sort(ranges);
            
            T preRange = null;
            for (T range : ranges) {
                // Requires each range to start exactly one past the previous range's max, for
                // example [0, 9] followed by [10, 19], so any overlap or gap is rejected.
                if (preRange != null && range.getMin() - preRange.getMax() != 1) {
                    throw new IllegalArgumentException(String.format("There is overlap or gap between %s and %s",
                            preRange, range));
                }
                preRange = range;
            }
        }
    }

    private static final class RangeBaseCompareToLong implements Comparator<Object> {
        @Override
        public int compare(Object arg0, Object arg1) {
            return ((RangeBase<?>) arg0).compareTo(((Long) arg1).longValue());
        }
    }
}
