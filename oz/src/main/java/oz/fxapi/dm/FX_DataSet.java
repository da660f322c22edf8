package oz.fxapi.dm;

import java.util.Vector;

/**
 * <p>FX_DataSet contains the set of records that have the same type of columns and the same column order.
 *      Because all records on the data set have the same metadata information, 
 *      check the column name and data type in FX_DataSetMeta instance,
 *      if you add a record to FX_DataSet.</p> 
 *      
 * <p>Each record has row data and optionaly master-detail data set.
 *      <br>If a detail set has master-detail relation for the record,
 *      then the detail set can not be created because of performance.</p> 
 * 
 * <p>Generally speaking, data set is showed in a grid control on client machine so that the structure of data set are compatible with these of a grid.</p>
 *
 * @see FX_Record
 * @see FX_DataSetMeta
 * @see FX_DataFieldMeta
 * @see FX_DataModule
 */
public class FX_DataSet {
    private String m_name;
    /**
     * Records in insertion order. Nothing checks them against meta until FX_DataModule.write()
     * validates the module.
     */
    private Vector m_rows;
    
    public FX_DataSet(String name) {
        m_name=name;
        m_rows = new Vector();
    }
    
    /**
     * @return data set name
     */
    public String getName() {
        return m_name;
    }
    
    /**
     * @param record is an instance of FX_Record.
     * @see FX_Record
     */
    public void addRecord(FX_Record record) {
        // No field or type check happens here; mismatches surface only as
        // FX_UnmatchingMetaException from FX_DataModule.write().
        m_rows.add(record);
    }
    
    /**
     * @return Vector that contains all records.
     * @see FX_Record
     */
    public Vector getRecords() {
        return m_rows;
    }
};
