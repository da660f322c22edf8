/*
 * Writes a module's data as a binary stream: an address block, then a header per data set, then
 * each value encoded by its SQL type. Parameters are collected as fields and values of a dedicated
 * parameter data set and emitted as one row when bindParameterSet is first called. writeData takes
 * Java objects and writeString takes text; both produce the same layout for a given type, so a
 * reader cannot tell which one wrote a value. Nulls go through writeNull, which uses a per-type
 * placeholder that matches the layout of that type's non-null form.
 */
package oz.fx.dm;

import java.io.IOException;
import java.io.OutputStream;

import oz.fx.io.FXDataOutputStream;
import oz.util.OZStream;
import oz.util.SequencedHashtable;

/**
 * Instances of this abstract class is generated as a byte stream
 * that can be transformed into a client-computable data structure.
 */
public abstract class FXServerDataModule extends FXDataModule {
	/**
	 * The flag pair precedes a value to mark null: NULL_FLAG (true) means the value is absent, and
	 * NOT_NULL_FLAG (false) means the value follows. writeNull writes NULL_FLAG for the same types.
	 */
	private static final boolean NULL_FLAG = true;
	private static final boolean NOT_NULL_FLAG = false;
	/**
	 * Written once per row entry in writeHeader, after the row's index and column count.
	 */
	private static final String NULL_MARK = "";
	/**
	 * The four DEFAULT_* constants are written in this order by writeAddress.
	 */
	private static final String DEFAULT_PREFIX = "OZBINDEDDATAMODULE";
	private static final String DEFAULT_TAG = "";
	private static final int DEFAULT_NOT_HIDDEN_LIST_COUNT = 0;

	/**
	 * Written in every data set header, right after the data set name.
	 */
	private static final String PROTOCOL_NAME = "ByteArraySet";

	protected static final int DEFAULT_VERSION = 2040;

	/**
	 * Parameter values by name, filled by addParameterInternal and read back by field name when
	 * the parameter row is bound.
	 */
	private SequencedHashtable _paramValues = new SequencedHashtable();
	/**
	 * Makes bindParameterSet run at most once per module, so the parameter row is never emitted
	 * twice.
	 */
	private boolean _paramSetBound = false;

	/**
	 * Writes the fixed leading block: prefix string, version int, tag string, count int. A reader
	 * depends on this order.
	 */
	protected final void writeAddress(FXDataOutputStream body) throws IOException {
		body.writeUTF2(DEFAULT_PREFIX);
		body.writeInt(DEFAULT_VERSION);
        body.writeUTF2(DEFAULT_TAG);
        body.writeInt(DEFAULT_NOT_HIDDEN_LIST_COUNT);
	}

	/**
	 * Declares the parameter data set that addParameterInternal adds fields to and
	 * bindParameterSet fills. Neither argument is read here.
	 */
	protected void initializeInternal(boolean needCompress, OutputStream target)
		throws FXIllegalMetaDataException, FXIllegalStateException, IOException {
		addDataSet(FXConstants.Keyword.ParameterSetName);
	}

	/**
	 * The field is declared with its type now, but its value is only held in _paramValues until
	 * bindParameterSet writes the row.
	 */
	protected final void addParameterInternal(String name, int type, String value) throws FXIllegalMetaDataException, FXIllegalStateException, IOException {
		addField(FXConstants.Keyword.ParameterSetName, name, type);
		_paramValues.put(name, value);
	}

	/**
	 * Wraps all collected parameters in one start/end pair of the parameter set. Later calls
	 * return at once, so parameters added after the first bind are not written.
	 */
	protected final void bindParameterSet() throws FXIllegalStateException, FXIllegalMetaDataException, IOException {
		if (_paramSetBound) return;
		_paramSetBound = true;

		startSet(FXConstants.Keyword.ParameterSetName);

		int fc = getFieldCount();
		for (int i = 0; i < fc; i++) {
			// Field names are 0-based while setValue takes a 1-based column, so field i fills
			// column i+1. With two parameters, columns 1 and 2 get the values of fields 0 and 1.
			setValue((i + 1), _paramValues.get(getFieldName(i)));
		}
		// With no parameters the set is still started and ended, but no row is completed.
		if (fc > 0) completeRow();

		endSet(FXConstants.Keyword.ParameterSetName);
	}

