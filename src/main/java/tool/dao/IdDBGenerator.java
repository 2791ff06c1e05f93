/*
 * Issues string IDs from numeric blocks taken from the one seedhouse row. The singleton, built
 * when the class loads, reads seed, pace and length from that row, writes seed+pace back, and
 * buffers the numbers seed+1 through seed+pace in memory. getSequenceId takes the next buffered
 * number, left-pads it with zeros to length and prepends the caller's prefix, refilling from the
 * database whenever the buffer is empty.
 */
package tool.dao;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

public class IdDBGenerator {
    static Logger logger = Logger.getLogger(IdDBGenerator.class);

    private static Logger A5logger = Logger.getLogger("A5");
    /**
     * One seedhouse connection wrapper, reused across refills and replaced when found closed.
     */
    private JDO _jdo = null;
    //-----length of id---------------
     protected int length = 8;

    /**
     * Built when the class loads, so the database must be reachable then. An SQLException from the
     * first fill is printed and swallowed, which leaves the buffer empty, and the first
     * getSequenceId call then attempts the refill.
     */
    private static IdDBGenerator _instance = new IdDBGenerator();
    long seed;
    int pace;
    List<String> idspace = new ArrayList<String>();
    private IdDBGenerator(){
        try {
            initial();
        } catch (SQLException e) {
            e.printStackTrace();
        }

    }

    public static IdDBGenerator getInstance() throws SQLException {
        return _instance;
    }
    static int printnum=0;
    BizObject _seedhouse;
    QueryFactory _qf;

    /**
     * Example: seed 1000, pace 10, length 8 and prefix "A" give "A00001001" on the first call. A
     * number already as long as length or longer is not padded and not truncated.
     */
    public synchronized String getSequenceId(String prefix) throws SQLException {

        if (idspace.size()==0){
            fillIdSpace();
        }

        String i=idspace.get(0);
        idspace.remove(0);

        int l = i.length();
        for (int k=0;k<length-l;k++){
            i="0".concat(i);
        }
        i=prefix.concat(i);
        return i;
    }

    public void initial() throws SQLException {

        if (_jdo==null)
        _jdo = new JDO("seedhouse");

        if (_seedhouse==null){
          _seedhouse = new BizObject("seedhouse");
            System.out.println(_seedhouse.getName()+"  "+_seedhouse.Querable);
        }

        if (_qf==null)
        _qf = new QueryFactory(_seedhouse);
        fillIdSpace();
    }
    /**
     * Synchronized together with getSequenceId, so concurrent callers cannot refill twice or read
     * a half-filled buffer.
     */
    private synchronized void fillIdSpace() throws SQLException {
       if (_jdo.isClosed()){
                    logger.info("too long time wait ,jdo overtime closed , create new one ");
            _jdo=new JDO("seedhouse");
        }
        List list = _qf.query(_jdo.getCon());
        if (list==null||list.size()==0) throw new IdGeneratorException("no seed exists in databse!!!");
        _seedhouse=(BizObject)list.get(0);
        seed = _seedhouse.getIntegerValue("seed");
        pace = _seedhouse.getIntegerValue("pace");
        length = _seedhouse.getIntegerValue("length");
        // The new seed is written before the buffer is filled, so a failed write leaves the buffer
        // empty instead of holding numbers the row never reserved.
        updateIdSpace(seed+pace);
        // seed+i is added numerically before the string concatenation. With seed 1000 and pace 3,
        // the buffer gets "1001", "1002", "1003" and the row holds 1003.
        for (int i=1;i<=pace ;i++ ){
            idspace.add(seed+i+"");
        }
    }

    private synchronized void updateIdSpace(long pseed)throws SQLException {

        _seedhouse.set("seed",pseed);
        _jdo.update(_seedhouse);
    }

    @Override
    protected void finalize()
            throws Throwable {
        logger.info("id generator finalized !!!!!!!!!!!!  "+this+" jdo "+_jdo);
        if (_jdo!=null)
            _jdo.close();
    }

    /**
     * Sets up connections for the seedhouse and BASIC entries, then starts 10 threads that each
     * request 50 IDs, 500 in all, concurrently.
     */
    public static void main(String[] args){
        List v1 = new ArrayList();
        v1.add("seedhouse");
        List v2 = new ArrayList();
        v2.add("BASIC");
        InitialConn.initial(v1,v2);
        for (int k=0;k<10;k++){
            Thread t1 = new Thread(){
                @Override
                public void run(){

                    for (int i=0;i<50;i++){
                        System.out.println(this+"-------"+i);
                        try {
                            System.out.println("id is "+IdDBGenerator.getInstance().getSequenceId("shit"));
                        } catch (SQLException e) {
                            e.printStackTrace();
                        }
                    }

                }
            };
            t1.start();
        }
    }
}
