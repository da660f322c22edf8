/*
 * Renders an FX_DataModule as XML by building a whole crimson XmlDocument in memory and then
 * writing it to the stream in one go. The OZDATA root holds a version element, then the parameters
 * with names, type names and raw values, then the data set metas with their field names and types,
 * then the data. In the data, each record holds one COL per field in field-meta order, followed by
 * its nested detail sets. getData turns column values into text: it formats dates, Base64-encodes
 * binary values, and yields an empty column for null or unconvertible values. Each call replaces
 * m_doc, which all build methods share.
 */
package oz.fxapi.core;

import java.io.OutputStream;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Types;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;

import org.apache.crimson.tree.XmlDocument;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import oz.fxapi.dm.FX_DataFieldMeta;
import oz.fxapi.dm.FX_DataModule;
import oz.fxapi.dm.FX_DataSet;
import oz.fxapi.dm.FX_DataSetMeta;
import oz.fxapi.dm.FX_DataTypes;
import oz.fxapi.dm.FX_Parameter;
import oz.fxapi.dm.FX_Record;
import oz.fx.io.Base64;
import oz.fxapi.io.FX_StreamFactory;
import oz.util.OZStream;

public class XMLConverter extends Converter {

    /**
     * The document under construction; convert and sendErrorMessage each start a new one, and
     * every build method creates its nodes from it.
     */
    XmlDocument m_doc;

    // defines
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

    private static final String VER = "VER";
    private static final String VERSION_NUMBER = "2";

    // shortcut for writing a simple XML message
    public void sendErrorMessage(OutputStream out, boolean bCompress, String errText)
            throws ConvertException {
        // The error document's only element is named OZ_ERROR_PREFIX and holds the message text,
        // with no OZDATA root.
        m_doc = new XmlDocument();

        try {

            // out is replaced by the wrapped stream, so finally flushes the wrapper from
            // FX_StreamFactory and not just the raw stream.
            out = FX_StreamFactory.getOutputStream(out, bCompress);

            // create an error element
            Node error = m_doc.createElement(OZ_ERROR_PREFIX);

            // set the message text
            error.appendChild(m_doc.createTextNode(errText));
            m_doc.appendChild(error);
            m_doc.write(out);
        } catch (Exception e) {
            // Any exception, from the DOM, the factory or the writer, becomes ConvertException.
            throw new ConvertException(e.getMessage());
        } finally {
            OZStream.flush(out);
        }
    }

    // write out the xml
    public void convert(OutputStream outputStream, boolean bCompress, FX_DataModule dataModule)
            throws ConvertException {
        m_doc = new XmlDocument();

        try {
            // add compression filters if needed
            outputStream = FX_StreamFactory.getOutputStream(outputStream, bCompress);

            // build up the xml
            buildXML(dataModule);

            // write to output stream
            m_doc.write(outputStream);
        } catch (Exception e) {
            throw new ConvertException(e.getMessage());
        } finally {
            OZStream.flush(outputStream);
        }
    }

    // build up the xml
    private void buildXML(FX_DataModule dataModule) {

        // Children are appended in a fixed order: VER, OZPARAMS, OZDATASETINFOS, then
        // OZDATARESULT.
        Element root = m_doc.createElement(ROOT);

        m_doc.appendChild(root);

        // version element
        buildVersion(root);

        // parameters
        buildParameterSet(root, dataModule);

        // datasetmetainfos
        buildDataSetMeta(root, dataModule);

        // datasets
        buildData(root, dataModule);
    }

    private void buildVersion(Element root) {
        Element ver = m_doc.createElement(VER);

        ver.appendChild(m_doc.createTextNode(VERSION_NUMBER));
        root.appendChild(ver);
    }

    private void buildData(Element root, FX_DataModule dataModule) {
        Element result = m_doc.createElement(RESULTSET);

        // One meta map serves every nesting level; each set looks up its meta by its own name.
        buildDataSet(result, dataModule.getDataSets(), dataModule.getDataSetMetas());

        root.appendChild(result);
    }

