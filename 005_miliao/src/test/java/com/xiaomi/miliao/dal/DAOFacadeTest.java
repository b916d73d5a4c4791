package com.xiaomi.miliao.dal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.xiaomi.miliao.counter.MultiCounter;
import com.xiaomi.miliao.counter.MultiCounterHook;
import com.xiaomi.miliao.counter.PerfCounterIgnoreException;
import com.xiaomi.miliao.dal.cache.Cachable;
import com.xiaomi.miliao.dal.cache.CacheEvict;
import com.xiaomi.miliao.dbconnection.Converter;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Runs each DAO proxy against the local partitioned tables, which are emptied before every test.
 */
public class DAOFacadeTest {
    /**
     * Shared by all tests and installed once, so counts build up across tests; a test reads a
     * count before its calls and checks the difference.
     */
    private static final MultiCounter COUNTER = new MultiCounter();

    /** A cache in a map, as a caller's CacheClient. */
    public static class MapCache extends CacheClient<Object> {
        static final Map<String, Object> STORE = new ConcurrentHashMap<String, Object>();

        public MapCache(String namespace, String key, Class<Object> valueClass) {
            super(namespace, key, valueClass);
        }

        @Override
        public boolean update(Object value) {
            // The entry key is namespace, "/", then the cache key: namespace "user" and key
            // "name:11" give "user/name:11".
            STORE.put(mNamespace + "/" + mKey, value);
            return true;
        }

        @Override
        public Object get() {
            return STORE.get(mNamespace + "/" + mKey);
        }

        @Override
        public boolean delete() {
            // True only when an entry was there to drop.
            return STORE.remove(mNamespace + "/" + mKey) != null;
        }
    }

    public static class User {
        public long id;
        public String name;
        public Integer age;
    }

    @DAO
    public interface UserDAO {
        /**
         * Because idName starts with id, the stored names show that :idName is replaced whole, not
         * as :id followed by Name.
         */
        @SQL("insert into user_info (id, name, age) values (:id, ':idName', :age)")
        int insert(@SQLParam("id") long id, @SQLParam("idName") String name, @SQLParam("age") int age);

        @SQL("select id, name, age from user_info where id = :id")
        User get(@SQLParam("id") long id);

        @SQL("select name from user_info where id = :id")
        List<String> names(@SQLParam("id") long id);

        /**
         * The Class argument picks the result type: an INT column comes back as Long when
         * Long.class is passed.
         */
        @SQL("select age from user_info where id = :id")
        <T> T getAs(@SQLParam("id") long id, Class<T> type);

        @SQL("select name from user_info where id = :id")
        Set<String> namesWith(@SQLParam("id") long id, Converter<String> converter);

        @SQL("select name from user_info where id = :id and name in (:names)")
        List<String> namesIn(@SQLParam("id") long id, @SQLParam("names") List<String> names);

        /**
         * A primitive result gives 0 when no row matches.
         */
        @SQL("select age from user_info where id = :id")
        int age(@SQLParam("id") long id);

        /**
         * Reads the cache first; on a miss it runs the SQL and stores a non-null result, and a
         * null result is not stored.
         */
        @Cachable(namespace = "user", cacheKey = "name::id", cacheImplClass = MapCache.class)
        @SQL("select name from user_info where id = :id")
        String cachedName(@SQLParam("id") long id) throws DAOException;

        /**
         * After the update runs, the entry under the same namespace and key is removed, so the
         * next cached read goes to the table.
         */
        @CacheEvict(namespace = "user", cacheKey = "name::id", cacheImplClass = MapCache.class)
        @SQL("update user_info set name = ':name' where id = :id")
        long rename(@SQLParam("id") long id, @SQLParam("name") String name) throws DAOException;

        @SQL("delete from user_info where id = :id")
        void delete(@SQLParam("id") long id);

        /**
         * The column nothing makes the query fail; since SQLException is declared, it reaches the
         * caller unwrapped.
         */
        @SQL("select nothing from user_info where id = :id")
        String broken(@SQLParam("id") long id) throws SQLException;

        /**
         * Same failing query, but the SQLException arrives as the cause of a DAOException.
         */
        @SQL("select nothing from user_info where id = :id")
        String brokenWrapped(@SQLParam("id") long id) throws DAOException;
    }

    /**
     * The table cannot be routed. With no checked exception declared, the SQLException comes as
     * the cause of an IllegalStateException, and the annotation counts it as a plain call, not a
     * failure.
     */
    @DAO
    @PerfCounterIgnoreException(SQLException.class)
    public interface IgnoringDAO {
        @SQL("select name from no_such_table where id = :id")
        String unroutable(@SQLParam("id") long id);
    }