	/**
	 * Layout: data set name, protocol name, master set name, field count, one entry per field, an
	 * int 0, then the row count and one entry per row. Only each row's size is used here, not its
	 * values.
	 */
	protected final void writeHeader(FXDataOutputStream body, String dataSetName, java.util.Vector rows, int index) throws FXIllegalMetaDataException, IOException {
		body.writeUTF2(dataSetName);
		body.writeUTF2(PROTOCOL_NAME);
		body.writeUTF2(getMasterSetName(dataSetName));

		java.util.Vector nl = getFieldNames(dataSetName);
		java.util.Vector tl = getFieldTypes(dataSetName);
		int fc = nl.size();
		body.writeInt(fc);
		for (int j = 0; j < fc; j++) {
			body.writeInt(1);
			body.writeInt(((Integer)tl.get(j)).intValue());
			body.writeUTF2((String)nl.get(j));
			// Every field entry ends with NULL_FLAG, whatever the field's type.
			body.writeBoolean(NULL_FLAG);
		}

		body.writeInt(0);

		// A null row vector gives a count of 0 and no row entries.
		int rc = null == rows ? 0 : rows.size();
		body.writeInt(rc);
		for (int i = 0; i < rc; i++) {
			java.util.Vector data = (java.util.Vector)rows.get(i);

			// Every row entry repeats the same index argument, followed by that row's column
			// count. Two rows of three values with index 5 write 2, then 5, 3 and the mark twice.
			body.writeInt(index);
			body.writeInt(data.size());
			body.writeUTF2(NULL_MARK);
		}
	}

	/**
	 * Nulls go to writeNull and Strings are parsed by writeString. Any other value is cast to the
	 * Java type that matches the SQL type, and a mismatch throws ClassCastException; BOOLEAN and
	 * the other object types are written as their text. Only some types write a NOT_NULL_FLAG
	 * first, and writeNull mirrors that per type.
	 */
	protected Object writeData(FXDataOutputStream os, Object o, int type) throws IOException {
		// The returned object is what was encoded. It is null for a null value, except BIT, which
		// returns Boolean false.
		if (null == o) return writeNull(os, type);

		if (o instanceof String) {
			// Only ParseException is wrapped, and only its message is kept. A
			// NumberFormatException from the numeric parses in writeString propagates unchanged.
			try { return writeString(os, (String)o, type); } catch (java.text.ParseException e) {
				throw new IOException(e.getMessage());
			}
		}

		Object r = null;
		switch (type) {
			// Binary values carry no flag, only a length prefix and the bytes. writeNull writes
			// length 0 for these types.
			case java.sql.Types.VARBINARY:
			case java.sql.Types.LONGVARBINARY:
			case java.sql.Types.BINARY:
				byte[] bs = (byte[])o;
				os.writeInt(bs.length);
				os.write(bs, 0, bs.length);
				break;
			case java.sql.Types.CHAR:
			case java.sql.Types.VARCHAR:
			case java.sql.Types.LONGVARCHAR:
				os.writeBoolean(NOT_NULL_FLAG);
				os.writeUTF2((String)o);
				break;
			// The decimal text comes from toString with no flag. A null is written as an empty
			// string instead.
			case java.sql.Types.NUMERIC:
			case java.sql.Types.DECIMAL:
				os.writeUTF2(o.toString());
				break;
			// No flag is written, so a null BIT is written as false.
			case java.sql.Types.BIT:
				os.writeBoolean(((Boolean)o).booleanValue());
				break;
			// No flag is written. writeNull writes Integer.MIN_VALUE for these types.
			case java.sql.Types.TINYINT:
			case java.sql.Types.SMALLINT:
				os.writeInt(((Integer)o).intValue());
				break;
			case java.sql.Types.INTEGER:
				os.writeBoolean(NOT_NULL_FLAG);
				os.writeInt(((Integer)o).intValue());
				break;
			case java.sql.Types.BIGINT:
				os.writeBoolean(NOT_NULL_FLAG);
				os.writeLong(((Long)o).longValue());
				break;
			case java.sql.Types.FLOAT:
			case java.sql.Types.DOUBLE:
				os.writeBoolean(NOT_NULL_FLAG);
				os.writeDouble(((Double)o).doubleValue());
				break;
			case java.sql.Types.REAL:
				os.writeBoolean(NOT_NULL_FLAG);
				os.writeFloat(((Float)o).floatValue());
				break;
			// Dates, times and timestamps are written as epoch milliseconds with no flag. A null
			// is written as Long.MIN_VALUE.
			case java.sql.Types.DATE:
				os.writeLong(((java.util.Date)o).getTime());
				break;
			case java.sql.Types.TIME:
				os.writeLong(((java.sql.Time)o).getTime());
				break;
			case java.sql.Types.TIMESTAMP:
				os.writeLong(((java.sql.Timestamp)o).getTime());
				break;
			case java.sql.Types.CLOB:
				if (o instanceof java.sql.Clob) {
					java.sql.Clob clob = (java.sql.Clob)o;
					try {
						// The characters are read into bytes, and new String(bytes) decodes them
						// with the platform default charset.
						byte[] bytes = OZStream.extract(clob.getCharacterStream());
						os.writeBoolean(NOT_NULL_FLAG);
						os.writeUTF2(new String(bytes));
					} catch (java.sql.SQLException e) {
						// SQLException from reading the Clob is reported as an IOException
						// carrying the same message.
						throw new IOException(e.getMessage());
					}
				} else {
					byte[] bytes = (byte[])o;
					os.writeBoolean(NOT_NULL_FLAG);
					os.writeUTF2(new String(bytes));
				}
				break;
			// A Blob is read fully into memory before its length is known and written.
			case java.sql.Types.BLOB:
				if (o instanceof java.sql.Blob) {
					java.sql.Blob blob = (java.sql.Blob)o;
					try {
						byte[] bytes = OZStream.extract(blob.getBinaryStream());
						os.writeInt(bytes.length);
						os.write(bytes, 0, bytes.length);
					} catch (java.sql.SQLException e) {
						throw new IOException(e.getMessage());
					}
				} else {
					byte[] bs2 = (byte[])o;
					os.writeInt(bs2.length);
					os.write(bs2, 0, bs2.length);
				}
				break;
			case java.sql.Types.BOOLEAN:
			case java.sql.Types.DATALINK:
			case java.sql.Types.NULL:
			case java.sql.Types.OTHER:
			case java.sql.Types.ARRAY:
			case java.sql.Types.DISTINCT:
			case java.sql.Types.STRUCT:
			case java.sql.Types.REF:
			case java.sql.Types.JAVA_OBJECT:
				if (null == o) {
					os.writeBoolean(NULL_FLAG);
				} else {
					os.writeBoolean(NOT_NULL_FLAG);
					// These types are written as flag plus text, the same layout as VARCHAR.
					os.writeUTF2(o.toString());
				}
				break;
			default:
				if (null == o) {
					os.writeBoolean(NULL_FLAG);
				} else {
					os.writeBoolean(NOT_NULL_FLAG);
					os.writeUTF2(o.toString());
				}
		}

		return o;
	}

