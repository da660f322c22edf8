/*
 * Serializes an FX_DataModule into a binary stream made of a header, a schema section, a table of
 * record lengths and offsets, and one body buffer that holds every encoded value. convert first
 * builds one MetaInfo per data set meta, keyed by set name. It then calls startBinding, buildBody
 * and endBinding in that order. The first two only fill the in-memory body, and endBinding writes
 * the schema, the index and the body to the output. The body starts with the parameter values,
 * followed by the data rows in depth-first master/detail order. The instance fields carry this
 * state between the three steps and are reset at the start of each conversion.
 */
package oz.fxapi.core;

import java.io.IOException;
import java.io.OutputStream;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.SQLException;
import java.sql.Types;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

import oz.fxapi.dm.FX_DataModule;
import oz.fxapi.dm.FX_DataSet;
import oz.fxapi.dm.FX_DataSetMeta;
import oz.fxapi.dm.FX_Parameter;
import oz.fxapi.dm.FX_Record;
import oz.fx.io.FXDataOutputStream;
import oz.fx.io.FXMemoryOutputStream;
import oz.fxapi.io.FX_StreamFactory;
import oz.util.OZStream;

public class SDMConverter extends Converter {

    /**
     * Maps each data set name to its MetaInfo, which buildBody fills with record offsets, lengths
     * and row counts for endBinding to write. Set names must be unique: a second meta with the
     * same name replaces the first here, while endBinding still iterates over every meta in the
     * data module.
     */
    protected Hashtable m_metaInfos = new Hashtable();
    private static final String DEFAULT_PREFIX = "OZBINDEDDATAMODULE";
    /**
     * Written right after the leading string in both the data header and the error reply.
     */
    private static final int DEFAULT_VERSION = 2040;
    private static final String DEFAULT_TAG = "";
    private static final int DEFAULT_NOT_HIDDEN_LIST_COUNT = 0;
    private static final String PROTOCOL_NAME = "ByteArraySet";

    public void convert(OutputStream out, boolean bCompress, FX_DataModule pDataModule)
            throws ConvertException {
        ArrayList arr = pDataModule.getOrderedDataSetMetas();
        // Cleared so that sets from an earlier conversion on this instance don't add to the set
        // count that endBinding writes from m_metaInfos.size().
        m_metaInfos.clear();
        for (Iterator it = arr.iterator(); it.hasNext();) {
            FX_DataSetMeta fdsm = (FX_DataSetMeta) it.next();
            MetaInfo mi = new MetaInfo(fdsm);
            m_metaInfos.put(fdsm.getName(), mi);
        }

        FXDataOutputStream fos = null;
        try {
            // bCompress is passed on to FX_StreamFactory, which chooses the stream that wraps out;
            // every header, index and body byte goes through fos.
            fos = FX_StreamFactory.getFXOutputStream(out, bCompress);
            // Order matters: startBinding resets the body and puts the parameter bytes at offset
            // 0, buildBody appends the rows and records their offsets, and endBinding needs all
            // offsets and row counts before it can write the index that precedes the body.
            startBinding(fos, pDataModule);
            buildBody(pDataModule);
            endBinding(fos, pDataModule);
        } catch (IOException e) {
            throw new ConvertException(e.getMessage());
        } finally {
            // Runs on success and on failure, so whatever reached fos is flushed in both cases.
            OZStream.flush(fos);
        }
    }

    /**
     * Writes an error reply in place of a data stream: OZ_ERROR_PREFIX instead of DEFAULT_PREFIX,
     * then the same version and the message text, so a reader can tell the two apart by the first
     * string. Unlike convert, it turns any exception, not only IOException, into ConvertException.
     */
    public void sendErrorMessage(OutputStream out, boolean bCompress, String text)
            throws ConvertException {
        FXDataOutputStream fos = null;
        try {
            fos = FX_StreamFactory.getFXOutputStream(out, bCompress);
            fos.writeUTF2(OZ_ERROR_PREFIX);
            fos.writeInt(DEFAULT_VERSION);
            fos.writeUTF2(text);
        } catch (Exception e) {
            throw new ConvertException(e.getMessage());
        } finally {
            OZStream.flush(fos);
        }
    }

