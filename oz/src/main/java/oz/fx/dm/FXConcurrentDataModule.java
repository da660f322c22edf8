/*
 * Streams a data-module binding as it happens, as a sequence of marker-byte frames on one output
 * stream. startBindingInternal first writes a preamble that names every data set and its master.
 * After that, each set's first start sends its header, each row goes out at once tagged with a set
 * ID, and the end of a master set announces which hosted sets are complete. Per-set state lives in
 * FXConcurrentDataSetMeta objects created on demand, and a stack restores the enclosing set when a
 * nested set ends.
 */
package oz.fx.dm;

import java.io.IOException;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Stack;
import java.util.Vector;

import oz.fx.io.FXDataOutputStream;
import oz.fx.io.FXMemoryOutputStream;
import oz.fx.io.GZipBlockedOutputStream;
import oz.util.OZStream;
import oz.util.OZString;

public final class FXConcurrentDataModule  extends FXServerDataModule {
  private FXDataOutputStream _out;
  private Stack _metaDataStack = new Stack();
  /**
   * Maps a master set name to every set registered beneath it, whether directly or through
   * intermediate masters.
   */
  private HashMap _hostedDataSets = new HashMap();
  private FXConcurrentDataSetMeta _currentDataSet;

  private static final byte DatamoduleBindingStart = 0x10;
  private static final byte SetlistBindingStart = 0x11;
  private static final byte InARow = 0x12;
  private static final byte AtLastRow = 0x13;
  private static final byte SetlistBindingComplete = 0x14;
  private static final byte DatamoduleBindingComplete = 0x15;
  private static final byte BindException = 0x1A;

  private static final String ORDINARY_CONCURRENT_DATAMODULE = "ORDINARYCONCURRENT";
  private static final String COMPRESSED_CONCURRENT_DATAMODULE = "COMPRESSEDCONCURRENT";

  private HashMap _dataSetMetas = new HashMap();
  private int _baseSetID = 0;

  protected FXConcurrentDataModule(){
      super();
  }

  private FXConcurrentDataSetMeta getMetaData( String setName ){
      if( this._dataSetMetas.containsKey( setName ) )
	  return (FXConcurrentDataSetMeta)_dataSetMetas.get( setName );
      // The n-th set created gets the ID base n << 24: the first starts at 0 and the second at
      // 16777216. Each set's instance IDs therefore stay apart while it is started fewer than
      // 16777216 times.
      FXConcurrentDataSetMeta meta = new FXConcurrentDataSetMeta( _baseSetID++ << 24 );
      _dataSetMetas.put( setName, meta );
      return meta;
  }

  protected void initializeInternal( boolean needCompress, OutputStream out ) throws FXIllegalMetaDataException, FXIllegalStateException, IOException{
      super.initializeInternal( needCompress, out );

      if( this.isCompressed() )
	  this._out = new FXDataOutputStream( new GZipBlockedOutputStream( this.getRawOutputStream(), 4096 ) );
      else
	 this._out = new FXDataOutputStream( this.getBufferedOutputStream() );
  }

  protected void addDataSetInternal( String setName, String optionalMasterSet ) throws IOException{
      // Only sets that have a master are recorded as hosted.
      if( OZString.isNullOrEmpty( optionalMasterSet ) )
	  return;

      registerHostDataSet( setName, optionalMasterSet );
  }

  private void registerHostDataSet( final String setName, final String masterSetName ){
      // The recursion also registers the set under every ancestor. With C under B and B under A,
      // registering C adds it to A's list and then to B's. Nothing removes duplicates.
      String optMaster = getMasterSetName( masterSetName );
      if( !OZString.isNullOrEmpty( optMaster ) )
	  this.registerHostDataSet( setName, optMaster );

      Vector list = (Vector)_hostedDataSets.get( masterSetName );
      if( null == list ){
	  list = new Vector();
	  _hostedDataSets.put( masterSetName, list );
      }

      list.add( setName );
  }

  protected void addFieldInternal( String setName, String fieldName, int fieldType ) throws IOException{
  }

  protected void startBindingInternal()
      throws FXIllegalStateException, FXIllegalMetaDataException, IOException{
      FXDataOutputStream out = null;

      // In compressed mode the preamble goes uncompressed to the raw output, ahead of the gzip
      // stream that _out writes to.
      if( this.isCompressed() ){
	  out = new FXDataOutputStream( this.getRawOutputStream() );
	  out.writeUTF2( COMPRESSED_CONCURRENT_DATAMODULE );
      }else{
	  out = this._out;
	  out.writeUTF2( ORDINARY_CONCURRENT_DATAMODULE );
      }

      int dataSetCount = getDataSetCount();
      out.writeInt( dataSetCount );
      for( int i = 0; i < dataSetCount; i++ ){
	  String setName = getDataSetName( i );
	  out.writeUTF2( setName );
	  out.writeUTF2( this.getMasterSetName( setName ) );
      }
      out.flush();

      this._out.writeByte( DatamoduleBindingStart );
      this.writeAddress( this._out );

      this.bindParameterSet();
  }