	/**
	 * These formats parse in the JVM default time zone, and the result is written as epoch
	 * milliseconds. Each module has its own, because a SimpleDateFormat is not thread-safe.
	 */
	private final java.text.SimpleDateFormat timeStamp = new java.text.SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
	private final java.text.SimpleDateFormat time = new java.text.SimpleDateFormat("HH:mm:ss");
	private final java.text.SimpleDateFormat date = new java.text.SimpleDateFormat("yyyy-MM-dd");

	/**
	 * Parses text into the same binary layout that writeData uses for objects of the type. For
	 * example, INTEGER "42" writes NOT_NULL_FLAG and then the int 42.
	 */
	protected Object writeString(FXDataOutputStream os, String s, int type) throws IOException, java.text.ParseException {
		switch (type) {
			case java.sql.Types.VARBINARY:
			case java.sql.Types.LONGVARBINARY:
			case java.sql.Types.BINARY:
			case java.sql.Types.BLOB:
				// Binary and BLOB text is expected to be Base64; the decoded bytes are written
				// with a length prefix.
				byte[] bs = oz.fx.io.Base64.decode(s.getBytes());
				os.writeInt(bs.length);
				os.write(bs, 0, bs.length);
				break;
			case java.sql.Types.CHAR:
			case java.sql.Types.VARCHAR:
			case java.sql.Types.LONGVARCHAR:
				os.writeBoolean(NOT_NULL_FLAG);
				os.writeUTF2(s);
				break;
			case java.sql.Types.NUMERIC:
			case java.sql.Types.DECIMAL:
				os.writeUTF2(s);
				break;
			case java.sql.Types.BIT:
				// Only "true" in any case gives true; "yes", "1" or empty text all write false.
				os.writeBoolean("true".equalsIgnoreCase(s));
				break;
			case java.sql.Types.TINYINT:
			case java.sql.Types.SMALLINT:
				os.writeInt(Integer.parseInt(s));
				break;
			case java.sql.Types.INTEGER:
				os.writeBoolean(NOT_NULL_FLAG);
				os.writeInt(Integer.parseInt(s));
				break;
			case java.sql.Types.FLOAT:
			case java.sql.Types.DOUBLE:
				os.writeBoolean(NOT_NULL_FLAG);
				os.writeDouble(Double.parseDouble(s));
				break;
			case java.sql.Types.BIGINT:
				os.writeBoolean(NOT_NULL_FLAG);
				os.writeLong(Long.parseLong(s));
				break;
			case java.sql.Types.REAL:
				os.writeBoolean(NOT_NULL_FLAG);
				os.writeFloat(Float.parseFloat(s));
				break;
			case java.sql.Types.DATE:
				// SimpleDateFormat.parse reads from the start of the text and throws
				// ParseException if it cannot parse there. writeData turns that exception into an
				// IOException.
				os.writeLong(date.parse(s).getTime());
				break;
			case java.sql.Types.TIME:
				os.writeLong(time.parse(s).getTime());
				break;
			case java.sql.Types.TIMESTAMP:
				os.writeLong(timeStamp.parse(s).getTime());
				break;
			case java.sql.Types.CLOB:
				os.writeBoolean(NOT_NULL_FLAG);
				os.writeUTF2(s);
				break;
			case java.sql.Types.BOOLEAN:
			case java.sql.Types.DATALINK:
			case java.sql.Types.NULL:
			case java.sql.Types.OTHER:
			case java.sql.Types.ARRAY:
			case java.sql.Types.DISTINCT:
			case java.sql.Types.STRUCT:
			case java.sql.Types.REF:
			case java.sql.Types.JAVA_OBJECT:
				// A null value written through this method gets NULL_FLAG with no text after it.
				if (null == s) {
					os.writeBoolean(NULL_FLAG);
				} else {
					os.writeBoolean(NOT_NULL_FLAG);
					os.writeUTF2(s);
				}
				break;
			default:
				if (null == s) {
					os.writeBoolean(NULL_FLAG);
				} else {
					os.writeBoolean(NOT_NULL_FLAG);
					os.writeUTF2(s);
				}
		}
		return s;
	}

