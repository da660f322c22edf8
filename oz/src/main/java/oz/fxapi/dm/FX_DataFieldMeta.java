package oz.fxapi.dm;

/**
 * <p>If you add FX_DataFieldMeta instance to FX_DataSet, you have to set type.</p>
 * @see FX_DataSetMeta
 * @see FX_DataTypes
 */
public class FX_DataFieldMeta {
    private String m_name;
    private int m_type;
    
    public FX_DataFieldMeta(String name,int type) {
        m_name=name;
        m_type=type;
    }
    
    /**
     * Defaults to VARCHAR, the same type FX_DataTypes falls back to for unknown names.
     */
    public FX_DataFieldMeta(String name) {
        m_name=name;
        m_type=FX_DataTypes.FX_DT_VARCHAR;
    }
    
    /**
     * @return the field name
     */
    public String getName() {
        return m_name;
    }
    
    /**
     * @return the field type.
     */
    public int getType() {
        return m_type;
    }
    
    public void setType(int type) {
        m_type=type;
    }
};
