/*
 * Reads one dictionary's items from the dictitem table as a map of itemid to itemvalue. Each map
 * is kept in a static cache, so only the first read of an id queries the database. Later reads get
 * the same map and do not see rows changed afterwards.
 */
package sand.depot.tool.system;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import tool.dao.BizObject;
import tool.dao.DBPool;
import tool.dao.QueryFactory;

public class SystemKit {
    /** dictionary id to its map of itemid to itemvalue, filled on first read */
    private static Map<String, Map> pickMaps = new ConcurrentHashMap<String, Map>();

    public static Map getCachePickMap(String dicid) throws SQLException {
        Map m = pickMaps.get(dicid);
        if (m == null) {
            BizObject template = new BizObject("dictitem");
            template.set("dicid", dicid);
            m = new HashMap();
            Connection con = DBPool.getInstance().getConnection();
            try {
                for (Object o : new QueryFactory(template).query(con)) {
                    BizObject item = (BizObject) o;
                    m.put(item.getString("itemid"), item.getString("itemvalue"));
                }
            } finally {
                // The connection goes back to DBPool in finally, so a failed query still frees it,
                // and nothing is cached for that id.
                DBPool.getInstance().releaseConnection(con);
            }
            pickMaps.put(dicid, m);
        }
        return m;
    }
}
