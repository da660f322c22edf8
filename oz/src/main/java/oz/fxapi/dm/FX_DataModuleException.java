/*
 * Checked exception with only the implicit no-argument constructor and no message.
 */
package oz.fxapi.dm;

public class FX_DataModuleException extends Exception {
    private static final long serialVersionUID = 3738780985998641577L;
    
}
