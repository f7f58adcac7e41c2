/*
 * Unchecked exception carrying the message and the underlying cause of a failed JSON parse.
 */
package exception;

/**
 * JSONの解析に失敗した
 *
 */
public class JsonParseException extends RuntimeException {

    public JsonParseException(String message, Throwable cause) {
        super(message, cause);
    }
}
