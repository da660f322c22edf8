/*
 * Holds one parsed data action: a data set name, an action type, an optional extra string, and the
 * source and target field arrays that FXDataActionParser fills through the setters.
 */
package oz.fx.dm;

public class FXDataAction {
    private String m_dataSetName;
    private String m_actionType;

    private String m_ext;

    /**
     * Both arrays stay null until they are set.
     */
    private FXParameter[] m_source;
    private FXParameter[] m_target;

    public FXDataAction( String dsName, String actType, String ext) {
	m_dataSetName = dsName;
	m_actionType = actType;
	m_ext = ext;
    }

    /**
     * This constructor leaves the extra string null.
     */
    public FXDataAction( String dsName, String actType) {
	m_dataSetName = dsName;
	m_actionType = actType;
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
	m_ext = ext;
    }

    public FXParameter[] getSourceFields() {
	return m_source;
    }

    public void setSourceFields(FXParameter[] source) {
	m_source = source;
    }

    public FXParameter[] getTargetFields() {
	return m_target;
    }

    public void setTargetFields(FXParameter[] target) {
	m_target = target;
    }
}
