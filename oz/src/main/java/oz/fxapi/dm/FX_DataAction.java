/*
 * Holds one data action that FX_DataModule.getDataAction parses from a request or DOM element: a
 * data set name, an action type, an optional extra string, and source and target parameter arrays
 * set after construction.
 */
package oz.fxapi.dm;

public class FX_DataAction {
    private String m_dataSetName;
    private String m_actionType;
    private String m_ext;
    private FX_Parameter[] m_source;
    private FX_Parameter[] m_target;
    
    public FX_DataAction(String dataSetName,String actionType,String ext) {
        m_dataSetName=dataSetName;
        m_actionType=actionType;
        m_ext=ext;
    }
    
    /**
     * Leaves the extra string null until setExt is called.
     */
    public FX_DataAction(String dataSetName,String actionType) {
        m_dataSetName=dataSetName;
        m_actionType=actionType;
    }
    
    public String getDataSetName() {
        return m_dataSetName;
    }
    public String getActionType() {
        return m_actionType;
    }
    public String getExt() {
        return m_ext;
    }
    public void setExt(String ext) {
        m_ext=ext;
    }
    /**
     * Returns null until setSourceFields runs; the array is stored and returned as given.
     */
    public FX_Parameter[] getSourceFields() {
        return m_source;
    }
    public void setSourceFields(FX_Parameter[] source) {
        m_source=source;
    }
    public FX_Parameter[] getTargetFields() {
        return m_target;
    }
    public void setTargetFields(FX_Parameter[] target) {
        m_target=target;
    }
}
