/*
 * Page attribute keys shared by the streaming tags. DATASET and DATASETMETA hold set names, and
 * RECORD holds a marker string.
 */
package oz.fxapi.custom.tagex;

public class TAGEx_Const
{
   public static final String DATAMODULE    = "_DM_";
   public static final String DATASET       = "_DS_";
   public static final String DATASETMETA   = "_DSM_";
   public static final String PARAMETER     = "_P_";
   public static final String RECORD        = "_REC_";
   public static final String COLUMN        = "_COL_";
}
