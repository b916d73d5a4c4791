/*
 * Integration tests of ConnectionHelper and DbAccessor on the tables that TestDb recreates before
 * each test. Statements name a logical table such as user_info, and the tests expect each one to
 * run on the physical partition picked from its partition-column value, then check the physical
 * tables directly through TestDb. Writes go through the MASTER helper and reads through the SLAVE
 * one, and rows come back through constructor, field, bean and custom converters.
 */
package com.xiaomi.miliao.dbconnection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.xiaomi.miliao.dal.DataSource;
import com.xiaomi.miliao.dal.DbAccessor;
import com.xiaomi.miliao.dal.DbRole;
import com.xiaomi.miliao.dal.TestDb;
import com.xiaomi.miliao.utils.SqlEncodingUtil;
import com.xiaomi.miliao.utils.StringUtil;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;

public class ConnectionHelperTest {
    private final ConnectionHelper master = new ConnectionHelper(DbRole.MASTER);
    private final ConnectionHelper slave = new ConnectionHelper(DbRole.SLAVE);

    /** Converted by its constructor. */
    public static class User {
        final long id;
        final String name;
        final Integer age;

        public User(long id, String name, Integer age) {
            this.id = id;
            this.name = name;
            this.age = age;
        }

        public User(long id, String name) {
            this(id, name, null);
        }

        @Override
        public String toString() {
            return id + ":" + name + ":" + age;
        }
    }

    /** Converted by its public fields. */
    public static class UserFields {
        public long id;
        public String name;
    }

    /** Converted by its bean properties; user_age maps to userAge. */
    public static class UserBean {
        private String name;
        private int userAge;

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public int getUserAge() {
            return userAge;
        }

        public void setUserAge(int userAge) {
            this.userAge = userAge;
        }
    }

    @Before
    public void setUp() throws SQLException {
        // Truncating here makes each test start from empty partitions, so the row counts asserted
        // below hold in any test order.
        TestDb.reset();
    }

    @Test
    public void dbAccessorFindsThePartitionOfEachValue() {
        DbAccessor accessor = DbAccessor.getInstance();
        // The assertions pin the sample routing: 7 and -7 land in user_info_1 and 8.0 in
        // user_info_0, which is why odd ids go to _1 and even ids to _0 in the later tests.
        assertEquals("user_info_1", accessor.lookupDataSource("7", "user_info", DbRole.MASTER).getTablename());
        assertEquals("user_info_0", accessor.lookupDataSource("8.0", "user_info", DbRole.SLAVE).getTablename());
        assertEquals("user_info_1", accessor.lookupDataSource("-7", "user_info", DbRole.MASTER).getTablename());
        // The test expects string values to be placed by StringUtil.getDbStringHash modulo the two
        // user_name tables.
        assertEquals("user_name_" + StringUtil.getDbStringHash("alice") % 2,
                accessor.lookupDataSource("alice", "user_name", DbRole.MASTER).getTablename());
        assertEquals("device_1", accessor.lookupDataSource("0x1F", "device", DbRole.MASTER).getTablename());
        assertEquals("device_0", accessor.lookupDataSource("1e", "device", DbRole.MASTER).getTablename());
        // A null value is accepted for app_setting, which has the single table app_setting_0.
        assertEquals("app_setting_0", accessor.lookupDataSource(null, "app_setting", DbRole.MASTER).getTablename());
        assertEquals("id", accessor.getPartitionColumnNameByTableName("user_info"));
        // An unknown logical table throws IllegalArgumentException here, while getGroupedValues
        // below returns an empty result for it.
        try {
            accessor.lookupDataSource("1", "no_such_table", DbRole.MASTER);
            fail();
        } catch (IllegalArgumentException expected) {
        }

        // Integer and Long inputs are both accepted, and they come back as strings grouped per
        // partition; the outer set makes the order of the groups irrelevant.
        Collection<List<String>> groups = accessor.getGroupedValues("user_info", Arrays.asList(1, 2, 3, 4L));
        assertEquals(new HashSet<List<String>>(Arrays.asList(Arrays.asList("1", "3"), Arrays.asList("2", "4"))),
                new HashSet<List<String>>(groups));
        assertTrue(accessor.getGroupedValues("no_such_table", Arrays.asList(1)).isEmpty());

        List<DataSource> all = accessor.getAllDataSources("user_info", DbRole.SLAVE);
        assertEquals(2, all.size());
        // In the sample config, the source returned first for a SLAVE lookup is expected to have a
        // pool whose role is MASTER.
        assertEquals(DbRole.MASTER, all.get(0).getConnectionPool().getRole());
    }

