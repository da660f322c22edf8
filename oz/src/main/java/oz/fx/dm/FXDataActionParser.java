/*
 * Builds FXDataAction arrays from either servlet request parameters or a DOM element. Both paths
 * map each field's SQL type name to a java.sql.Types code through FXDataModule._sqlTypes, then
 * convert the text value with processConvert. Binary values arrive as base64 data-URI text, which
 * is gunzipped when the prefix says so. The request form reads a count from _OZ_DAC_CNT and then
 * index-prefixed keys for each action. The XML form reads DATAACTIONINFO elements and their S and
 * D children.
 */
package oz.fx.dm;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.zip.GZIPInputStream;

import javax.servlet.http.HttpServletRequest;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import oz.fx.io.Base64;
import oz.util.OZString;

public class FXDataActionParser {

    private final String _DAC_CNT = "_OZ_DAC_CNT"; // action count

    /**
     * Keys are built as the action index plus a suffix, and per-field keys add the field index.
     * For example, action 2's first source value is the parameter "2.SV_0".
     */
    private final String _DATASET = ".DATASET";
    private final String _TYPE = ".TYPE";
    private final String _EXT = ".EXT";

    private final String _SRC_CNT = ".SRC_CNT"; // field count
    private final String _SF = ".SF_";   // fieldname
    private final String _SFT = ".SFT_"; // fieldtype
    private final String _SV = ".SV_";   // fieldval

    private final String _TRG_CNT = ".TRG_CNT"; // field count
    private final String _DF = ".DF_";   // fieldname
    private final String _DFT = ".DFT_"; // fieldtype
    private final String _DV = ".DV_";   // fieldval

    /**
     * Binary values must start with one of these prefixes. Text after the gzip prefix is
     * base64-decoded and then unzipped.
     */
    public static final String BINARY_XML_PREFIX = "data:;base64,";
    public static final String BINARY_POST_PREFIX = "data:application/x-gzip-compressed;base64,";
    /** The most bytes that one gzip-compressed value may unzip to. */
    public static final int MAX_UNZIPPED_SIZE = 16 * 1024 * 1024;

    public FXDataActionParser() {
    }

    public FXDataAction[] parse(HttpServletRequest request) throws Exception {

	//get data action count
	String ozDacCntStr = request.getParameter(_DAC_CNT);
	// A missing or non-numeric count is reported as IllegalAccessException. A count of 0 yields an
	// empty array.
	int ozDacCnt = 0;

	try {
	    ozDacCnt = Integer.parseInt(ozDacCntStr);
	} catch(Exception e) {
	    throw new IllegalAccessException("parse error at "+ _DAC_CNT + "; "+ ozDacCntStr);
	}

	FXDataAction[] dataActions = new FXDataAction[ozDacCnt];

	//get each data action...
	for(int i=0; i<dataActions.length; i++) {
	    dataActions[i] = parseDataAction(request, i);
	}

	return dataActions;

    }

    private FXDataAction parseDataAction(HttpServletRequest request, int idx) throws Exception {
	String dataSetName = request.getParameter(idx+_DATASET);
	String actionType = request.getParameter(idx+_TYPE);
	String ext = request.getParameter(idx+_EXT);

	String sf_cntStr = request.getParameter(idx+_SRC_CNT);
	String df_cntStr = request.getParameter(idx+_TRG_CNT);

	// An absent or empty field count means no fields. Text that is not a number fails with the key
	// suffix and the action index.
	int sf_cnt = 0;
	int df_cnt = 0;

	try {
	    sf_cnt = OZString.isNullOrEmpty(sf_cntStr)?0:Integer.parseInt(sf_cntStr);
	} catch(Exception e) {
	    throw new IllegalAccessException("parse error at "+ _SRC_CNT + "; "+ idx);
	}

	try {
	    df_cnt = OZString.isNullOrEmpty(df_cntStr)?0:Integer.parseInt(df_cntStr);
	} catch(Exception e) {
	    throw new IllegalAccessException("parse error at "+ _TRG_CNT + "; "+ idx);
	}

	FXDataAction action = new FXDataAction(dataSetName, actionType, ext);
	//prepare source fields
	FXParameter[] sources = new FXParameter[sf_cnt];

	for(int i=0; i<sources.length; i++) {
	    String sName = request.getParameter(idx+_SF+i);
	    String sType = request.getParameter(idx+_SFT+i);
	    String sVal = request.getParameter(idx+_SV+i);

	    // Source and target fields must be named, while a missing type falls back to VARCHAR.
	    if( OZString.isNullOrEmpty(sName) ) {
		throw new IllegalAccessException("Field name is not specified; " +_SF+i);
	    }

	    if( OZString.isNullOrEmpty(sType) ) {
		sType = "VARCHAR";
	    }

	    int t = toSqlType(sType, _SFT+i);
	    // A missing value parameter stays null rather than failing conversion.
	    Object val = processConvert(t,sVal);

	    sources[i] = new FXParameter(sName,t,val);
	}

	action.setSourceFields(sources);

	//prepare target fields
	FXParameter[] targets = new FXParameter[df_cnt];

	for(int i=0; i<targets.length; i++) {
	    String dName = request.getParameter(idx+_DF+i);
	    String dType = request.getParameter(idx+_DFT+i);
	    String dVal = request.getParameter(idx+_DV+i);

	    if( OZString.isNullOrEmpty(dName) ) {
		throw new IllegalAccessException("Field name is not specified; " +_DF+i);
	    }
	    if( OZString.isNullOrEmpty(dType) ) {
		dType = "VARCHAR";
	    }

	    int t = toSqlType(dType, _DFT+i);
	    Object val = processConvert(t,dVal);

	    targets[i] = new FXParameter(dName,t,val);
	}

	action.setTargetFields(targets);

	return action;
    }

