/*
 * Checks that IdDBGenerator hands out ids from a block it reserves in the seedhouse table. Ids
 * within a block are consecutive and leave the stored seed alone. The first id after a block runs
 * out is seed + 1, and the stored seed then grows by pace.
 */
package tool.dao;

import static org.junit.Assert.*;

import java.sql.Connection;
import java.util.Arrays;

import org.apache.tomcat.jdbc.pool.DataSource;
import org.junit.BeforeClass;
import org.junit.Test;

public class IdDBGeneratorTest {
    @BeforeClass
    public static void startPool() throws Exception {
        // the generator is built when its class loads, here while the pool has no database
        DBPool.release();
        DBPool.init(new DataSource());
        DBPool.retry_times = 1;
        // With one retry, any checkout tried while building fails fast against the DataSource with
        // no URL; the real pool is set up only afterwards.
        IdDBGenerator.getInstance();
        DBPool.retry_times = 1000;
        DBPool.release();
        InitialConn.initial(Arrays.asList("seedhouse"), Arrays.asList("BASIC"));
    }

    private static long storedSeed() throws Exception {
        Connection con = DBPool.getInstance().getConnection();
        try {
            BizObject row = (BizObject) new QueryFactory(new BizObject("seedhouse")).query(con).get(0);
            // The seedhouse template sets no fields, so this reads the first row of the whole
            // table.
            return row.getIntegerValue("seed");
        } finally {
            DBPool.getInstance().releaseConnection(con);
        }
    }

    @Test
    public void idsComeFromReservedBlocks() throws Exception {
        IdDBGenerator generator = IdDBGenerator.getInstance();
        String first = generator.getSequenceId("A");
        String second = generator.getSequenceId("A");
        assertTrue(first, first.matches("A\\d{8}"));
        assertEquals(Long.parseLong(first.substring(1)) + 1, Long.parseLong(second.substring(1)));

        long seed = storedSeed();
        // Draining idspace uses up the current block. For example, with a stored seed of 500 and a
        // pace of 20, the next id has number 501 and the seed becomes 520.
        while (!generator.idspace.isEmpty()) {
            generator.getSequenceId("A");
        }
        assertEquals(seed, storedSeed());
        String next = generator.getSequenceId("A");
        assertEquals(seed + 1, Long.parseLong(next.substring(1)));
        assertEquals(seed + generator.pace, storedSeed());
    }
}