    /**
     * Holds every encoded value of one conversion: the parameters first, then each record in the
     * order buildDataSet visits it. The positions stored through addRecordInfo are offsets into
     * this buffer.
     */
    private FXMemoryOutputStream m_body = new FXMemoryOutputStream();
    /**
     * Scratch buffer for one record, or for the whole parameter list; it is reset before each use
     * and then copied into m_body.
     */
    private FXMemoryOutputStream m_buffer = new FXMemoryOutputStream();
    /**
     * fillDataRealTime writes through m_out, so values land in the scratch buffer, not in the
     * output stream.
     */
    private FXDataOutputStream m_out = new FXDataOutputStream(m_buffer);
    /**
     * Byte length of the encoded parameters, or 0 when there are none; endBinding writes the
     * parameter index pair only when this is positive.
     */
    private int m_parameterLength = 0;
    /**
     * Turns text values into the Java type their SQL type needs before they are encoded.
     */
    private DataActionParser m_parser = new DataActionParser();

    /**
     * Types that use a flag write NULL_FLAG before a missing value and NOT_NULL_FLAG before a
     * present one.
     */
    private static final boolean NULL_FLAG = true;
    private static final boolean NOT_NULL_FLAG = false;
    /**
     * Empty string written where a name or value is absent, such as the master set of a top-level
     * set.
     */
    private static final String NULL_MARK = "";

    private void startBinding(FXDataOutputStream fos,
            FX_DataModule dataModule) throws IOException {
        // Fixed header: prefix, version, empty tag and a zero count. The parameter values below go
        // into the body, not to fos.
        fos.writeUTF2(DEFAULT_PREFIX);
        fos.writeInt(DEFAULT_VERSION);
        fos.writeUTF2(DEFAULT_TAG);
        fos.writeInt(DEFAULT_NOT_HIDDEN_LIST_COUNT);
        Vector vBuffer = dataModule.getParameters();
        int iLength = vBuffer.size();
        // Resetting both buffers and the length makes each conversion start with an empty body, so
        // the parameter bytes begin at offset 0.
        m_body.reset();
        m_buffer.reset();
        m_parameterLength = 0;
        for (int i = 0; i < iLength; i++) {
            FX_Parameter fx_Parameter = (FX_Parameter) vBuffer.elementAt(i);
            // All parameters go into one scratch buffer without a reset in between, so together
            // they form the single record of the parameter set.
            fillDataRealTime(m_out, fx_Parameter.getValue(), fx_Parameter.getType());
        }
        byte[] temp = m_buffer.getBuffer();
        int tempLen = m_buffer.size();
        m_body.write(temp, 0, tempLen);
        // With no parameters nothing is copied and m_parameterLength stays 0.
        if (iLength > 0) {
            m_parameterLength = tempLen;
        }
    }

    private void buildBody(FX_DataModule dataModule) throws IOException {
        Vector vBuffer = dataModule.getDataSets();
        buildDataSet(vBuffer);
    }

    /**
     * Walks the data sets depth first, encoding and appending each record before its detail sets.
     * A master with rows A and B, each with one detail row, yields A, A's detail, B, B's detail in
     * the body. A null Vector ends that branch.
     */
    private void buildDataSet(Vector vBuffer) throws IOException {
        if (null == vBuffer) {
            return;
        }
        int iLength = vBuffer.size();
        for (int i = 0; i < iLength; i++) {
            FX_DataSet fx_Dataset = (FX_DataSet) vBuffer.elementAt(i);
            MetaInfo metaInfo = (MetaInfo) m_metaInfos.get(fx_Dataset.getName());
            // startSet and endSet bracket each pass over the set; a detail set gets one such pass
            // for every master record that holds it.
            metaInfo.startSet();
            Vector records = fx_Dataset.getRecords();
            int recLen = records.size();
            for (int j = 0; j < recLen; j++) {
                FX_Record fx_Record = (FX_Record) records.elementAt(j);
                // The row is counted and encoded before its detail sets are visited, so the
                // recursion never splits this record's bytes.
                metaInfo.increaseRowCount();
                fillData(fx_Dataset.getName(), fx_Record.getColumns());
                buildDataSet(fx_Record.getDetailSets());
            }
            metaInfo.endSet();
        }
    }

