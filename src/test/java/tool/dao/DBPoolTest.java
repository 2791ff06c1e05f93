/*
 * Exercises the static DBPool. The tests cover init once until release, recording who checked out
 * each connection, and connection reuse on a thread with an ActionHandler or a job JDO. They also
 * cover failure without a database, ActionHandler.limit_access switching on and off, the second
 * pool, and MongoDB setup. Each test starts from a released pool and releases it afterwards.
 */
package tool.dao;

import static org.junit.Assert.*;

import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Executors;

import org.apache.tomcat.jdbc.pool.DataSource;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.mongodb.BasicDBObject;
import com.mongodb.WriteConcern;
import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;
import sand.actionhandler.system.ActionHandler;
import sand.depot.job.BaseJob;

public class DBPoolTest {
    private DBPool pool;

    @Before
    public void startPool() {
        // A pool left by another test would otherwise stay in place, because a second initial
        // keeps the existing instance, as initOnceAndRelease checks.
        DBPool.release();
        InitialConn.initial(Arrays.asList("seedhouse"), Arrays.asList("BASIC"));
        pool = DBPool.getInstance();
    }

    @After
    public void releasePool() {
        DBPool.release();
    }

    @Test
    public void initOnceAndRelease() {
        InitialConn.initial(Arrays.asList("seedhouse"), Arrays.asList("BASIC"));
        assertSame(pool, DBPool.getInstance());
        DBPool.release();
        assertThrows(IllegalStateException.class, DBPool::getInstance);
    }

    @Test
    public void connectionOwnersAreTracked() throws Exception {
        Connection con = pool.getConnection();
        // The owner string stored under the connection's hash code includes the calling test
        // method.
        assertTrue(((String) pool.getConlist().get(con.hashCode())).contains("DBPoolTest.connectionOwnersAreTracked"));
        pool.releaseConnection(con);
        assertTrue(con.isClosed());
        assertFalse(pool.getConlist().containsKey(con.hashCode()));
    }

    @Test
    public void threadBoundConnectionIsReused() throws Exception {
        // Runs on its own thread, so the ActionHandler made here does not stay current on the test
        // thread.
        Executors.newSingleThreadExecutor().submit(() -> {
            new ActionHandler();
            Connection con = pool.getConnection();
            assertSame(con, pool.getConnection());
            // Releasing a connection bound to the handler's thread leaves it open. Only
            // forceReleaseConnection with the bound JDO closes it.
            pool.releaseConnection(con);
            assertFalse(con.isClosed());
            pool.forceReleaseConnection((JDO) ActionHandler.getConnectionSession().get());
            assertTrue(con.isClosed());
            return null;
        }).get();

        JDO job = new JDO("job");
        BaseJob.session.set(job);
        try {
            assertSame(job.getCon(), pool.getConnection());
        } finally {
            // The JDO is unbound before it is closed, so the test thread keeps no job session for
            // later tests.
            BaseJob.session.remove();
            job.close();
        }
    }

    @Test
    public void noConnectionFromThePoolThrows() throws Exception {
        DBPool.release();
        // A DataSource with no URL cannot open connections. One retry keeps the failure quick, and
        // the static count is restored in finally.
        DBPool.init(new DataSource());
        DBPool.retry_times = 1;
        try {
            Executors.newSingleThreadExecutor().submit(() -> {
                new ActionHandler();
                assertThrows(SQLException.class, DBPool.getInstance()::getConnection);
                assertNull(ActionHandler.getConnectionSession().get());
                return null;
            }).get();
        } finally {
            DBPool.retry_times = 1000;
        }
    }

    @Test
    public void accessIsLimitedAboveFiftyUntilBelowTen() throws Exception {
        List<Connection> cons = new ArrayList<Connection>();
        // Checks out connections until 51 are active; limit_access turns on only at that point,
        // and maxopen records that peak.
        while (pool.getNumActive() <= 50) {
            assertFalse(ActionHandler.limit_access);
            cons.add(pool.getConnection());
        }
        assertTrue(ActionHandler.limit_access);
        assertEquals(51, pool.getMaxopen());
        while (!cons.isEmpty()) {
            pool.releaseConnection(cons.remove(0));
            pool.resetLimitAccess();
            // After each release the flag stays set while 10 or more connections remain active, so
            // it clears once the count drops to 9.
            assertEquals(pool.getNumActive() >= 10, ActionHandler.limit_access);
        }
    }

    @Test
    public void secondPool() throws Exception {
        DBPool.release();
        DataSource second = new DataSource();
        second.setDriverClassName("org.h2.Driver");
        second.setUrl("jdbc:h2:mem:second");
        DBPool.init(new DataSource(), second);
        try (Connection con = DBPool.getInstance().getConnection2()) {
            assertEquals("jdbc:h2:mem:second", con.getMetaData().getURL());
        }
    }

    @Test
    public void mongo() throws Exception {
        MongoServer server = new MongoServer(new MemoryBackend());
        InetSocketAddress address = server.bind();
        try {
            DBPool.initMongoDB("127.0.0.1:" + address.getPort());
            assertTrue(DBPool.isMongoReady());
            DBPool._db.getCollection("c").insert(new BasicDBObject("a", 1), WriteConcern.ACKNOWLEDGED);
            assertEquals(1, DBPool._mg.getDB(DBPool._DBNAME).getCollection("c").count());
        } finally {
            server.shutdownNow();
        }
        int port;
        // Opening and closing a socket on port 0 yields a port nobody listens on. The second
        // initMongoDB must therefore fail and clear its handles.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        DBPool.initMongoDB("127.0.0.1:" + port);
        assertFalse(DBPool.isMongoReady());
        assertNull(DBPool._db);
        assertNull(DBPool._mg);
    }
}
