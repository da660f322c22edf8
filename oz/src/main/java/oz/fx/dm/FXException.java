/*
 * Checked base exception of this package; it carries only a message.
 */
package oz.fx.dm;

public abstract class FXException extends Exception {

    protected FXException(String message) {
        super(message);
    }
}