    @BeforeClass
    public static void setCounter() {
        // Set before any DAO call, so every call in these tests lands in COUNTER.
        MultiCounterHook.setCounter(COUNTER);
    }

    @Before
    public void setUp() throws SQLException {
        TestDb.reset();
    }

    @Test
    public void daoMethodsRunTheirSql() throws Exception {
        UserDAO dao = DAOFacade.getDAO(UserDAO.class);
        // getDAO gives the same proxy for an interface each time.
        assertSame(dao, DAOFacade.getDAO(UserDAO.class));
        // Id 7 goes to user_info_1 and 8 to user_info_0. The quote in "Tom's" is stored as is, and
        // a value of ":id" is not replaced again.
        assertEquals(1, dao.insert(7, "Tom's", 30));
        assertEquals(1, dao.insert(8, ":id", 40));
        assertEquals(Arrays.asList("Tom's"), TestDb.column("select name from user_info_1"));
        assertEquals(Arrays.asList(":id"), TestDb.column("select name from user_info_0"));

        User user = dao.get(7);
        assertEquals("Tom's", user.name);
        assertEquals(Integer.valueOf(30), user.age);
        // No row gives null for a single object and an empty list for a list.
        assertNull(dao.get(9));
        assertEquals(Arrays.asList(":id"), dao.names(8));
        assertTrue(dao.names(9).isEmpty());
        assertEquals(Arrays.asList("Tom's"), dao.namesIn(7, Arrays.asList("Tom's", "Ann")));
        assertEquals(Long.valueOf(30), dao.getAs(7, Long.class));
        assertEquals(30, dao.age(7));
        assertEquals(0, dao.age(9));
        // A Converter argument converts each row; the set holds what it returns.
        assertEquals("[TOM'S]", dao.namesWith(7, new Converter<String>() {
            @Override
            public String convert(Class<String> clazz, ResultSet row) throws SQLException {
                return row.getString(1).toUpperCase();
            }
        }).toString());

        dao.delete(8);
        assertTrue(TestDb.column("select name from user_info_0").isEmpty());
    }

    @Test
    public void cachableReadsThroughTheCacheAndCacheEvictDropsTheEntry() throws Exception {
        UserDAO dao = DAOFacade.getDAO(UserDAO.class);
        dao.insert(11, "Ann", 20);
        assertEquals("Ann", dao.cachedName(11));
        assertEquals("Ann", MapCache.STORE.get("user/name:11"));

        // Written straight to the physical table, so the cached "Ann" is still returned.
        TestDb.update("update user_info_1 set name = 'changed behind the cache' where id = 11");
        assertEquals("Ann", dao.cachedName(11));

        assertEquals(1L, dao.rename(11, "Bea"));
        assertNull(MapCache.STORE.get("user/name:11"));
        assertEquals("Bea", dao.cachedName(11));
        // No row: null is returned and nothing is cached.
        assertNull(dao.cachedName(13));
        assertTrue(!MapCache.STORE.containsKey("user/name:13"));
    }

    @Test
    public void callsAreCountedAndFailuresTranslated() throws Exception {
        UserDAO dao = DAOFacade.getDAO(UserDAO.class);
        // Other tests may already have called get, so only the increase is checked.
        long calls = COUNTER.getValue("UserDAO/get");
        dao.get(1);
        dao.get(2);
        assertEquals(calls + 2, COUNTER.getValue("UserDAO/get"));
        assertTrue(COUNTER.hasCounter("UserDAO/get" + MultiCounter.TIME_SUFFIX));

        try {
            dao.broken(1);
            fail();
        } catch (SQLException expected) {
        }
        try {
            dao.brokenWrapped(1);
            fail();
        } catch (DAOException e) {
            assertTrue(e.getCause() instanceof SQLException);
        }
        try {
            DAOFacade.getDAO(IgnoringDAO.class).unroutable(1);
            fail();
        } catch (IllegalStateException e) {
            assertTrue(e.getCause() instanceof SQLException);
        }
        // Only this test calls broken and brokenWrapped, so each failure count is exactly 1.
        assertEquals(1, COUNTER.getValue("UserDAO/broken" + MultiCounter.FAIL_SUFFIX));
        assertEquals(1, COUNTER.getValue("UserDAO/brokenWrapped" + MultiCounter.FAIL_SUFFIX));
        assertEquals(1, COUNTER.getValue("IgnoringDAO/unroutable"));
        assertEquals(0, COUNTER.getValue("IgnoringDAO/unroutable" + MultiCounter.FAIL_SUFFIX));
    }

    public interface NotADAO {
        @SQL("select 1")
        int one();
    }

    @Test(expected = IllegalArgumentException.class)
    public void refusesAnInterfaceWithoutDAO() {
        DAOFacade.getDAO(NotADAO.class);
    }
}
