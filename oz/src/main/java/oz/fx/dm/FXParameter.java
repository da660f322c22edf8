/*
 * Holds one named parameter value with a java.sql.Types code and a separate null flag.
 */
package oz.fx.dm;

/**
  * パラメタを表すクラス。
 */
public class FXParameter {

    /**
     * The null flag does not follow the value; only setIsNull changes it.
     */
    private boolean m_isNull = false;
    private String m_name;
    private int m_type = java.sql.Types.VARCHAR;
    private Object m_value;

    public FXParameter(String name, int type, Object value) {
        m_name = name;
        m_type = type;
        m_value = value;
    }

    /**
     * Keeps the default type, java.sql.Types.VARCHAR.
     */
    public FXParameter(String name, Object value) {
        m_name = name;
        m_value = value;
    }

    public Object getValue() {
        return m_value;
    }

    public boolean isNull() {
        return m_isNull;
    }

    public void setIsNull(boolean value) {
        m_isNull = value;
    }

    public String getName() {
        return m_name;
    }

    public int getType() {
        return m_type;
    }

    public String toString() {

        // For new FXParameter("id", "7") this gives Parameter { name='id type='12 isNull=false
        // value='7' } and a newline.
        final StringBuffer buffer = new StringBuffer();
        buffer.append("Parameter {");
        buffer.append(" name='" + getName());
        buffer.append(" type='" + getType());
        buffer.append(" isNull=" + isNull());
        buffer.append(" value='" + getValue() + "' }\n");
        return buffer.toString();
    }
}
