/*
 * Wraps a Tomcat JDBC pool, an optional second Oracle pool and a static MongoDB handle behind a
 * process-wide singleton, which init must create before getInstance is called. getConnection first
 * returns any connection already bound to the current request or job thread. Otherwise it waits
 * asynchronously on the primary pool, with retries, and binds the result to the request thread
 * when an ActionHandler is current. It also records the connection's hashCode with the caller's
 * stack trace in a shared static map. releaseConnection and both forceReleaseConnection variants
 * close connections and drop them from that map, while getConnection also toggles
 * ActionHandler.limit_access from the active count and keeps a snapshot of the map taken at the
 * highest active count seen.
 */
package tool.dao;

import com.mongodb.DB;
import com.mongodb.DBAddress;
import com.mongodb.Mongo;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import org.apache.log4j.Logger;
import org.apache.tomcat.jdbc.pool.DataSource;

import sand.actionhandler.system.ActionHandler;
import sand.depot.job.BaseJob;
import sand.mail.Email;
import sand.mail.MailServer;

public class DBPool{
    private DataSource ds;//apache connect pool
    /**
     * Static and shared by every instance; only initMongoDB assigns it.
     */
    public static Mongo _mg;
    public static DB _db;
    public static final String _DBNAME = "fst";

    /**
     * Keys are connection hashCodes (autoboxed Integer) and values are the curStackTrace text
     * captured when getConnection handed the connection out; the release methods remove entries by
     * the same hashCode.
     */
    private static Map conlist;

    /**
     * Null until init runs and set back to null by release, so init can build a fresh instance
     * afterwards.
     */
    private static DBPool dp;
    /**
     * Secondary pool used by getConnection2 and getMySelfConnection; its connections are neither
     * bound to threads nor recorded in conlist.
     */
    private DataSource ds2;



    /**
     * @uml.property  name="lastsendtime"
     */
    long lastsendtime;//send to email

    /**
     * conlist is created only when still null, so a map installed through setConlist, or left over
     * from an instance cleared by release, survives a new construction; a null argument leaves the
     * field null.
     */
    private DBPool(DataSource ds){
        if (conlist==null){
            conlist = new ConcurrentHashMap();
        }
        if (ds!=null){
            this.ds=ds;
        }
    }
    private DBPool(DataSource ds,DataSource ds2){
        if (conlist==null){
            conlist = new ConcurrentHashMap();
        }
        if (ds!=null){
            this.ds=ds;
        }
        if (ds2!=null){
            this.ds2=ds2;
        }
    }
    /**
     * Replaces ds2 with a new Oracle data source built by setupDataSource for the given URL.
     */
    private void setMySelfDBPool(String uri){
        ds2= setupDataSource(uri);
    }
    /**
     * setup a datasource
     * @param connectURI *
     * @return DataSource
     */
    public   DataSource setupDataSource(String connectURI) {

        DataSource ds = new DataSource();

        // Only the driver, the credentials from InitialConn settings and the URL are set, so
        // sizing, validation and eviction keep the DataSource defaults.
        ds.setDriverClassName("oracle.jdbc.driver.OracleDriver");
        Properties settings = InitialConn.settings();
        ds.setUsername(settings.getProperty("oracle.username"));
        ds.setPassword(settings.getProperty("oracle.password"));
        ds.setUrl(connectURI);

        return ds;
    }
    public static void printDataSourceStats(DataSource ds) throws SQLException {
        System.out.println("NumActive: " + ds.getNumActive());
        System.out.println("NumIdle: " + ds.getNumIdle());
    }
    public static void shutdownDataSource(DataSource ds) throws SQLException {
        ds.close();
    }
    public   int getNumActive(){
        return ds.getNumActive();
    }
    public  int getNumIdle(){
        return ds.getNumIdle();
    }
    public int getNumTestsPerEvictionRun(){
        return ds.getNumTestsPerEvictionRun();
    }


    //private logger
    private static Logger dplogger = Logger.getLogger(DBPool.class);
    //singleton pattern
    public static DBPool getInstance(){
        if (dp==null){
            throw new IllegalStateException("Pool not initialized");
        }
        return dp;
    }

    public static boolean isMongoReady(){
        if (_db!=null) return true;
        return false;
    }
    /**
     * The later connect call replaces the database handle from getDB with one of its own client,
     * for the fst database at ip. Any failure leaves both fields null, which makes isMongoReady
     * return false.
     */
    public static void initMongoDB(String ip){
        try{
            DBAddress mip = new DBAddress(ip+"/"+_DBNAME);

            _mg = new Mongo(ip);
            _db =  _mg.getDB( _DBNAME );

            _db = Mongo.connect(mip);

            // getVersion and isLocked contact the server, so a failure here is also caught and
            // clears both fields.
            dplogger.info("_db is "+_db+"   "+_mg.getVersion()+_mg.isLocked());
        }catch(Exception e){
            dplogger.error("mongo exception",e);
            e.printStackTrace();
            _db = null;
            _mg = null;
        }
    }
    //add connection to pool when application start

