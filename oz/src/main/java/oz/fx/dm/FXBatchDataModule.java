/*
 * Buffers every row of a data-module binding in memory and sends it all at once when
 * finishInternal runs. startSetInternal and endSetInternal nest per-set record lists through a
 * stack. completeRowInternal appends each row's encoded bytes and records their length and offset.
 * finishInternal writes the address, the set headers, an index of those length/offset pairs and
 * then the row bytes, either gzipped or buffered depending on isCompressed().
 */
package oz.fx.dm;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Stack;
import java.util.Vector;
import java.util.zip.GZIPOutputStream;

import oz.fx.io.FXDataOutputStream;
import oz.fx.io.FXMemoryOutputStream;
import oz.util.OZStream;

public final class FXBatchDataModule extends FXServerDataModule {

    /**
     * Row bytes of all sets share this one memory stream, so a record's offset is its byte
     * position here.
     */
    private FXDataOutputStream _out = new FXDataOutputStream(new FXMemoryOutputStream());

    /**
     * Maps each set name to a Vector of record lists, with one list for each startSet/endSet pass
     * of that set.
     */
    private HashMap _setLists = new HashMap();
    private Vector _currentRecords;
    private Stack _records = new Stack();

    protected FXBatchDataModule() {
    }

    private FXDataOutputStream getOutputStream() throws IOException {
	if (isCompressed())
	    return new FXDataOutputStream(new GZIPOutputStream(getRawOutputStream(), getBufferSize()));
	else
	    return new FXDataOutputStream(getBufferedOutputStream());
    }

    protected void addDataSetInternal(String name, String masterSetName) throws IOException {
    }

    protected void addFieldInternal(String setName, String name, int type) throws IOException {
    }

    protected void startBindingInternal() throws FXIllegalStateException, FXIllegalMetaDataException, IOException {
        bindParameterSet();
    }

    protected void startSetInternal(String setName) throws IOException {
	if (!_setLists.containsKey(setName))
	    _setLists.put(setName, new Vector());
	if (null != _currentRecords)
	    _records.push(_currentRecords);
	_currentRecords = new Vector();
    }

    protected void completeRowInternal(Object[] data) throws FXIllegalMetaDataException, FXIllegalStateException, IOException {
	// Each record is {length, offset}. For example, a first row of 12 bytes gives {12, 0}, and an
	// 8-byte row after it gives {8, 12}.
	int start = _out.size();
	for (int i = 0; i < data.length; i++)
	    writeData(_out, data[i], getFieldType(i));
	int[] record = new int[2];
	record[0] = _out.size() - start;
	record[1] = start;
	_currentRecords.add(record);
    }

    /**
     * The finished list is filed under its set, and the enclosing set's list, if there is one,
     * becomes current again.
     */
    protected void endSetInternal(String setName) throws IOException {
	((Vector) _setLists.get(setName)).add(_currentRecords);
	if (!_records.empty())
	    _currentRecords = (Vector) _records.pop();
    }

    protected void endBindingInternal() throws IOException {
    }

    protected void finishInternal() throws FXIllegalStateException, FXIllegalMetaDataException, IOException {
	// Flushing first makes the memory buffer hold every row byte before its size and contents are
	// read below.
	OZStream.flush(_out);
        FXDataOutputStream out = this.getOutputStream();

        int totalDataSize = _out.size();

	writeAddress(out);
        int dataSetCount = getDataSetCount();
        out.writeInt(dataSetCount);
        // A set that received no rows still gets a header, with a null list.
        for( int i = 0; i < dataSetCount; i++ ){
	    String setName = getDataSetName(i);
	    if (!_setLists.containsKey(setName))
		this.writeHeader(out, setName, null, totalDataSize);
	    else
		this.writeHeader(out, setName, (Vector) _setLists.get(setName), totalDataSize);
	}
	FXMemoryOutputStream memOut = (FXMemoryOutputStream) _out.getOriginalOutputStream();
	// The buffer size comes next, then each record's length and offset in data-set order, and last
	// the row bytes those pairs point into.
	out.writeInt(memOut.size());
	for (int i = 0; i < dataSetCount; i++) {
	    String setName = getDataSetName(i);
	    if (_setLists.containsKey(setName)) {
		Iterator it = ((Vector) _setLists.get(setName)).iterator();
		while (it.hasNext()) {
		    Vector records = (Vector) it.next();
		    for (int[] record : (Vector<int[]>) records) {
			out.writeInt(record[0]);
			out.writeInt(record[1]);
		    }
		}
	    }
	}
	out.write(memOut.getBuffer(), 0, memOut.size());
	OZStream.flush(out);
    }

    protected void sendErrorInternal( String msg ) throws IOException{
        FXDataOutputStream out = this.getOutputStream();
	out.writeUTF2( FXConstants.Keyword.ErrorName );
	out.writeInt( DEFAULT_VERSION );
	out.writeUTF2( msg );
	OZStream.flush(out);
    }

}
