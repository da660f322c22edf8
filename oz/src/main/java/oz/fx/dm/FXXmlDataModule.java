/*
 * Writes a module's parameters, data set metadata and rows as one XML document. The order is the
 * XML header, the root, a version element, a parameter section, a metadata section, then a result
 * section holding one element per data set and one RECORD per row. In concurrent mode the text
 * streams straight to the target, optionally gzipped. Otherwise the whole document is built in
 * memory and copied to the target in finishInternal, which lets sendErrorInternal replace it with
 * an error-only document. A stack of flags tracks, for each open data set, whether a RECORD
 * element is still open.
 */
package oz.fx.dm;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.Iterator;

import oz.fx.io.Base64;
import oz.fx.io.FXMemoryOutputStream;
import oz.util.SequencedHashtable;

public final class FXXmlDataModule extends FXDataModule {
	/**
	 * Put in front of the Base64 text of binary and BLOB column values.
	 */
	private static final String BINARY_XML_PREFIX = "data:;base64,";

	/**
	 * CRLF follows each element written by these helpers.
	 */
	private static final String NEW_LINE = "\r\n";

	private static final String HEADER = "<?xml version=\"1.0\" encoding=\"utf-8\"?>" + NEW_LINE;
	private static final String ROOT = "OZDATA";

	private static final String PARAMETERSET = "OZPARAMS";
	private static final String PARAMFIELD = "PARAM";
	private static final String NAME = "NAME";
	private static final String TYPE = "TYPE";

	private static final String DATASETMETAS = "OZDATASETINFOS";
	private static final String DATASETMETA = "DATASETINFO";
	private static final String MASTERSET = "MASTERSET";
	private static final String FIELDMETA = "FIELDINFO";
	private static final String FIELD = "FIELD";

	private static final String RESULTSET = "OZDATARESULT";
	private static final String DATASET = "OZDATASET";
	private static final String RECORD = "RECORD";
	private static final String COLUMN = "COL";

	// one set per module, because a SimpleDateFormat is not thread-safe
	private final java.text.SimpleDateFormat timeStamp = new java.text.SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
	private final java.text.SimpleDateFormat time = new java.text.SimpleDateFormat("HH:mm:ss");
	private final java.text.SimpleDateFormat date = new java.text.SimpleDateFormat("yyyy-MM-dd");

	private static String startElement(String elementName) {
		return startElement(elementName, true);
	}

	private static String startElement(String elementName, boolean paddingNewLine) {
		if (paddingNewLine) return new StringBuffer().append("<").append(elementName).append(">").append(NEW_LINE).toString();
		return new StringBuffer().append("<").append(elementName).append(">").toString();
	}

	private static String endElement(String elementName) {
		return new StringBuffer().append("</").append(elementName).append(">").append(NEW_LINE).toString();
	}

	/**
	 * A null value gives a self-closing element. Any other value is inserted as given, without
	 * escaping.
	 */
	private static String createElement(String elementName, String elementValue) {
		if (null == elementValue) return new StringBuffer().append("<").append(elementName).append("/>").append(NEW_LINE).toString();
		return new StringBuffer().append("<").append(elementName).append(">").append(elementValue).append("</").append(elementName).append(">").append(NEW_LINE).toString();
	}