    public static void init(DataSource ds){
        dplogger.info("Initializing DBPool....");
        if (dp==null){
            dp =new DBPool(ds);
        }
    }
    public static void init(DataSource ds,DataSource ds2){
        dplogger.info("Initializing DBPool....");
        if (dp==null){
            dp =new DBPool(ds,ds2);
        }
    }
    /**
     * Draws directly from ds2, skipping thread binding and bookkeeping; ds2 is null unless the
     * two-argument init supplied one or setMySelfDBPool ran.
     */
    public Connection getMySelfConnection()
            throws SQLException {
        return  ds2.getConnection();
    }
    /**
     * Scans up to 20 frames of a fresh Throwable and stops at the first frame from sun.reflect or
     * org.apache, then returns the previous frame's text from its "(" onward. For example, a
     * previous frame "a.B.c(B.java:42)" yields "(B.java:42)". If no such frame appears within 20,
     * the fixed text below is returned.
     */
    public static String lastStackTrace(){
        Throwable t = new Throwable();
        String lastStack="";

       int z = 20;
       if (t.getStackTrace().length<z){
            z = t.getStackTrace().length;
       }
        for (int i=0;i<z ;i++ ){
            String s = t.getStackTrace()[i].toString();

            if (s.indexOf("sun.reflect")>=0||s.indexOf("org.apache")>=0){
                int start = lastStack.indexOf("(");

                return lastStack.substring(start,lastStack.length());
            }
            lastStack = s;
        }
        return "no stack ?";
    }
    //get current stack trace
    public static String curStackTrace(){
        // Output starts with the current Date's toString, followed by one line per frame until a
        // sun.reflect or org.apache frame or 20 frames.
        String stacktrace = Calendar.getInstance().getTime()+"";

        Throwable t = new Throwable();

        int z = 20;
        if (t.getStackTrace().length<z){
            z = t.getStackTrace().length;
        }
        for (int i=0;i<z ;i++ ){
            String s = t.getStackTrace()[i].toString();

            if (s.indexOf("sun.reflect")>=0){
                break;
            }
            if (s.indexOf("org.apache")>=0){
                break;
            }
            stacktrace=stacktrace+s+"\n";
        }
        return stacktrace;
    }
    //print connection pool
    private void printConnections(int i) {
        if (System.currentTimeMillis()-lastsendtime<1000*10){
            return;
        }
       Map m = getConlist();
       int x = 0;
       Iterator iter = m.keySet().iterator();
       while (iter.hasNext()){
           x++;
           Object o = iter.next();
           dplogger.info(x+" : "+" key="+o+" value="+m.get(o));
       }
        lastsendtime =System.currentTimeMillis();
    }
    //notify by mail when active connections run high
    private void sendEmergeMail(int i) {
        // Throttled to one mail per 30 seconds; the mail carries the active count i and the
        // current stack trace.
        if (System.currentTimeMillis()-lastsendtime<1000*30){
            return;
        }

        Email email =new Email();
        email.setToAddress("ops@mail.example");
        email.setContent("when get connection from pool, the active connection number "+i+" is close to the pool max size  "+curStackTrace());
        email.setSubject("DBPool notify");
        MailServer.sendMailAsyn(email);
        lastsendtime =System.currentTimeMillis();

    }
    //wait asynchronously, retrying when no connection could be obtained
    public Connection getConnectionAsync(){
        return getConnectionAsyncImpl(0);
    }

