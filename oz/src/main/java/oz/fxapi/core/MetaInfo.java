/*
 * Copies a data set's name, master set name and ordered field names and types from FX_DataSetMeta,
 * then collects record positions and per-set row counts. Row counts follow a startSet,
 * increaseRowCount per row, endSet cycle. Each endSet appends one count, which getRowCount reads
 * back by set index.
 */
package oz.fxapi.core;

import java.util.ArrayList;
import java.util.Vector;

import oz.fxapi.dm.FX_DataFieldMeta;
import oz.fxapi.dm.FX_DataSetMeta;

/**
 * <p>
 * MetaInfoは、あるデータのヘッダー情報を保持します。
 * </p>
 *
 */
public class MetaInfo {
	private String   m_setName;
	private String   m_masterSetName;
	private String[] m_fieldNames;
	private int[]    m_fieldTypes;

	public MetaInfo(FX_DataSetMeta meta) {
		m_setName = meta.getName();
		m_masterSetName = meta.getMasterSetName();
		ArrayList<FX_DataFieldMeta> metas = meta.getOrderedDataFieldMetas();
		int size = metas.size();
		m_fieldNames = new String[size];
		m_fieldTypes = new int[size];
		int i = 0;
		for (FX_DataFieldMeta fieldMeta : metas) {
			m_fieldNames[i] = fieldMeta.getName();
			m_fieldTypes[i] = fieldMeta.getType();
			++i;
		}
	}

	private Vector m_header = new Vector();
	private Vector m_record = new Vector();
	private int m_rowCount;

	public String getSetName() {
		return m_setName;
	}

	public String getMasterSetName() {
		return m_masterSetName;
	}

	public int getFieldLength() {
		return m_fieldNames.length;
	}

	public String getFieldName(int idx) {
		return m_fieldNames[idx];
	}

	public int getFieldType(int idx) {
		return m_fieldTypes[idx];
	}

	/**
	 * Returns the internal array itself, so changes made by callers show through this object.
	 */
	public String[] getFieldNames() {
		return m_fieldNames;
	}

	public int[] getFieldTypes() {
		return m_fieldTypes;
	}

	/**
	 * Packs pos into the high 32 bits and len into the low 32: pos 3 and len 10 give 0x30000000A,
	 * which getPosition and getLength split back into 3 and 10. A negative len sign-extends over
	 * the position bits.
	 */
	public void addRecordInfo(int pos, int len) {
		m_record.add(new Long( ( (long) pos << 32) | len));
	}

	public int getRecordInfoSize() {
		return m_record.size();
	}

	public int getPosition(int cnt) {
		long l = ( (Long) m_record.elementAt(cnt)).longValue();
		return (int) (l >> 32);
	}

	public int getLength(int cnt) {
		long l = ( (Long) m_record.elementAt(cnt)).longValue();
		return (int) (l);
	}

	public int getSetInfoSize() {
		return m_header.size();
	}

	public int getRowCount(int cnt) {
		return ( (Integer) m_header.elementAt(cnt)).intValue();
	}

	public void startSet() {
		m_rowCount = 0;
	}

	public void increaseRowCount() {
		m_rowCount++;
	}

	public void endSet() {
		m_header.add(new Integer(m_rowCount));
	}
}
