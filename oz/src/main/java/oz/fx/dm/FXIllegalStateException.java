/*
 * Signals a call made in the wrong binding state or before setup.
 */
package oz.fx.dm;

public class FXIllegalStateException extends FXException {

    protected FXIllegalStateException(String message) {
        super(message);
    }
}