	/**
	 * For each type, writes a placeholder shaped like that type's non-null encoding: length 0,
	 * empty text, false, a MIN_VALUE sentinel, or NULL_FLAG where the type uses a flag.
	 */
	private Object writeNull(FXDataOutputStream os, int type) throws IOException {
		switch (type) {
			case java.sql.Types.VARBINARY:
			case java.sql.Types.LONGVARBINARY:
			case java.sql.Types.BINARY:
			case java.sql.Types.BLOB:
				os.writeInt(0);
				break;
			case java.sql.Types.NUMERIC:
			case java.sql.Types.DECIMAL:
				os.writeUTF2("");
				break;
			case java.sql.Types.BIT:
				os.writeBoolean(false);
				return new Boolean(false);
			case java.sql.Types.TINYINT:
			case java.sql.Types.SMALLINT:
				// Integer.MIN_VALUE takes the place of the int, since these types have no flag.
				os.writeInt(Integer.MIN_VALUE);
				break;
			case java.sql.Types.CHAR:
			case java.sql.Types.VARCHAR:
			case java.sql.Types.LONGVARCHAR:
			case java.sql.Types.INTEGER:
			case java.sql.Types.BIGINT:
			case java.sql.Types.FLOAT:
			case java.sql.Types.DOUBLE:
			case java.sql.Types.REAL:
				os.writeBoolean(NULL_FLAG);
				break;
			case java.sql.Types.DATE:
			case java.sql.Types.TIME:
			case java.sql.Types.TIMESTAMP:
				// Long.MIN_VALUE takes the place of the epoch milliseconds.
				os.writeLong(Long.MIN_VALUE);
				break;
			case java.sql.Types.CLOB:
			case java.sql.Types.BOOLEAN:
			case java.sql.Types.DATALINK:
			case java.sql.Types.NULL:
			case java.sql.Types.OTHER:
			case java.sql.Types.ARRAY:
			case java.sql.Types.DISTINCT:
			case java.sql.Types.STRUCT:
			case java.sql.Types.REF:
			case java.sql.Types.JAVA_OBJECT:
			default:
				os.writeBoolean(NULL_FLAG);
		}

		return null;
	}
}