    private void buildDataSet(Element result, Vector sets, HashMap metas) {
        if (null == sets) {
            return;
        }

        int size = sets.size();

        FX_DataSet fxDataSet;

        for (int i = 0; i < size; i++) {
            fxDataSet = (FX_DataSet) sets.elementAt(i);

            Element set = m_doc.createElement(DATASET);

            set.setAttribute(NAME, fxDataSet.getName());

            buildRecords(set, fxDataSet.getRecords(), metas, fxDataSet.getName());

            result.appendChild(set);
        }
    }

    private void buildRecords(Element set, Vector records, HashMap metas, String parentName) {
        if (null == records) {
            return;
        }

        int size = records.size();

        FX_Record fxRecord;

        for (int i = 0; i < size; i++) {
            fxRecord = (FX_Record) records.elementAt(i);

            Element record = m_doc.createElement(RECORD);

            // A set name without a meta gives null here and a NullPointerException in
            // buildColumns, which convert reports as ConvertException.
            buildColumns(record, fxRecord.getColumns(), (FX_DataSetMeta) metas.get(parentName),
                    parentName);

            set.appendChild(record);

            // Detail sets are appended inside the RECORD after its COL elements, so the XML
            // nesting follows the master/detail nesting.
            buildDataSet(record, fxRecord.getDetailSets(), metas);
        }
    }

    private void buildColumns(Element record, HashMap columns, FX_DataSetMeta meta, String parentName) {
        // Columns follow the ordered field metas rather than the map, so the nth COL matches the
        // nth FIELD in the set's FIELDINFO, and a field absent from the map still gets an empty
        // COL.
        ArrayList arr = meta.getOrderedDataFieldMetas();

        Iterator it = arr.iterator();
        while (it.hasNext()) {
            FX_DataFieldMeta fxMeta = (FX_DataFieldMeta) it.next();
            Node col = m_doc.createElement(COLUMN);

            String data = getData(columns.get(fxMeta.getName()), fxMeta.getType());
            if (data == null) {
                data = "";
            }

            col.appendChild(m_doc.createTextNode(data));

            record.appendChild(col);
        }
    }

    private void buildDataSetMeta(Element root, FX_DataModule dataModule) {
        Node parentset = m_doc.createElement(DATASETMETAS);
        ArrayList orderedDataSets = dataModule.getOrderedDataSetMetas();

        Element meta;
        Element field;
        Iterator it = orderedDataSets.iterator();

        while (it.hasNext()) {
            FX_DataSetMeta fxDataSetMeta = (FX_DataSetMeta) it.next();

            meta = m_doc.createElement(DATASETMETA);

            meta.setAttribute(NAME, fxDataSetMeta.getName());

            // A set without a master gets an empty MASTERSET attribute rather than none.
            meta.setAttribute(MASTERSET,
                    (fxDataSetMeta.getMasterSetName() == null ? "" : fxDataSetMeta.getMasterSetName()));


            field = m_doc.createElement(FIELDMETA);
            // dataFieldMeta
            buildDataFieldMeta(field, fxDataSetMeta.getOrderedDataFieldMetas());

            meta.appendChild(field);

            parentset.appendChild(meta);
        }

        root.appendChild(parentset);
    }

    private void buildDataFieldMeta(Element field, ArrayList dataFields) {
        Element col;

        Iterator it = dataFields.iterator();

        while (it.hasNext()) {
            FX_DataFieldMeta fxDataFieldMeta = (FX_DataFieldMeta) it.next();
            col = m_doc.createElement(FIELD);

            col.setAttribute(NAME, fxDataFieldMeta.getName());

            // The type is written as the name that FX_DataTypes gives for the SQL type code, not
            // as the number.
            col.setAttribute(TYPE, FX_DataTypes.getDataType(fxDataFieldMeta.getType()));

            // add col to col parent
            field.appendChild(col);
        }
    }