    /**
     * i counts attempts. Each attempt polls the pool future every 100 ms until it completes, and
     * any failure is logged and leaves con null.
     */
    private Connection getConnectionAsyncImpl(int i) {
        i++;
        Connection con=null;
        try {
            Future<Connection> future = ds.getConnectionAsync();
            /*
            This call will return when a Connection is available either when a new
             unestablished connection has been established or when a connection has
             been returned to the pool.
            */
            while (!future.isDone()) {
                System.out.println("Connection is not yet available. Do some background work");
                dplogger.info("Connection is not yet available. Do some background work");
                try {
                    //if there is still to much connection wait
                    Thread.sleep(100);
                } catch (InterruptedException x) {
                    dplogger.error("error",x);

                    // clears the interrupt flag so the next sleep does not fail at once
                    Thread.interrupted();
                }
            }
            con = future.get();

        } catch (SQLException e) {
            e.printStackTrace();
            dplogger.error("error",e);
        } catch (InterruptedException e) {
            e.printStackTrace();
            dplogger.error("error",e);
        } catch (ExecutionException e) {
            e.printStackTrace();
            dplogger.error("error",e);
        }
        // Starting from 0, i is 1 on the first attempt and retries continue while i is at most
        // retry_times (1000). That allows 1001 attempts, each one a deeper recursive call, before
        // null is returned.
        if (con==null&&i<=retry_times){
            dplogger.error("error when get connection ,  retrying  "+i);
            return getConnectionAsyncImpl(i);
        }
        return con;
    }
    public Connection getConnection2()
            throws SQLException {

        return  ds2.getConnection();
    }
    String log="";
    static int threshold=50;
    /**
     * Bounds for resetLimitAccess: access is limited above the upper bound and freed only below
     * the lower one.
     */
    static int access_max_threshold=50;
    static int access_min_threshold=10;
    //if active connetcion so large , stop all further access
    public void resetLimitAccess() {
        int active = getNumActive();
        if (active>access_max_threshold&&!ActionHandler.limit_access){
            dplogger.info(active+"  "+ ActionHandler.limit_access+"  limit_access  set to true .!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
            ActionHandler.limit_access =true;
            dplogger.info("ActionHandler.limit_access  "+ ActionHandler.limit_access);
        }else if (active<access_min_threshold&&ActionHandler.limit_access ){
            dplogger.info(active+"  "+ ActionHandler.limit_access+"  limit_access  set to false .!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
            ActionHandler.limit_access =false;
            dplogger.info("ActionHandler.limit_access  "+ ActionHandler.limit_access);
        }

    }
    //get connection from pool
    public Connection getConnection()
            throws SQLException {
        // A connection bound to this request, or failing that to this job, is returned as is with
        // none of the bookkeeping below, so repeated calls on one thread share a single
        // connection.
        JDO s =(JDO)ActionHandler.getConnectionSession().get();
        if (s==null){
            s=(JDO) BaseJob.session.get();
        }
        if (s!=null){
            return s.getCon();
        }

        Connection con = getConnectionAsync();
        // Reached only after every retry in getConnectionAsyncImpl has failed.
        if (con==null) throw new SQLException("no connection from the pool");

        // Only request threads get the binding. releaseConnection then recognises this connection
        // as still referenced and leaves it open.
        if (ActionHandler.currentActionHandler()!=null){
         JDO j = new JDO(con);
            ActionHandler.getConnectionSession().set(j);
        }
        int active = getNumActive();
        // Active counts pile up in log and are flushed to stdout once the text reaches 150
        // characters.
        if (log.length()<150){
        log=log+active+"  ";
        }else{
            System.out.println(log);
            log="";
        }
        // The static threshold rises by 10 after each dump (50, then 60, then 70), so dumps grow
        // rarer as load climbs; it is never lowered.
        if (active>threshold&& ActionHandler.con_log){
            printConnections(active);
            threshold=threshold+10;
        }
        resetLimitAccess();

        if (ActionHandler.con_log)
        A5logger.info(DBPool.curStackTrace()+" get "+con);
        if (con!=null){
            conlist.put(con.hashCode(),DBPool.curStackTrace());
            A5logger.info("+1="+conlist.size()+",");
        }
        dplogger.info("get connection : "+ con.hashCode()+"   "+conlist.size()+"."+active+"  "+lastStackTrace());
        // When the active count passes the highest value seen so far, snapconlist is replaced with
        // a copy of conlist, so getSnapConlist shows which callers held connections at that peak.
        // The lock keeps the clear and the copy from interleaving between threads.
        synchronized (snapconlist) {
        if (getNumActive()>maxopen){
            maxopen = getNumActive();
            snapconlist.clear();
          Iterator a = conlist.keySet().iterator();
          while(a.hasNext()){
              Object o=  a.next();
              snapconlist.put(o,conlist.get(o));
          }
        }
        }
        return con;
    }

    /**
     * Runs a query for every session holding a locked object, oldest logon first. Each row yields
     * a quoted 'sid,serial#' string, and an ALTER SYSTEM KILL SESSION is issued for it on the same
     * connection.
     */
    public static void unlock(Connection con) throws SQLException{
        System.out.println("begin unlock ..............");
        String sql = "select ''''||trim(t2.sid)||','||trim(t2.serial#)||'''' as sessionid from v$locked_object t1,v$session t2 where t1.session_id=t2.sid order by t2.logon_time";
        List v = QueryFactory.executeQuerySQL(sql,con);
        for(Iterator i=v.iterator();i.hasNext();){
            BizObject b=(BizObject)i.next();
            String unlocksql="alter system kill session "+b.getString("sessionid");
            QueryFactory.executeUpdateSQL(unlocksql,con);
       }

    }
    /**
     * Counts tracked entries, which can differ from the pool's active count.
     */
    public static int getOpensession(){
           return conlist.size();
    }
    public Map getConlist() {
        return conlist;
    }
    private static Logger A5logger = Logger.getLogger("DBPOOL");
    /**
     * Maximum extra attempts for getConnectionAsyncImpl.
     */
    static int retry_times =1000;
    public Map getSnapConlist() {
        return snapconlist;
    }

    /**
     * The map is static, so this replaces it for every instance.
     */
    public void setConlist(Map conlist) {
        DBPool.conlist = conlist;
    }
    private static Map snapconlist = new HashMap();
    /**
     * Closes the wrapped connection even when it is bound to the current thread. For an already
     * closed connection, the entry is removed under jdo.getConcode() instead of the connection's
     * hashCode. All exceptions are logged and swallowed.
     */
    public void forceReleaseConnection(JDO jdo)throws SQLException{
                    try{
                        Connection o = jdo.getCon();
                  if (o==null) return;
                A5logger.info("-1f= "+conlist.size()+",");

                if (!o.isClosed()) {
                    conlist.remove(new Integer(o.hashCode()));
                    int code = o.hashCode();
                    o.close();
                    dplogger.info("force close con : "+ code+"  "+conlist.size()+"."+getNumActive());
                    o=null;
                    }else{
                    conlist.remove(new Integer(jdo.getConcode()));
                    o.close();
                    return;
                }
                    }catch(Exception e){
                        dplogger.error("",e);
                        e.printStackTrace();
                    }

            }
    /**
     * Unlike releaseConnection, this ignores thread binding; an already closed connection keeps
     * its conlist entry. Exceptions are logged and swallowed.
     */
    public void forceReleaseConnection(Connection o)throws SQLException{
        try{

            if (o==null) return;

            if (!o.isClosed()) {
                conlist.remove(new Integer(o.hashCode()));
                A5logger.info("-1f= "+conlist.size()+",");
                int code = o.hashCode();

                o.close();
                dplogger.info("force close con : "+ code+"  "+conlist.size()+"."+getNumActive());
                o=null;
            }
        }catch(Exception e){
            dplogger.error("",e);
            e.printStackTrace();
        }
    }
    /**
     * Lets code that closes connections elsewhere drop the tracking entry.
     */
    static public void removeConList(int hashcode){
        conlist.remove(new Integer(hashcode));
    }
    //release connection
    public void releaseConnection(Connection o)throws SQLException{
        try{

            if (o==null) return;

            // The request binding is checked first and then the job binding, the same order
            // getConnection uses.
            JDO s =(JDO)ActionHandler.getConnectionSession().get();
            if (s==null){
                s=(JDO) BaseJob.session.get();
            }
            if (s!=null&&o==s.getCon()){//has ref , don't release
                return;
            }

            // An already closed connection is left in conlist.
            if (!o.isClosed()) {
                int code = o.hashCode();
                conlist.remove(new Integer(code));
                o.close();
                dplogger.info("close connection : "+ code+" "+conlist.size()+"."+getNumActive());
            }
            A5logger.info("-1= "+conlist.size()+",");
            o=null;
        }catch(Exception e){
            dplogger.error("error",e);
            // The second close in the catch block can throw SQLException, which then propagates to
            // the caller.
            if (o!=null)
            o.close();
            o=null;
            e.printStackTrace();
        }
    }

    /**
     * Highest active count seen by getConnection on this instance; starts at 0.
     */
    public int getMaxopen() {
        return maxopen;
    }

    int maxopen=0;
    //shutdown pool
    public static void release(){
        try{
        if (DBPool.dp !=null){
            shutdownDataSource(DBPool.dp.ds);
            DBPool.dp.ds =null;
            if (DBPool.dp.ds2!=null)
            shutdownDataSource(DBPool.dp.ds2);

          DBPool.dp =null;
        }
        }catch (Exception e){
            A5logger.error("error:",e);
            e.printStackTrace();
        }

    }
    /**
     * Prints the sum of 0 to 10000 (50005000) without touching the pool.
     */
    public static void main(String[] args) {
        int sum=0;
        for(int i=0;i<=10000;i++){
            sum+=i;
        }
        System.out.println(sum);
    }
}
