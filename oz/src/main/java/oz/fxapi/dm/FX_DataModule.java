package oz.fxapi.dm;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;

import org.w3c.dom.Element;

import oz.fxapi.core.ConvertException;
import oz.fxapi.core.Converter;
import oz.fxapi.core.ConverterFactory;
import oz.fxapi.core.DACParseException;
import oz.fxapi.core.DataActionParser;
import oz.fx.io.FXMemoryOutputStream;
import oz.util.OZString;

/**
 * <p>FX_DataModule contains the whole data.</p>
 * <ol>These are the steps of hwo to create FX_DataModule package:
 * <li>Create FX_DataModule to contain large data package.
 * <li>Create FX_DataSet to contain records of the same type (same fields).
 * <li>Create FX_DataSetMeta to contain meta data of records.
 * <li>Create FX_DataFieldMeta to contain field name and type.
 * <li>Create FX_Record to contain field and value data.<br>
 *          If the field is a detail set, they should use FX_DataSet.
 * <li>Iterate step 3 to 5 for creating all records on FX_DataSet. 
 * <li>Add FX_DataSetMeta into FX_DataModule.
 * <li>Add FX_DataSet into FX_DataModule.
 * <li>Iterate step 2 to 7 for creating meta data and FX_DataSet. 
 * </ol>
 * @see FX_DataSet
 */
public class FX_DataModule {
    /**
     * Parameters in insertion order. toString() prints them before metas and data sets.
     */
    private Vector m_parameters;
    private Vector m_dataSets;
    /**
     * Metas keyed by set name. On a duplicate name the map keeps the last meta, while
     * m_orderedDataSetMetas keeps every one.
     */
    private HashMap m_dataSetMetas;
    private ArrayList m_orderedDataSetMetas;
    
    public FX_DataModule() {
        m_parameters=new Vector();
        m_dataSetMetas=new HashMap();
        m_dataSets=new Vector();
        m_orderedDataSetMetas=new ArrayList();
    }
    
    /**
     * @param prm parameter instance.
     */
    public void addParameter(FX_Parameter prm) {
        m_parameters.add(prm);
    }
    
    /**
     * @param prm array of parameter instance.
     */
    public void addParameters(FX_Parameter[] prm) {
        // A null or empty array is a no-op. Null elements inside the array are still added.
        if(null==prm || 0==prm.length)
            return;
        for(int i=0;i<prm.length;i++)
            m_parameters.add(prm[i]);
    }
    
    /**
     * @return parameters.
     */
    public Vector getParameters() {
        return m_parameters;
    }
    
    /**
     * <p>Add data set meta definition to data module.</p>
     * @param meta data set meta
     * @see FX_DataSetMeta
     */
    public void addDataSetMeta(FX_DataSetMeta meta) {
        // The name must be non-null for write() to succeed, because validate() puts it as a key
        // into a Hashtable, which rejects null keys.
        m_dataSetMetas.put(meta.getName(), meta);
        m_orderedDataSetMetas.add(meta);
    }
    
    /**
     * <p>Add data set to data module.</p>
     * @param dataSet is an application data.
     * @see FX_DataSet
     */
    public void addDataSet(FX_DataSet dataSet) {
        // Only top-level sets belong here. Detail sets hang off their master records and are
        // reached through them during validation.
        m_dataSets.add(dataSet);
    }
    
    /**
     * <p>Get all data set from data module.</p>
     * @return data sets
     * @see FX_DataSet
     */
    public Vector getDataSets() {
        return m_dataSets;
    }
    
    /**
     * @return data set meta definitions
     * @see FX_DataSetMeta
     */
    public HashMap getDataSetMetas() {
        return m_dataSetMetas;
    }
    
    /**
     * <p>Get the ordered data set meta information</p>  
     * @return data set meta definitions in the order they were added
     */
    public ArrayList getOrderedDataSetMetas() {
        return m_orderedDataSetMetas;
    }
    
    /**
     * Validation runs first, so a meta mismatch throws before any byte reaches the stream.
     * Conversion goes to a memory buffer and is copied out in one write, so a conversion failure
     * also leaves the stream untouched. The stream is flushed but not closed.
     */
    public void write(OutputStream stream,boolean isSDM,boolean bCompress) 
			throws FX_UnmatchingMetaException,ConvertException,IOException {
        validate();
        
        Converter converter = ConverterFactory.createConverter(isSDM);
        
        FXMemoryOutputStream memStream = new FXMemoryOutputStream();
        converter.convert(memStream,bCompress,this);
        
        byte[] buff = memStream.getBuffer();
        stream.write(buff,0,memStream.size());
        stream.flush();
    }
    
    /**
     * <p>Send error message from server to client.</p>
     * @param stream is output stream to write the error message.
     * @param isSDM is true when the error message is written in SDM format.
     * @param bCompress-Set true when compressing the error message.
     * @param errorMessage = error message
     * @throws ConvertException
     */
    public void sendErrorMessage(OutputStream stream,boolean isSDM,boolean bCompress,String errorMessage) throws ConvertException {
        // No validation runs here, so an error can be sent even for a module whose sets do not
        // match their metas.
        Converter converter = ConverterFactory.createConverter(isSDM);
        converter.sendErrorMessage(stream,bCompress,errorMessage);
    }
    
