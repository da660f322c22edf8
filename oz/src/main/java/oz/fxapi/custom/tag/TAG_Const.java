/*
 * Page attribute keys under which these tags store the data module, set metadata, data set stack,
 * record and parameter.
 */
package oz.fxapi.custom.tag;

public class TAG_Const
{
   public static final String DATAMODULE    = "_DM_";
   public static final String DATASETMETA   = "_DSM_";
   public static final String DATASET       = "_DS_";
   public static final String RECORD        = "_REC_";
   public static final String PARAMETER     = "_P_";
}