    /**
     * Encodes one record's columns in the field order that MetaInfo gives, looking each value up
     * by field name; a field missing from the map is encoded in its type's null form. The start
     * offset is m_body.size() before the append, and it is passed to addRecordInfo with the byte
     * length. For example, after 20 parameter bytes the first record is recorded at position 20.
     */
    public void fillData(String setName, HashMap map) throws IOException {
        MetaInfo metaInfo = (MetaInfo) m_metaInfos.get(setName);
        int position = m_body.size();
        m_buffer.reset();
        int fieldLength = metaInfo.getFieldLength();
        for (int i = 0; i < fieldLength; i++) {
            fillDataRealTime(m_out, map.get(metaInfo.getFieldName(i)), metaInfo.getFieldType(i));
        }
        byte[] temp = m_buffer.getBuffer();
        int tempLen = m_buffer.size();
        metaInfo.addRecordInfo(position, tempLen);
        m_body.write(temp, 0, tempLen);
    }

    /**
     * Writes everything after the header: a set count that includes the parameter pseudo-set, then
     * for each set its name, protocol, master name, fields and set infos. After those come the
     * body length, one length/position pair per record with the parameters first, and the body
     * bytes. Must run after buildBody, since it reads the offsets and row counts collected there.
     */
    public void endBinding(FXDataOutputStream fos, FX_DataModule fx_DM)
            throws IOException {
        OZStream.flush(m_out);
        // The body size is read once and reused as the length in every set info entry and before
        // the index.
        int fx_ResultLength = m_body.size();
        // the parameter set is written in the same layout as the data sets below
        fos.writeInt(m_metaInfos.size() + 1);
        // OZParam names the pseudo-set; the NULL_MARK after the protocol stands for its absent
        // master set.
        fos.writeUTF2("OZParam");
        fos.writeUTF2(PROTOCOL_NAME);
        fos.writeUTF2(NULL_MARK);

        Vector parameters = fx_DM.getParameters();
        int parameterCount = parameters.size();
        fos.writeInt(parameterCount);
        for (int i = 0; i < parameterCount; i++) {
            FX_Parameter fx_Parameter = (FX_Parameter) parameters.elementAt(i);
            // Each field entry is 1, the SQL type, the name and NULL_FLAG, the same four values
            // written for data set fields below.
            fos.writeInt(1);
            fos.writeInt(fx_Parameter.getType());
            fos.writeUTF2(fx_Parameter.getName());
            fos.writeBoolean(NULL_FLAG);
        }

        // Next come a zero, one set info, the body length, and a row count of 1 only when
        // parameters exist, which matches the parameter pair written to the index below.
        fos.writeInt(0);
        fos.writeInt(1);
        fos.writeInt(fx_ResultLength);
        fos.writeInt(parameterCount > 0 ? 1 : 0);

        fos.writeUTF2(NULL_MARK);

        // This is the same order convert used to build m_metaInfos, and it is walked again for the
        // index below, so the schema and the index list the sets in the same sequence.
        AbstractList orderedDataFieldsMetas = fx_DM.getOrderedDataSetMetas();
        Iterator iterator = orderedDataFieldsMetas.iterator();
        while (iterator.hasNext()) {
            FX_DataSetMeta fdsm = (FX_DataSetMeta) iterator.next();
            MetaInfo metaInfo = (MetaInfo) m_metaInfos.get(fdsm.getName());
            fos.writeUTF2(metaInfo.getSetName());
            fos.writeUTF2(PROTOCOL_NAME);
            fos.writeUTF2(metaInfo.getMasterSetName());
            int fieldLength = metaInfo.getFieldLength();
            fos.writeInt(fieldLength);
            for (int i = 0; i < fieldLength; i++) {
                fos.writeInt(1);
                fos.writeInt(metaInfo.getFieldType(i));
                fos.writeUTF2(metaInfo.getFieldName(i));
                fos.writeBoolean(NULL_FLAG);
            }

            fos.writeInt(0);

            // One entry per set info recorded in MetaInfo; each entry repeats the full body length
            // with its own row count.
            int infoCount = metaInfo.getSetInfoSize();
            fos.writeInt(infoCount);
            for (int i = 0; i < infoCount; i++) {
                fos.writeInt(fx_ResultLength);
                fos.writeInt(metaInfo.getRowCount(i));
                fos.writeUTF2(NULL_MARK);
            }
        }
        fos.writeInt(fx_ResultLength);
        fos.flush();
        // The parameter record's length and position 0, since startBinding wrote it at the start
        // of the body; it is skipped when there are no parameters, matching the row count of 0
        // above.
        if (m_parameterLength > 0) {
            fos.writeInt(m_parameterLength);
            fos.writeInt(0);
        }
        Iterator iterator1 = orderedDataFieldsMetas.iterator();
        while (iterator1.hasNext()) {
            FX_DataSetMeta fdsm = (FX_DataSetMeta) iterator1.next();
            MetaInfo metaInfo = (MetaInfo) m_metaInfos.get(fdsm.getName());
            // Each pair writes the length before the position, the reverse of the argument order
            // of addRecordInfo.
            int fxSize = metaInfo.getRecordInfoSize();
            for (int i = 0; i < fxSize; i++) {
                fos.writeInt(metaInfo.getLength(i));
                fos.writeInt(metaInfo.getPosition(i));
            }
        }
        // Writes exactly the body length announced above, so the offsets in the index line up with
        // these bytes.
        fos.write(m_body.getBuffer(), 0, fx_ResultLength);
        fos.flush();
    }