    private void buildParameterSet(Element root, FX_DataModule dataModule) {
        Node parentset = m_doc.createElement(PARAMETERSET);
        Vector parameters = dataModule.getParameters();
        int size = parameters.size();
        FX_Parameter fxParameter;
        Element parameter;

        for (int i = 0; i < size; i++) {
            fxParameter = (FX_Parameter) parameters.elementAt(i);

            parameter = m_doc.createElement(PARAMFIELD);

            parameter.setAttribute(NAME, fxParameter.getName());

            parameter.setAttribute(TYPE, FX_DataTypes.getDataType(fxParameter.getType()));

            // Parameter values are written as they are, without the date or binary formatting of
            // getData; a null value gives an empty element.
            parameter.appendChild(m_doc.createTextNode(null == fxParameter.getValue() ? ""
                    : fxParameter.getValue()));

            // add parameter
            parentset.appendChild(parameter);
        }

        root.appendChild(parentset);
    }

    /**
     * These patterns format in the JVM default time zone and drop milliseconds, so a time of
     * 12:30:45.678 becomes 12:30:45. Each converter has its own, because a SimpleDateFormat is
     * not thread-safe.
     */
    private final SimpleDateFormat timeStamp = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
    private final SimpleDateFormat time = new SimpleDateFormat("HH:mm:ss");
    private final SimpleDateFormat date = new SimpleDateFormat("yyyy-MM-dd");

    // handle data types.
    private String getData(Object data, int dataType) {
        if (data == null) {
            return null;
        }
        try {
            switch (dataType) {
                case Types.INTEGER:
                case Types.SMALLINT:
                case Types.CHAR:
                case Types.DECIMAL:
                case Types.NUMERIC:
                case Types.FLOAT:
                case Types.REAL:
                case Types.BIGINT:
                case Types.DOUBLE:
                case Types.BIT:
                case Types.TINYINT:
                case Types.LONGVARCHAR:
                default: {
                    // Numbers, bits, characters and every type not listed below are written with
                    // toString.
                    return data.toString();
                }
                case Types.VARCHAR: {
                    return data.toString();
                }
                case Types.DATE: {
                    if (data instanceof java.util.Date) {
                        return (date.format((Date) data));
                    } else {
                        // A string is parsed with the same yyyy-MM-dd pattern and formatted back,
                        // so text that fails to parse ends up as an empty column.
                        return (date.format(date.parse(data.toString())));
                    }
                }
                case Types.TIME: {
                    if (data instanceof java.util.Date) {
                        return (time.format((Date) data));
                    } else {
                        // The same round trip with the HH:mm:ss pattern for time values given as
                        // text.
                        return (time.format(time.parse(data.toString())));
                    }
                }
                case Types.TIMESTAMP: {
                    if (data instanceof java.util.Date) {
                        return (timeStamp.format((Date) data));
                    } else {
                        // Timestamp text must match the yyyy-MM-dd'T'HH:mm:ss pattern to survive
                        // the round trip.
                        return (timeStamp.format(timeStamp.parse(data.toString())));
                    }
                }
                case Types.BINARY:
                case Types.VARBINARY:
                case Types.LONGVARBINARY: {
                    byte[] buffer = (byte[]) data;
                    // FX_BINARY_XML_PREFIX comes before the Base64 text of the bytes; a value that
                    // isn't a byte array fails the cast and yields an empty column.
                    return (FX_DataTypes.FX_BINARY_XML_PREFIX + new String(Base64.encode(buffer)));
                }
                case Types.BLOB: {
                    if (data instanceof Blob) {
                        Blob blob = (Blob) data;
                        // The whole BLOB is read into memory before it is Base64-encoded.
                        return (FX_DataTypes.FX_BINARY_XML_PREFIX
                                + new String(Base64.encode(OZStream.extract(blob.getBinaryStream()))));
                    } else {
                        return (FX_DataTypes.FX_BINARY_XML_PREFIX + new String(Base64.encode((byte[]) data)));
                    }
                }
                case Types.CLOB: {
                    // text, as the tag handlers give it, is written as it is
                    if (!(data instanceof Clob)) {
                        return data.toString();
                    }
                    Clob clob = (Clob) data;
                    // The CLOB's characters are extracted as bytes and decoded with the platform
                    // default charset.
                    return new String(OZStream.extract(clob.getCharacterStream()));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
}
