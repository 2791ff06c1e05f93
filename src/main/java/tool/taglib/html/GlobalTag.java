/*
 * A JSP tag that, at its end tag, writes one value from a cached dictionary, chosen by its key
 * attribute. Missing items and lookup failures print as empty text.
 */
package tool.taglib.html;

import java.io.IOException;
import java.sql.SQLException;
import java.util.Map;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.BodyTagSupport;

import org.apache.log4j.Logger;

import sand.depot.tool.system.SystemKit;

public class GlobalTag extends BodyTagSupport {

	private Logger logger = Logger.getLogger(GlobalTag.class);
    private String key;

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

    public int doEndTag() throws JspException {
		try {
			String tagKey = getKey();
			// "item" reads from the system_core dictionary, "dictionary.item" from the named one
			String[] keyParts = tagKey.trim().split("\\.");
			// A key with two or more dots splits into three or more parts and writes nothing.
			if(keyParts.length == 1){
				pageContext.getOut().write(getGlobalParam("system_core", keyParts[0]));
			}else if(keyParts.length == 2){
				pageContext.getOut().write(getGlobalParam(keyParts[0], keyParts[1]));
			}
		} catch (IOException e) {
			e.printStackTrace();
			logger.error("", e);
		}
        // The rest of the page is still evaluated, even after a write failure.
        return EVAL_PAGE;
    }
    
	
	public String getGlobalParam(String dicid, String itemid){
		try {
			Map m = SystemKit.getCachePickMap(dicid);
	        String value = (String)m.get(itemid);
	        // A null becomes "", so the tag never prints the word null.
	        return value==null ? "" : value;
		} catch (SQLException e) {
			e.printStackTrace();
			logger.error("", e);
		}
		return "";
	}
    
}
