/*
 * An SQLException that carries only a message.
 */
package tool.dao;

import java.sql.SQLException;

public class IdGeneratorException extends SQLException {
    public IdGeneratorException(String message) {
        super(message);
    }
}
