/*
 * Signals missing, duplicate or unknown set, field or type metadata.
 */
package oz.fx.dm;

public class FXIllegalMetaDataException extends FXException {

    protected FXIllegalMetaDataException(String message) {
        super(message);
    }
}
