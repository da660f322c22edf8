package oz.fxapi.dm;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * <p>Meta data is information to describe the structure of data set.
 *      The purpose of meta data on data module is helping to check the consistency between client and server data packs.</p>
 * 
 * <p>Because the structure of data set is maintained by external system like RDBMS,
 *      the class user is responsible in calling FX_DataSetMeta class API consistent with the definition. </p>
 * 
 * <br><i>Note:</i><br> 
 * <p>The data module provides two ways to send data from server system to client system through HTTP protocol.<br>
 *      1) Using JSON (JavaScript Object Notation) format text<br>
 *      2) Using XML (extensible XML) format text.</p>
 * <p>JSON format will be faster than XML one for sending data package. </p>     
 *
 * @see FX_DataFieldMeta
 * @see FX_DataSet
 */
public class FX_DataSetMeta {
    private String m_name;
    private String m_masterSetName;
    private HashMap m_columns;
    private ArrayList m_orderedColumns;
    
    public FX_DataSetMeta(String name, String masterSetName) {
        m_name=name;
        m_columns=new HashMap();
        m_orderedColumns=new ArrayList();
        m_masterSetName=masterSetName;
    }
    
    /**
     * The master name stays null, which validation treats the same as empty: a top-level set.
     */
    public FX_DataSetMeta(String name) {
        m_name=name;
        m_columns=new HashMap();
        m_orderedColumns=new ArrayList();
    }
    
    /**
     * @return data set name
     */
    public String getName() {
        return m_name;
    }
    
    /**
     * <p>Set the master data set name to FX_DataSetMeta.</p> 
     * <p>If you want to create an detail value for a field on a record, 
     *      check the relation is correct on both physical tables and meta data.</p> 
     * @param master is empty string or null when the data set is master.
     *        Return value for detail set is not null, or else master data set empty or null.
     */
    public void setMasterSetName(String master) {
        // Null or empty marks a top-level set. Otherwise the name must equal, case-sensitively,
        // the name of the set whose records hold this set as a detail.
        m_masterSetName=master;
    }
    
    /**
     * <p>Get the master data set name</p>  
     * @return empty or null when the data set is master.<br>
     *           Return value for detail set is not null, or else master data set empty or null.
     */
    public String getMasterSetName() {
        return m_masterSetName;
    }
    
    /**
     * <p>If you add field information to FX_DataSetMeta,
     *    the correspond field value object contained in FX_DataSet must have the suitable data type.</p> 
     * @param meta
     * @see FX_DataSet
     * @see FX_Record
     */
    public void addDataFieldMeta(FX_DataFieldMeta meta) {
        // A repeated field name replaces the map entry but is appended to the ordered list again,
        // so the list can be longer than the map.
        m_columns.put(meta.getName(), meta);
        m_orderedColumns.add(meta);
    }
    
    /**
     * @see addDataFieldMeta
     */
    public void addDataFieldMeta(FX_DataFieldMeta[] meta) {
        // A null or empty array is ignored. A null element throws NullPointerException at
        // getName().
        if(null==meta || 0==meta.length)
            return;
        for(int i=0;i<meta.length;i++) {
            m_columns.put(meta[i].getName(), meta[i]);
            m_orderedColumns.add(meta[i]);
        }
    }
    
    /**
     * @return HashMap that contains all field information.
     * @see FX_DataFieldMeta
     * @see FX_DataSet
     */
    public HashMap getDataFieldMetas() {
        return m_columns;
    }
    
    /**
     * @return ArrayList that contains all field information in order.
     * @see FX_DataFieldMeta
     * @see FX_DataSet
     */
    public ArrayList getOrderedDataFieldMetas() {
        return m_orderedColumns;
    }
    
    /**
     * Only the field name is checked, not its type. Protected so FX_DataModule in the same package
     * can validate records.
     */
    protected boolean isExist(Object key) {
        return m_columns.containsKey(key);
    }
};