    // an empty type name means VARCHAR; an unknown one is a parse error
    private int toSqlType(String typeName, String at) throws IllegalAccessException {
	// A type name absent from the map gives null and a parse error naming the key. For source
	// field 0, the message begins "parse error at .SFT_0;".
	Integer t = (Integer)FXDataModule._sqlTypes.get(OZString.isNullOrEmpty(typeName) ? "VARCHAR" : typeName);
	if (null == t) throw new IllegalAccessException("parse error at "+ at + "; "+ typeName);
	return t.intValue();
    }

    private Object processConvert(int type, String v) throws Exception {

	// Null values pass through unconverted for every type.
	if (v == null) return null;

	try {
	    // SMALLINT and TINYINT become Integer, FLOAT becomes Double and REAL becomes Float, and
	    // types without a case keep the string. Any conversion failure is rethrown with the value
	    // and the type code. For example, "12a" as INTEGER gives "Invalid data value with datatype
	    // : 12a,4:" followed by the cause's message.
	    switch(type) {
	    case Types.VARCHAR : {return v;}
	    // Date expects yyyy-[m]m-[d]d, Time expects hh:mm:ss, and Timestamp expects yyyy-[m]m-[d]d
	    // hh:mm:ss[.f...], following their valueOf methods.
	    case Types.DATE: {return Date.valueOf(v);}
	    case Types.INTEGER: {return Integer.valueOf(v);}
	    case Types.SMALLINT: {return Integer.valueOf(v);}
	    case Types.BIT: {return Boolean.valueOf(v);}
	    case Types.DOUBLE: {return Double.valueOf(v);}
	    case Types.FLOAT: {return Double.valueOf(v);}
	    case Types.REAL: {return Float.valueOf(v);}
	    case Types.BIGINT: {return Long.valueOf(v);}
	    case Types.TINYINT: {return Integer.valueOf(v);}
	    case Types.TIME: {return Time.valueOf(v);}
	    case Types.TIMESTAMP: {return Timestamp.valueOf(v);}
	    case Types.BINARY :
	    case Types.VARBINARY :
	    case Types.LONGVARBINARY :
	    case Types.BLOB: {
		return processBinaryPrefix(v);
	    }
	    default: {return v;}

	    }
	} catch(Exception e) {
	    throw new Exception("Invalid data value with datatype : "+v+","+type+":"+e.getMessage());
	}
    }

    private byte[] processBinaryPrefix(String value) throws Exception {
	// The gzip prefix is tested first, and a value with neither prefix is rejected.
	if (value.startsWith(BINARY_POST_PREFIX))
	    return processGZIP(processBASE64(value.substring(BINARY_POST_PREFIX.length()).getBytes()));
	else if (value.startsWith(BINARY_XML_PREFIX))
	    return processBASE64(value.substring(BINARY_XML_PREFIX.length()).getBytes());
	else
	    throw new IllegalAccessException("Binary data's value must have " + BINARY_POST_PREFIX + " or " + BINARY_XML_PREFIX);
    }

    private byte[] processBASE64(byte[] value) {
	return Base64.decode(value);
    }

