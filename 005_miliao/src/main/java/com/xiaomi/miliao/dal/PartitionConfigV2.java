package com.xiaomi.miliao.dal;

import com.typesafe.config.Config;
import com.typesafe.config.ConfigFactory;
import com.typesafe.config.ConfigValue;
import com.xiaomi.miliao.dal.TablePartition.PartitionRange;
import com.xiaomi.miliao.dal.TablePartition.PartitionSection;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.Validate;

/**
 * The partition config of the tables, in Typesafe Config form:
 *
 * <pre>
 * connections {
 *   db1 { url = "jdbc:mysql://127.0.0.1:3306/test?useSSL=false", user = root, password = "", role = MASTER }
 * }
 * tables {
 *   user {
 *     partitionType = NUMBER
 *     partitionColumn = id
 *     sections = [ { min = 0, max = 9223372036854775807, hashMod = 2, ranges = [
 *       { table = user_0, min = 0, max = 0, connections = [db1] },
 *       { table = user_1, min = 1, max = 1, connections = [db1] } ] } ]
 *   }
 * }
 * </pre>
 *
 * A value goes to the section whose [min, max] holds its hash, then to the range whose [min, max] holds the hash
 * modulo the section's hashMod.
 */
class PartitionConfigV2 {
    private final Map<String, TablePartition> tablePartitionMap = new HashMap<String, TablePartition>();
    private final Map<String, DbConnectionPool> nameToConnectionMap = new HashMap<String, DbConnectionPool>();

    /**
     * Loads the config.
     *
     * @param in
     *            The config text.
     * @param dbConnNum
     *            The size of each connection pool.
     */
    public void loadFromStream(InputStream in, int dbConnNum) {
        Validate.notNull(in, "in");
        Config config = ConfigFactory.parseReader(new InputStreamReader(in, Charset.forName("UTF-8"))).resolve();

        Config connections = config.getConfig("connections");
        for (Map.Entry<String, ConfigValue> entry : connections.root().entrySet()) {
            Config c = connections.getConfig(entry.getKey());
            nameToConnectionMap.put(entry.getKey(), new DbConnectionPool(entry.getKey(), c.getString("url"),
                    c.getString("user"), c.getString("password"), DbRole.valueOf(c.getString("role").toUpperCase()),
                    dbConnNum));
        }

        Config tables = config.getConfig("tables");
        for (Map.Entry<String, ConfigValue> entry : tables.root().entrySet()) {
            Config t = tables.getConfig(entry.getKey());
            TablePartition partition = new TablePartition(
                    PartitionType.valueOf(t.getString("partitionType").toUpperCase()),
                    t.hasPath("partitionColumn") ? t.getString("partitionColumn") : null);
            List<PartitionSection> sections = new ArrayList<PartitionSection>();
            for (Config s : t.getConfigList("sections")) {
                PartitionSection section = new PartitionSection(s.getLong("min"), s.getLong("max"), s.getLong("hashMod"));
                List<PartitionRange> ranges = new ArrayList<PartitionRange>();
                for (Config r : s.getConfigList("ranges")) {
                    List<DbConnectionPool> pools = new ArrayList<DbConnectionPool>();
                    for (String name : r.getStringList("connections")) {
                        DbConnectionPool pool = nameToConnectionMap.get(name);
                        Validate.notNull(pool, "No connection named " + name);
                        pools.add(pool);
                    }
                    ranges.add(new PartitionRange(r.getString("table"), r.getLong("min"), r.getLong("max"), pools));
                }
                section.addRanges(ranges);
                sections.add(section);
            }
            partition.addSections(sections);
            tablePartitionMap.put(entry.getKey(), partition);
        }
    }

    public Map<String, TablePartition> getTablePartitionMap() {
        return tablePartitionMap;
    }

    public Map<String, DbConnectionPool> getNameToConnectionMap() {
        return nameToConnectionMap;
    }
}
