/*
 * Named, typed value sent alongside a data module: it adds a value object and a separate null flag
 * to field metadata. FX_DataModule collects these, and its toString prints each one through this
 * toString.
 */
package oz.fxapi.dm;

public class FX_Parameter extends FX_DataFieldMeta {
    private Object m_value;
    private boolean m_isNull;
    
    public FX_Parameter(String name,int type,String value) {
        super (name,type);
        // The null flag starts false even when the value is null; only setIsNull changes it.
        m_isNull=false;
        m_value=value;
    }
    
    /**
     * Without a type, the field type defaults to FX_DT_VARCHAR through the superclass constructor.
     */
    public FX_Parameter(String name,String value) {
        super (name);
        m_isNull=false;
        m_value=value;
    }
    
    public FX_Parameter(String name,int type,Object value) {
        super (name,type);
        m_isNull=false;
        m_value=value;
    }
    
    public FX_Parameter(String name,Object value) {
        super (name);
        m_isNull=false;
        m_value=value;
    }
    
    public String getValue() {
        // Null stays null, so that the converters write their null encoding of the type.
        return null==m_value ? null : m_value.toString();
    }
    
    public Object getObject() {
        return m_value;
    }
    
    public boolean isNull() {
        return m_isNull;
    }
    
    public void setIsNull(boolean isNull) {
        m_isNull=isNull;
    }
    
    public String toString() {
        StringBuffer sb = new StringBuffer();
        sb.append("Parameter {");
        
        sb.append(" name=" + "'" + getName());
        sb.append(" type=" + "'" + getType());
        sb.append(" isNull=" + isNull());
        sb.append(" value=" + "'" + getValue() + "' }\n");
        return sb.toString();
    }
};