	/**
	 * Turns a column value into text, returning null when there is nothing to write. Any
	 * exception, including a bad cast or a failed parse, is printed and gives null, so a bad value
	 * becomes an empty COL rather than stopping the output.
	 */
	private String toString(int sqlType, Object o) throws IOException {
		if (null == o) return null;

		try {
			if (o instanceof String) {
				return toStringValue(sqlType, (String)o);
			} else {
				switch (sqlType) {
					case java.sql.Types.CLOB :
						return new String(oz.util.OZStream.extract(((java.sql.Clob)o).getCharacterStream()));
					case java.sql.Types.VARBINARY :
					case java.sql.Types.LONGVARBINARY :
					case java.sql.Types.BINARY :
						// Bytes are Base64-encoded behind the prefix. For example, bytes 1, 2, 3
						// become "data:;base64,AQID".
						return new StringBuffer().append(BINARY_XML_PREFIX).append(new String(Base64.encode((byte[])o))).toString();
					case java.sql.Types.DATE :
						if (o instanceof java.util.Date) {
							return date.format((java.util.Date)o);
						} else {
							// A value that is not a Date is parsed from its toString text and
							// formatted back, so it must already be in this pattern.
							return date.format(date.parse(o.toString()));
						}
					case java.sql.Types.TIME :
						if (o instanceof java.util.Date) {
							return time.format((java.util.Date)o);
						} else {
							return time.format(time.parse(o.toString()));
						}
					case java.sql.Types.TIMESTAMP :
						if (o instanceof java.util.Date) {
							return timeStamp.format((java.util.Date)o);
						} else {
							return timeStamp.format(timeStamp.parse(o.toString()));
						}
					case java.sql.Types.BLOB :
						if (o instanceof java.sql.Blob) {
							return new StringBuffer().append(BINARY_XML_PREFIX).append(new String(Base64.encode(oz.util.OZStream.extract(((java.sql.Blob)o).getBinaryStream())))).toString();
						} else {
							return new StringBuffer().append(BINARY_XML_PREFIX).append(new String(Base64.encode((byte[])o))).toString();
						}
					default:
						return o.toString();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Binary text is taken to be Base64 already, so only the prefix is added. Other types pass
	 * through unchanged.
	 */
	private static String toStringValue(int sqlType, String s) throws IOException {
		if (null == s) return null;

		try {
			switch (sqlType) {
				case java.sql.Types.VARBINARY :
				case java.sql.Types.LONGVARBINARY :
				case java.sql.Types.BINARY :
					return new StringBuffer().append(BINARY_XML_PREFIX).append(s).toString();
				case java.sql.Types.BLOB :
					return new StringBuffer().append(BINARY_XML_PREFIX).append(s).toString();
				default:
					return s;
			}
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Picks streaming to the target (true) or buffering the whole document in _body (false).
	 */
	private final boolean _activateConcurrentMode;
	/**
	 * Wrapped in a GZIPOutputStream when compression is requested.
	 */
	private OutputStream _target;
	/**
	 * Only set in buffered mode; finishInternal copies its contents to _target.
	 */
	private FXMemoryOutputStream _body;
	private Writer _writer;

	/**
	 * Maps each parameter name to a two-element array holding its Integer type and String value.
	 * The array is read back in startBindingInternal.
	 */
	private SequencedHashtable _params;
	/**
	 * Holds one entry per open data set: "1" means no record has been written yet, and "0" means a
	 * RECORD element is open and must be closed.
	 */
	private java.util.Stack _previousRecordFinished;

	protected FXXmlDataModule(boolean activateConcurrentMode) {
		super();
		_activateConcurrentMode = activateConcurrentMode;
	}

	/**
	 * This escapes <, >, & and " as entities, and control characters below 0x20 as numeric
	 * references. For example, "a<b" becomes "a&lt;b" and char 1 becomes "&#1;". Tab, LF, CR and
	 * other chars that Character.isWhitespace accepts are copied unchanged. Text that starts with
	 * CDATA_START is written as it is.
	 */
	private void writeQuotedString(Writer os, String message)
		throws IOException {
		final String CDATA_START = "<![CDATA[";

		if (message.startsWith(CDATA_START)) {
			os.write(message);
			return;
		}

		// Start of the run of characters not yet written. Runs are copied in bulk before each
		// entity. For "a<b", reaching '<' writes "a" and then "&lt;", begin becomes 2, and "b" is
		// written after the loop.
		int begin = 0;

		char[] mc = message.toCharArray();
		final int limit = message.length();
		String cquote = null;
		boolean dq = false;
		for (int i = 0; i < limit; i++) {
			dq = false;

			if ('<' == mc[i]) {
				dq = true;
				cquote = "&lt;";
			} else if ('>' == mc[i]) {
				dq = true;
				cquote = "&gt;";
			} else if ('&' == mc[i]) {
				dq = true;
				cquote = "&amp;";
			} else if ('"' == mc[i]) {
				dq = true;
				cquote = "&quot;";
			} else if ('\t' == mc[i] || '\n' == mc[i] || '\r' == mc[i]) {
				// passover
				continue;
			} else if (mc[i] < 0x20 && !Character.isWhitespace(mc[i])) {
				dq = true;
				cquote = new StringBuffer().append("&#").append((int)mc[i]).append(";").toString();
			}

			if (dq) {
				if (begin < i) {
					os.write(mc, begin, i - begin);
				}

				begin = i + 1;

				os.write(cquote);
			}
		}

		if (begin < limit) {
			os.write(mc, begin, limit - begin);
		}
	}

	/**
	 * Must run before any other write, since it creates the stack, the parameter map and the
	 * writer. In buffered mode the text goes to memory, and only the final copy reaches the gzip
	 * stream.
	 */
	protected void initializeInternal(
		boolean compress,
		OutputStream target) throws IOException {
		_previousRecordFinished = new java.util.Stack();
		_params = new SequencedHashtable();

		_target = target;
		if (compress) _target = new java.util.zip.GZIPOutputStream(target);
		if (_activateConcurrentMode) {
			_writer = new BufferedWriter(new OutputStreamWriter(_target, "utf-8"), getBufferSize());
		} else {
			_body = new FXMemoryOutputStream();
			_writer = new OutputStreamWriter(_body, "utf-8");
		}
	}

	protected final void addParameterInternal(String paramName, int paramType, String paramValue) throws FXIllegalMetaDataException, FXIllegalStateException, IOException {
		_params.put(paramName, new Object[] {new Integer(paramType), paramValue});
	}

	/**
	 * Nothing is written when data sets and fields are declared; startBindingInternal reads them
	 * back through getDataSetName, getFieldNames and getFieldTypes.
	 */
	protected void addDataSetInternal(String dataSetName, String refName) throws IOException {
		// do nothing
	}
	protected void addFieldInternal(String dataSetName, String fieldName, int fieldType) throws IOException {
		// do nothing
	}

	/**
	 * Writes everything up to the opening result element. Parameters added after this call are not
	 * written.
	 */
	protected void startBindingInternal() throws FXIllegalMetaDataException, IOException {
		_writer.write(HEADER);
		_writer.write(startElement(ROOT));

		_writer.write(createElement("VER", "2"));

		// parameter section
		_writer.write(startElement(PARAMETERSET));
		int pc = _params.size();
		for (int i = 0; i < pc; i++) {
			// The indexed get gives the parameter name, and getValue gives its {type, value}
			// array, as the casts here take them.
			String paramName = (String)_params.get(i);
			Integer paramType = (Integer)((Object[])_params.getValue(i))[0];
			String paramValue = (String)((Object[])_params.getValue(i))[1];
			_writer.write(new StringBuffer().append("<").append(PARAMFIELD).toString());
			_writer.write(new StringBuffer().append(" ").append(NAME).append("=\"").toString());
			writeQuotedString(_writer, paramName);
			_writer.write(new StringBuffer().append("\" ").append(TYPE).append("=\"").append(_sqlTypeNames.get(paramType)).append("\" ").toString());
			// A null value gives a self-closing PARAM; otherwise the escaped value is the element
			// text.
			if (null == paramValue) {
				_writer.write("/>");
			} else {
				_writer.write(">");
				writeQuotedString(_writer, paramValue);
				_writer.write("</".concat(PARAMFIELD).concat(">"));
			}
			_writer.write(NEW_LINE);
		}
		_writer.write(endElement(PARAMETERSET));

		// meta section
		int dc = getDataSetCount();
		_writer.write(startElement(DATASETMETAS));

		for (int i = 0; i < dc; i++) {
			String dataSetName = getDataSetName(i);
			String ref = getMasterSetName(dataSetName);

			_writer.write(new StringBuffer().append("<").append(DATASETMETA).append(" ").append(NAME).append("=\"").toString());
			writeQuotedString(_writer, dataSetName);
			_writer.write(new StringBuffer().append("\" ").append(MASTERSET).append("=\"").toString());
			// A data set with no master set gets an empty MASTERSET attribute.
			writeQuotedString(_writer, null == ref ? "" : ref);
			_writer.write("\" >");
			_writer.write(NEW_LINE);

			// Names and types are walked in step, one FIELD element per name.
			Iterator fn = getFieldNames(dataSetName).iterator();
			Iterator ft = getFieldTypes(dataSetName).iterator();

			_writer.write(startElement(FIELDMETA));
				while (fn.hasNext()) {
					_writer.write(new StringBuffer().append("<").append(FIELD).append(" ").append(NAME).append("=\"").toString());
					writeQuotedString(_writer, (String)fn.next());
					_writer.write(new StringBuffer().append("\" ").append(TYPE).append("=\"").append(_sqlTypeNames.get(ft.next())).append("\"/>").toString());
					_writer.write(NEW_LINE);
				}
			_writer.write(endElement(FIELDMETA));
			_writer.write(endElement(DATASETMETA));
		}

		_writer.write(endElement(DATASETMETAS));

		// data section
		_writer.write(startElement(RESULTSET));
	}

	protected void startSetInternal(String dataSetName) throws IOException {
		_writer.write(new StringBuffer().append("<").append(DATASET).append(" ").append(NAME).append("=\"").toString());
		writeQuotedString(_writer, dataSetName);
		_writer.write("\">");
		_writer.write(NEW_LINE);
		// A stack is used so that a data set started inside another keeps its own record state.
		_previousRecordFinished.push("1");
	}

	/**
	 * Each RECORD is left open after its columns, so it is closed when the next row of the same
	 * set arrives or when the set ends. With three rows, row 2 closes record 1, row 3 closes
	 * record 2, and endSetInternal closes record 3.
	 */
	protected void completeRowInternal(Object[] row) throws FXIllegalStateException, FXIllegalMetaDataException, IOException {
		if ("0".equals(_previousRecordFinished.peek())) {
			_writer.write(endElement(RECORD));
		} else {
			_previousRecordFinished.pop();
			_previousRecordFinished.push("0");
		}

		_writer.write(startElement(RECORD));

		int n = row.length;
		String s;
		for (int i = 0; i < n; i++) {
			s = toString(getFieldType(i), row[i]);
			if (null == s) {
				// A value with no text, whether null or failed in conversion, is written as an
				// empty self-closing COL.
				_writer.write(createElement(COLUMN, null));
			} else {
				_writer.write(startElement(COLUMN, false));
				writeQuotedString(_writer, s);
				_writer.write(endElement(COLUMN));
			}
		}
	}

	protected void endSetInternal(String dataSetName) throws IOException {
		// Popping also removes this set's entry, so the enclosing set sees its own flag again.
		if ("0".equals(_previousRecordFinished.pop())) {
			_writer.write(endElement(RECORD));
		}
		_writer.write(endElement(DATASET));
	}

	protected void endBindingInternal() throws IOException {
		_writer.write(endElement(RESULTSET));
		_writer.write(endElement(ROOT));
	}

	/**
	 * The writer is flushed first so all encoded bytes reach _body or the target. In buffered mode
	 * only the first size() bytes of the buffer are copied.
	 */
	protected void finishInternal() throws IOException {
		_writer.flush();
		if (!_activateConcurrentMode) {
			byte[] buffer = _body.getBuffer();
			_target.write(buffer, 0, _body.size());
		}
		oz.util.OZStream.flush(_target);
	}

	// writes the error element with its message escaped
	private void writeErrorElement(String errorMessage) throws IOException {
		if (null == errorMessage) {
			_writer.write(createElement(FXConstants.Keyword.ErrorName, null));
			return;
		}
		_writer.write(startElement(FXConstants.Keyword.ErrorName, false));
		writeQuotedString(_writer, errorMessage);
		_writer.write(endElement(FXConstants.Keyword.ErrorName));
	}

	/**
	 * In concurrent mode, text already sent cannot be taken back, so the error element is appended
	 * where the output stands. In buffered mode a new buffer replaces the document, leaving only
	 * the header, the root and the error.
	 */
	protected void sendErrorInternal(String errorMessage) throws IOException {
		if (_activateConcurrentMode) {
			writeErrorElement(errorMessage);
		} else {
			_body = new FXMemoryOutputStream();
			_writer = new OutputStreamWriter(_body, "utf-8");
			_writer.write(HEADER);
			_writer.write(startElement(ROOT));
			writeErrorElement(errorMessage);
			_writer.write(endElement(ROOT));
		}
		finishInternal();
	}
}