    private byte[] processGZIP(byte[] value) throws IOException {

	GZIPInputStream src = null;
	ByteArrayOutputStream out = null;

	try {
	    src = new GZIPInputStream(new ByteArrayInputStream(value));
	    out = new ByteArrayOutputStream();
	    OutputStream dest = new BufferedOutputStream(out);

	    byte chunk[] = new byte[1024];
	    int count;
	    int total = 0;
	    while((count=src.read(chunk, 0, chunk.length))>0) {
		total += count;
		// The running total is checked before each chunk is kept, so at most MAX_UNZIPPED_SIZE
		// bytes are ever buffered. Output of 16777217 bytes fails on its last chunk.
		if (total > MAX_UNZIPPED_SIZE) throw new IOException("unzipped data exceeds " + MAX_UNZIPPED_SIZE + " bytes");
		dest.write(chunk, 0, count);
	    }

	    // The flush moves the BufferedOutputStream's remaining bytes into out before they are
	    // copied.
	    dest.flush();
	    return out.toByteArray();

	} catch (IOException e) {
	    // Every I/O failure, the size limit included, is rethrown with an unzip message.
	    throw new IOException("During unzip, Occured IOExceptin : " + e.getMessage());

	} finally {
	    try {
		// Close errors are ignored so that they cannot replace the result or an earlier exception.
		if (src != null) src.close();
		if (out != null) out.close();
	    } catch (IOException e) {}

	}
    }


    public FXDataAction[] parse(Element metaDataElem) throws Exception {

	// getElementsByTagName returns matching descendants at any depth, in document order.
	NodeList dataactioninfos = metaDataElem.getElementsByTagName(_TAG_DATAACTIONINFO);

	int len = dataactioninfos.getLength();
	FXDataAction[] result = new FXDataAction[len];

	Element p_elem = null; //parameter element
	Element f_elem = null; //field element
	Node value = null;

	int f_len = 0;
	String dataSetName = null;
	String actionType = null;
	String ext = null;
	int sqlType = 0;

	for(int i=0; i<len; i++) {
	    p_elem = (Element) dataactioninfos.item(i);
	    // A missing DOM attribute reads as an empty string. An absent EXT therefore gives ""
	    // rather than null, and an absent TYPE means VARCHAR.
	    dataSetName = p_elem.getAttribute(_TAG_DATASET);
	    actionType = p_elem.getAttribute(_TAG_TYPE);
	    ext = p_elem.getAttribute(_TAG_EXT);

	    result[i] = new FXDataAction(dataSetName, actionType, ext);

	    NodeList sources = p_elem.getElementsByTagName(_TAG_S);
	    f_len = sources.getLength();
	    FXParameter[] fxSources = new FXParameter[f_len];

	    for(int j=0; j<f_len; j++) {
		f_elem = (Element) sources.item(j);
		sqlType = toSqlType(f_elem.getAttribute(_TAG_TYPE), _TAG_TYPE);
		value = null;

		// A field's value is its first child node's value, normally its text. An element with no
		// children gives null.
		if(f_elem.getFirstChild() == null)  {
		    value = null;
		} else {
		    value = f_elem.getFirstChild();
		}

		// Unlike the request form, this form accepts an empty NAME.
		fxSources[j] = new FXParameter(
					       f_elem.getAttribute(_TAG_NAME), sqlType,
					       this.processConvert(sqlType, (value == null)?null:value.getNodeValue()));
	    }

	    result[i].setSourceFields(fxSources);

	    NodeList targets = p_elem.getElementsByTagName(_TAG_T);
	    f_len = targets.getLength();
	    FXParameter[] fxDests = new FXParameter[f_len];

	    for(int j=0; j<f_len; j++) {
		f_elem = (Element) targets.item(j);
		sqlType = toSqlType(f_elem.getAttribute(_TAG_TYPE), _TAG_TYPE);
		value = null;

		if(f_elem.getFirstChild() == null)  {
		    value = null;
		} else {
		    value = f_elem.getFirstChild();
		}

		fxDests[j] = new FXParameter( f_elem.getAttribute(_TAG_NAME), sqlType,
					      this.processConvert(sqlType, (value == null)?null:value.getNodeValue()));
	    }

	    result[i].setTargetFields(fxDests);
	}


	return result;
    }

    /**
     * Tag and attribute names for the XML form, where source fields are S elements and target
     * fields are D elements.
     */
    private static final String _TAG_DATAACTIONINFO = "DATAACTIONINFO";
    private static final String _TAG_DATASET = "DATASET";
    private static final String _TAG_TYPE = "TYPE";
    private static final String _TAG_EXT = "EXT";
    private static final String _TAG_S = "S";
    private static final String _TAG_T = "D";
    private static final String _TAG_NAME = "NAME";

}