  protected void startSetInternal( String setName ) throws FXIllegalMetaDataException, IOException{
      //if this is not the root data set,
      //then push current state to stack
      if( null != this._currentDataSet ) {
	  this._metaDataStack.push( this._currentDataSet );
      }

      //then switch the current set list
      this._currentDataSet = this.getMetaData( setName );
      // Every start of a set draws a new ID, first start or not, so rows from separate passes of a
      // set carry different IDs.
      this._currentDataSet.issueSetID();

      if( !this._currentDataSet.isMetaDataSent() ){
	  this._currentDataSet.setMetaDataIsSent();

	  this._out.writeByte( SetlistBindingStart );
	  this._out.writeUTF2( setName );
	  this.writeHeader( this._out, setName, null, 0 );
      }
  }

  private FXMemoryOutputStream _rowBuffer = new FXMemoryOutputStream();

  protected void completeRowInternal( Object[] data ) throws FXIllegalStateException, FXIllegalMetaDataException, IOException{
      // The frame is one InARow byte, the set ID, the row length and then the row bytes. The reset
      // clears the previous row from the reused buffer.
      FXDataOutputStream memBuff = new FXDataOutputStream( this._rowBuffer );
      this._rowBuffer.reset();

      //the row is written to _rowBuffer first so its size can be sent before it
      for( int i = 0; i < data.length; i++ )
	  this.writeData( memBuff, data[i], getFieldType( i ) );
      // Flushing makes every encoded byte reach _rowBuffer before its size is read.
      memBuff.flush();

      this._out.writeByte( InARow );
      this._out.writeInt( this._currentDataSet.getSetID() );
      this._out.writeInt( this._rowBuffer.size() );
      this._out.write( this._rowBuffer.getBuffer(), 0, this._rowBuffer.size() );
  }

  protected void endSetInternal( String setName ) throws IOException{

      this._out.writeByte( AtLastRow );
      this._out.writeInt( this._currentDataSet.getSetID() );

      // Closing a master also closes each hosted set whose header was already sent, and then the
      // master itself.
      if( this.isMaster( setName ) ){
	  Vector list = (Vector)this._hostedDataSets.get( setName );
	  int count = ( null == list )? 0 : list.size();
	  for( int i = 0; i < count; i++ ){
	      if( !this.getMetaData( (String)list.get(i) ).isMetaDataSent() )
		  continue;

	      this._out.writeByte( SetlistBindingComplete );
	      this._out.writeUTF2( (String)list.get(i) );
	  }

	  this._out.writeByte( SetlistBindingComplete );
	  this._out.writeUTF2( setName );
      }

      if( !this._metaDataStack.isEmpty() )
	  this._currentDataSet = (FXConcurrentDataSetMeta)this._metaDataStack.pop();
      else
	  this._currentDataSet = null;
  }

  protected void endBindingInternal() throws IOException{

      try{
      // A listed set that was never started still gets its header and an immediate completion
      // before DatamoduleBindingComplete.
      for( int i = 0; i < this.getDataSetCount(); i++ ){
	  String setName = this.getDataSetName( i );
	  if( !this.getMetaData( setName ).isMetaDataSent() ){
	      this._out.writeByte( SetlistBindingStart );
	      this._out.writeUTF2( setName );
	      this.writeHeader( this._out, setName, null, 0 );

	      this._out.writeByte( SetlistBindingComplete );
	      this._out.writeUTF2( setName );
	  }
      }
      }catch( FXIllegalMetaDataException e ){
          // Metadata errors are rethrown as IOException, the only checked exception this method
          // declares.
          throw new IOException( e.getMessage() );
      }

      this._out.writeByte( DatamoduleBindingComplete );
  }

  protected void finishInternal() throws IOException{
      this._out.flush();
  }

  protected void sendErrorInternal( String msg ) throws IOException{
      // Before binding starts, the error takes the same plain form the batch module sends. Once
      // binding is under way, it is sent as a BindException frame with fixed codes and a message
      // class name.
      if( FXConstants.BindingState.Empty == this.getBindingState() ){
	  this._out.writeUTF2( FXConstants.Keyword.ErrorName );
	  this._out.writeInt( DEFAULT_VERSION );
	  this._out.writeUTF2( msg );
      }else {
	  this._out.writeByte( BindException );
	  this._out.writeInt( 10001 );
	  this._out.writeUTF2( "oz.framework.cp.message.OZCPExceptionMessage" );
	  this._out.writeInt( 10101000 );
	  this._out.writeUTF2( msg );
      }

      OZStream.flush( this._out );
  }

  /**
   * Holds per-set state: whether the set's header was sent, and its current instance ID, which
   * issueSetID raises by one.
   */
  private final class FXConcurrentDataSetMeta {
      private boolean _metaDataSent;
      private int _setID;

      protected FXConcurrentDataSetMeta( int baseID ){
	  this._setID = baseID;
      }

      protected int getSetID(){
	  return this._setID;
      }

      protected int issueSetID(){
	  return ++this._setID;
      }

      protected boolean isMetaDataSent(){
	  return this._metaDataSent;
      }

      protected void setMetaDataIsSent(){
	  this._metaDataSent = true;
      }
  }

}