    /**
     * <p>Generate data actions from HttpServletRequest instance.</p>
     * @param request
     * @return data actions parsed from the request.
     * @throws DACParseException
     */
    public FX_DataAction[] getDataAction(HttpServletRequest request) throws DACParseException {
        // A new parser is created per call, so no parse state is shared between requests.
        DataActionParser parser = new DataActionParser ();
        return parser.parse(request);
    }
    
    /**
     * <p>Generate data actions from Element instance.</p>
     * @param doc
     * @return data action on success.
     * @throws DACParseException
     */
    public FX_DataAction[] getDataAction(Element doc) throws DACParseException {
        DataActionParser parser = new DataActionParser();
        return parser.parse(doc);
    }
    
    /**
     * @return the string expression of this instance.
     * @see java.lang.Object#toString()
     */
    public String toString() {
        StringBuffer sb = new StringBuffer();
        sb.append("DataModule {\n");
        int cnt=m_parameters.size();
        for(int j=0;j<cnt;j++)
            sb.append("  " + m_parameters.elementAt(j));
        Iterator it=m_orderedDataSetMetas.iterator();
        while(it.hasNext())
            sb.append("  " + it.next());
        cnt=m_dataSets.size();
        for(int i=0;i<cnt;i++)
            sb.append("  " + m_dataSets.elementAt(i));
        sb.append("}");
        return sb.toString();
    }
    
    /**
     * Builds a table of set name to master name, then checks every top-level set and, recursively,
     * all detail sets beneath its records.
     */
    private void validate() throws FX_UnmatchingMetaException {
        Hashtable setRel=new Hashtable();
        Iterator it=m_orderedDataSetMetas.iterator();
        while(it.hasNext()) {
            FX_DataSetMeta meta=(FX_DataSetMeta)it.next();
            String master=meta.getMasterSetName();
            if(OZString.isNullOrEmpty(master))
                master="";
            setRel.put(meta.getName(),master);
        }
        
        int setCnt=m_dataSets.size();
        for(int s1=0;s1<setCnt;s1++) {
            FX_DataSet set=(FX_DataSet)m_dataSets.elementAt(s1);
            validateSetRelation(setRel,set);
        }
    }
    
    /**
     * A set passes only when its name has a meta, every field in every record is declared in that
     * meta, and every detail set names this set as its master.
     */
    private void validateSetRelation(Hashtable setRel,FX_DataSet dataSet) throws FX_UnmatchingMetaException {
        String actual=dataSet.getName();
        Object obj=setRel.get(actual);
        if(null==obj)
            throw new FX_UnmatchingMetaException("Meta data does not exist; " + actual);
        
        Vector records=dataSet.getRecords();
        // Cannot be null here: setRel and m_dataSetMetas hold the same names, and the lookup above
        // already found this one.
        FX_DataSetMeta meta=(FX_DataSetMeta)m_dataSetMetas.get(dataSet.getName());
        
        int recCnt=records.size();
        for(int i=0;i<recCnt;i++) {
            validateFields((FX_Record)records.elementAt(i),meta);
            
            Vector details=((FX_Record)records.elementAt(i)).getDetailSets();
            if(null!=details)
                validateMasterDetailRelation(setRel,actual,details);
        }
    }
    
    private void validateFields(FX_Record record,FX_DataSetMeta meta) throws FX_UnmatchingMetaException {
        // Only checks that each record field is declared. Declared fields missing from a record
        // are allowed, and value types are not compared.
        Iterator it=record.getColumns().keySet().iterator();
        while(it.hasNext()) {
            String fieldName=(String)it.next();
            boolean bExist=meta.isExist(fieldName);
            if(false==bExist)
                throw new FX_UnmatchingMetaException("Unknown field exists; " + fieldName);
        }
    }
    
    private void validateMasterDetailRelation(Hashtable setRel,String master,Vector details) throws FX_UnmatchingMetaException {
        int cnt=details.size();
        for(int i=0;i<cnt;i++) {
            FX_DataSet dataSet=(FX_DataSet)details.elementAt(i);
            // Null entries in a record's detail list are skipped.
            if(null==dataSet)
                continue;
            Object obj=setRel.get(dataSet.getName());
            if(null==obj)
                throw new FX_UnmatchingMetaException("Master set is not set in meta; " + dataSet.getName());
            // Exact, case-sensitive match. A set "orders" with master "customers" passes under a
            // "customers" record but fails under any other set.
            if(false==master.equals(obj))
                throw new FX_UnmatchingMetaException("Master set does not match with meta; " + dataSet.getName() + "should be a detail set of " + master);
            
            // Recursion validates the detail set's own records, whose details must name this
            // detail set as master.
            validateSetRelation(setRel,dataSet);
        }
    }
};