    @Test
    public void routesEachStatementToItsPartition() throws SQLException {
        assertEquals(1, master.executeUpdate("insert into user_info (id, name, age) values (7, 'Tom', 30)"));
        // Reordered columns, backquoted names, a comma inside a quoted literal and a null value
        // still let the id be found, so 8 routes to user_info_0.
        assertEquals(1, master.executeUpdate("INSERT INTO user_info(`name`, id, age) VALUES ('Ann, Jr.', 8, null)"));
        assertEquals(Arrays.asList("Tom"), TestDb.column("select name from user_info_1"));
        assertEquals(Arrays.asList("Ann, Jr."), TestDb.column("select name from user_info_0"));

        assertEquals("Tom", slave.queryOne(String.class, "select name from user_info where id = 7"));
        assertEquals("Tom", slave.queryOne(String.class, "select user_info.name from user_info where user_info.id = 7"));
        // A quoted id still routes, and because id 9 has no row, queryOne returns null.
        assertNull(slave.queryOne(String.class, "select name from user_info where id = '9'"));
        assertEquals(1, master.executeUpdate("update user_info set age = 31 where id=7"));
        assertEquals(Integer.valueOf(31), slave.queryOne(Integer.class, "select age from user_info where id = 7"));

        String name = "O'Brien";
        // format escapes the apostrophe, and the expected physical table comes from the same hash
        // that the routing uses.
        master.executeUpdate(SqlEncodingUtil.format("insert into user_name (name, score) values ('%s', %d)", name, 5));
        assertEquals(Arrays.asList(name),
                TestDb.column("select name from user_name_" + StringUtil.getDbStringHash(name) % 2));
        assertEquals(Integer.valueOf(5), slave.queryOne(Integer.class,
                "select score from user_name where name = '" + SqlEncodingUtil.getSqlEncodeString(name) + "'"));

        // With the extra argument 1, the result is expected to be the generated AUTO_INCREMENT key
        // rather than a row count, so the two ids are consecutive.
        long first = master.executeUpdate("insert into app_setting (k, v) values ('a', '1')", 1);
        long second = master.executeUpdate("insert into app_setting (k, v) values ('b', '2')", 1);
        assertTrue(first > 0);
        assertEquals(first + 1, second);
        assertEquals(Arrays.asList("a", "b"), slave.queryAllToList(String.class, "select k from app_setting order by id"));
    }

    @Test
    public void convertsRowsWithEachKindOfConverter() throws SQLException {
        master.executeUpdate("insert into user_info (id, name, age) values (7, 'Tom', 30)");
        master.executeUpdate("insert into user_info (id, name, age) values (9, 'Ann', null)");

        // Three selected columns are expected to pick the three-argument User constructor, and two
        // columns pick the two-argument one, which leaves age null.
        List<User> users = slave.queryAllToList(User.class, "select id, name, age from user_info where id = 7");
        assertEquals("[7:Tom:30]", users.toString());
        assertEquals("9:Ann:null", slave.queryOne(User.class, "select id, name, age from user_info where id = 9")
                .toString());
        assertEquals("7:Tom:null", slave.queryOne(User.class, "select id, name from user_info where id = 7").toString());

        // Columns that are not selected are not assigned, so only name is checked here.
        assertEquals("Tom", slave.queryOne(UserFields.class, "select name from user_info where id = 7").name);
        UserFields fields = slave.queryOne(UserFields.class, "select id, name from user_info where id = 7");
        assertEquals(7, fields.id);
        assertEquals("Tom", fields.name);

        assertEquals("Tom", slave.queryOne(UserBean.class, "select name from user_info where id = 7").getName());
        // The alias user_age is expected to reach setUserAge, which means underscored labels map
        // to camel-case properties.
        UserBean bean = slave.queryOne(UserBean.class, "select name, age as user_age from user_info where id = 7");
        assertEquals("Tom", bean.getName());
        assertEquals(30, bean.getUserAge());

        // The converter argument is null, yet the ids are still expected as Long values.
        Set<Long> ids = slave.queryAllToSet(Long.class, "select id from user_info where id = 9", null);
        assertEquals(Collections.singleton(9L), ids);

        // The converter passed in is used instead of the String one and reads the column by its
        // label.
        Converter<String> upper = new Converter<String>() {
            @Override
            public String convert(Class<String> clazz, ResultSet row) throws SQLException {
                return row.getString("name").toUpperCase();
            }
        };
        assertEquals("TOM", slave.queryOne(String.class, "select name from user_info where id = 7", upper));
    }

    @Test
    public void runsOnAllPartitions() throws SQLException {
        for (int id = 1; id <= 5; id++) {
            master.executeUpdate("insert into user_info (id, name, age) values (" + id + ", 'u" + id + "', 20)");
        }
        // The statement runs on each partition and the rows from all of them come back in one
        // list; the order across partitions is not asserted, hence the sort.
        List<User> all = slave.queryAllTablePartitions(User.class, "user_info", "select id, name, age from user_info",
                ConverterFactory2.findConverter(User.class));
        List<String> names = new ArrayList<String>();
        for (User user : all) {
            names.add(user.name);
        }
        Collections.sort(names);
        assertEquals(Arrays.asList("u1", "u2", "u3", "u4", "u5"), names);
        // A column qualified with the logical table name is expected to work on every physical
        // table.
        assertEquals(5, slave.queryAllTablePartitions(String.class, "user_info",
                "select user_info.name from user_info", ConverterFactory2.findConverter(String.class)).size());

        // The result is the sum of affected rows: 2 in user_info_0 plus 3 in user_info_1.
        assertEquals(5, master.updateAllTablePartitions("user_info", "update user_info set age = age + 1"));
        assertEquals(Arrays.asList("21", "21"), TestDb.column("select age from user_info_0"));
        // Odd ids 1, 3 and 5 all sit in user_info_1, so user_info_0 keeps 2 and 4.
        assertEquals(3, master.updateAllTablePartitions("user_info", "delete from user_info where id % 2 = 1"));
        assertEquals(Arrays.asList("2", "4"), TestDb.column("select id from user_info_0 order by id"));
    }

    @Test
    public void refusesStatementsThatCannotBeRouted() {
        // The first statement names an unmapped table, and the second filters on name while
        // user_info is partitioned by id.
        String[] unroutable = { "select * from no_such_table where id = 1", "select * from user_info where name = 'x'" };
        for (String sql : unroutable) {
            try {
                slave.queryOne(String.class, sql);
                fail(sql);
            } catch (SQLException e) {
                assertTrue(e.getMessage(), e.getMessage().contains(sql));
            }
        }
        try {
            // The statement names a table other than the one passed in, which must raise
            // IllegalArgumentException, not SQLException.
            master.updateAllTablePartitions("user_info", "update other_table set age = 1");
            fail();
        } catch (IllegalArgumentException expected) {
        } catch (SQLException e) {
            fail(e.toString());
        }
    }
}