    /**
     * Encodes one value in the layout its SQL type expects. Null handling differs by type: most
     * types write a boolean flag before the value; binary and BLOB write length 0; DECIMAL and
     * NUMERIC write an empty string; TINYINT, SMALLINT and date/time types write a MIN_VALUE
     * sentinel with no flag. The value must be text or the Java type its case casts to. Otherwise
     * a ClassCastException propagates unwrapped, since convert turns only IOException into
     * ConvertException. Callers here ignore the return value.
     */
    private Object fillDataRealTime(FXDataOutputStream fos, Object obj, int dataType)
            throws IOException {
        // Text, as the tag handlers give it, is first converted to the Java type of its SQL type.
        if (obj instanceof String) {
            // Bad text raises DACParseException, which becomes IOException so that convert reports
            // it as ConvertException.
            try {
                obj = m_parser.processConvert(dataType, (String) obj);
            } catch (DACParseException e) {
                throw new IOException(e.getMessage());
            }
        }
        switch (dataType) {
            case Types.CHAR: {
                if (obj == null) {
                    fos.writeBoolean(NULL_FLAG);
                    return null;
                } else {
                    fos.writeBoolean(NOT_NULL_FLAG);
                    fos.writeUTF2((String) obj);
                    return obj;
                }
            }
            case Types.BINARY:
            case Types.VARBINARY:
            case Types.LONGVARBINARY: {
                if (obj == null) {
                    fos.writeInt(0);
                    return null;
                } else {
                    byte[] buffer = (byte[]) obj;
                    int iLength = buffer.length;
                    fos.writeInt(iLength);
                    fos.write(buffer, 0, iLength);
                    return new String(buffer);
                }
            }
            case Types.DECIMAL:
            case Types.NUMERIC: {
                if (obj == null) {
                    // DECIMAL and NUMERIC go out as their toString text, and a null is the empty
                    // string.
                    fos.writeUTF2(NULL_MARK);
                    return null;
                }
                fos.writeUTF2(obj.toString());
                return obj;
            }
            case Types.BIGINT: {
                if (obj == null) {
                    fos.writeBoolean(NULL_FLAG);
                    return null;
                }
                fos.writeBoolean(NOT_NULL_FLAG);
                fos.writeLong(((Long) obj).longValue());
                return obj;
            }
            case Types.INTEGER: {
                if (obj == null) {
                    fos.writeBoolean(NULL_FLAG);
                    return null;
                }
                fos.writeBoolean(NOT_NULL_FLAG);
                fos.writeInt(((Integer) obj).intValue());
                return obj;
            }
            case Types.TINYINT:
            case Types.SMALLINT: {
                if (obj == null) {
                    // Both types take an int; the value must be an Integer, so a Short or Byte
                    // object would fail the cast.
                    fos.writeInt(Integer.MIN_VALUE);
                    return null;
                }
                fos.writeInt(((Integer) obj).intValue());
                return obj;
            }
            case Types.FLOAT:
            case Types.DOUBLE: {
                if (obj == null) {
                    fos.writeBoolean(NULL_FLAG);
                    return null;
                }
                fos.writeBoolean(NOT_NULL_FLAG);
                // The cast unboxes a Double, so a Float here would throw ClassCastException,
                // unlike REAL below, which expects a Float.
                fos.writeDouble((Double) obj);
                return obj;
            }
            case Types.REAL: {
                if (obj == null) {
                    fos.writeBoolean(NULL_FLAG);
                    return null;
                }
                fos.writeBoolean(NOT_NULL_FLAG);
                fos.writeFloat(((Float) obj).floatValue());
                return obj;
            }
            case Types.DATE: {
                if (obj == null) {
                    // Date, time and timestamp values are written as epoch milliseconds from
                    // getTime, with Long.MIN_VALUE marking null.
                    fos.writeLong(Long.MIN_VALUE);
                    return null;
                }
                fos.writeLong(((Date) obj).getTime());
                return obj;
            }
            case Types.TIME: {
                if (obj == null) {
                    fos.writeLong(Long.MIN_VALUE);
                    return null;
                }
                fos.writeLong(((java.sql.Time) obj).getTime());
                return obj;
            }
            case Types.TIMESTAMP: {
                if (obj == null) {
                    fos.writeLong(Long.MIN_VALUE);
                    return null;
                }
                fos.writeLong(((java.sql.Timestamp) obj).getTime());
                return obj;
            }
            case Types.BIT: {
                // a null bit is written as false, without a null flag
                if (obj == null) {
                    fos.writeBoolean(false);
                    return new Boolean(false);
                } else {
                    fos.writeBoolean(((Boolean) obj).booleanValue());
                    return obj;
                }
            }
            case Types.BLOB: {
                if (obj == null) {
                    fos.writeInt(0);
                    return null;
                } else {
                    if (obj instanceof Blob) {
                        Blob blob = (Blob) obj;
                        try {
                            // The whole BLOB is read into memory, because its length must be
                            // written before its bytes.
                            byte[] buffer = OZStream.extract(blob.getBinaryStream());
                            fos.writeInt(buffer.length);
                            fos.write(buffer, 0, buffer.length);
                            return obj;
                        } catch (SQLException e) {
                            throw new IOException(e.getMessage());
                        }
                    } else {
                        byte[] buffer = (byte[]) obj;
                        fos.writeInt(buffer.length);
                        fos.write(buffer, 0, buffer.length);
                        return obj;
                    }
                }
            }
            case Types.CLOB: {
                if (obj == null) {
                    fos.writeBoolean(NULL_FLAG);
                    return null;
                } else {
                    if (obj instanceof Clob) {
                        Clob clob = (Clob) obj;
                        try {
                            // The CLOB's characters are pulled out as bytes and then turned into a
                            // String with the platform's default charset.
                            byte[] buffer = OZStream.extract(clob.getCharacterStream());
                            fos.writeBoolean(NOT_NULL_FLAG);
                            fos.writeUTF2(new String(buffer));
                            return obj;
                        } catch (SQLException e) {
                            throw new IOException(e.getMessage());
                        }
                    } else {
                        // text, as the tag handlers give it, or bytes
                        fos.writeBoolean(NOT_NULL_FLAG);
                        fos.writeUTF2(obj instanceof String ? (String) obj : new String((byte[]) obj));
                        return obj;
                    }
                }
            }
            case Types.LONGVARCHAR:
            // VARCHAR, LONGVARCHAR and any unlisted type, BOOLEAN among them, are written as text.
            default: {
                if (obj == null) {
                    fos.writeBoolean(NULL_FLAG);
                    return null;
                } else {
                    fos.writeBoolean(NOT_NULL_FLAG);
                    // Any object is written through toString, so a Boolean under BOOLEAN becomes
                    // the text "true" or "false".
                    fos.writeUTF2(obj.toString());
                    return obj;
                }
            }
        }
    }
}
