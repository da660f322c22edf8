/*
 * Thrown during FX_DataModule.write validation when data sets disagree with their metadata.
 */
package oz.fxapi.dm;

public class FX_UnmatchingMetaException extends Exception {
    private static final long serialVersionUID = 8100564514071864744L;
    
    public FX_UnmatchingMetaException(String error){
        super(error);
    }
}
