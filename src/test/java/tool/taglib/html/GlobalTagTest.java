/*
 * Renders GlobalTag for several keys after loading two dictitem rows. A bare key reads the
 * system_core dictionary, and a dictionary.item key reads that dictionary. A three-part key or a
 * key with no matching item prints nothing.
 */
package tool.taglib.html;

import static org.junit.Assert.*;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.Arrays;

import javax.servlet.jsp.tagext.Tag;

import org.junit.Test;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockPageContext;

import tool.dao.DBPool;
import tool.dao.InitialConn;

public class GlobalTagTest {
    private static String render(String key) throws Exception {
        MockPageContext page = new MockPageContext();
        GlobalTag tag = new GlobalTag();
        tag.setPageContext(page);
        tag.setKey(key);
        // doEndTag must return EVAL_PAGE, and the page writer is flushed so its text reaches the
        // mock response.
        assertEquals(Tag.EVAL_PAGE, tag.doEndTag());
        page.getOut().flush();
        return ((MockHttpServletResponse) page.getResponse()).getContentAsString();
    }

    @Test
    public void writesDictionaryValues() throws Exception {
        InitialConn.initial(Arrays.asList("seedhouse"), Arrays.asList("BASIC"));
        Connection con = DBPool.getInstance().getConnection();
        try (PreparedStatement clear = con.prepareStatement("delete from dictitem");
             PreparedStatement insert = con.prepareStatement("insert into dictitem (id, dicid, itemid, itemvalue) values (?, ?, ?, ?)")) {
            // The table is emptied first so rows from earlier runs cannot change what the keys
            // resolve to.
            clear.executeUpdate();
            for (String[] row : new String[][] {{"1", "system_core", "item", "core value"}, {"2", "dic", "item", "dic value"}}) {
                for (int i = 0; i < row.length; i++) {
                    insert.setString(i + 1, row[i]);
                }
                insert.executeUpdate();
            }
        } finally {
            DBPool.getInstance().releaseConnection(con);
        }
        assertEquals("core value", render("item"));
        assertEquals("dic value", render("dic.item"));
        assertEquals("", render("a.b.c"));
        assertEquals("", render("missing"));
    }
}
