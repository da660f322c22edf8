package oz.fxapi.dm;

import java.util.HashMap;
import java.util.Vector;

/**
 * <p>A record on data set has the information of the row value and an optional detail set.</p>
 * <p>If a detail set has a master-detail relation for the record,
 *      then the detail set can not be created because of performance.</p> 
 *
 * @see FX_DataSet
 */
public class FX_Record {
    /**
     * Field name to value. HashMap keeps no column order, and a repeated name overwrites the
     * earlier value.
     */
    private HashMap m_row;
    private Vector m_details;
    
    public FX_Record() {
        m_row = new HashMap();
        m_details = new Vector();
    }
    
    /**
     * Set the value with the field name to the rocord.
     * @param name = field name
     * @param value = field value object
     */
    public void addColumn(String name,Object value) {
        m_row.put(name, value);
    }
    
    /**
     * Addthe detail set to this record.
     * @param dataSet = dataset instance
     */
    public void addDetailSet(FX_DataSet dataSet) {
        m_details.add(dataSet);
    }
    
    /**
     * Never null, since the constructor creates it. Entries may be null and are skipped by
     * validation.
     */
    public Vector getDetailSets() {
        return m_details;
    }
    
    public HashMap getColumns() {
        return m_row;
    }
};
