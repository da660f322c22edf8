/*
 * Streams registered data sets to an output stream through one shared front end, and leaves the
 * actual output to the abstract *Internal methods. Callers first register sets and their fields,
 * each field with a java.sql.Types code. They then call initialize to supply the stream and
 * startBinding to validate the metadata. For each set they call startSet, then setValue and
 * completeRow for every row, then endSet, and close the run with endBinding and finish. A binding
 * state moves from before-binding to binding to finished: registration is refused once binding
 * starts, and row output is refused outside it. Nested sets are kept on a stack, so endSet returns
 * to the enclosing set's fields.
 */
package oz.fx.dm;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Stack;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;

import oz.util.OZString;

/**
 * このクラスはデータ出力処理の抽象クラスです。
 * 具象クラスのインスタンスを取得する為には
 * Factoryクラス "FXDataModuleFactory"を使用して下さい。
 *    <br/>
 *    <br/>
 * <p><blockquote><pre>
 * import java.util.zip.GZIPOutputStream;
 * import oz.fx.dm.FXDataModule;
 * import oz.fx.dm.FXDataModuleFactory;
 *
 * public final class ResultSetToXMLSample {
 *
 *     public static void main(String args[]) throws Exception {
 *
 *         oz.fx.dm.FXDataModule dataModule = null;
 *
 *         java.sql.Connection con = null;
 *         java.sql.PreparedStatement stmt = null;
 *         java.sql.ResultSet rs = null;
 *
 *         try {
 *             con = java.sql.DriverManager.getConnection("JDBC URL", "USER", "PASSWORD");
 *
 *             stmt = con.prepareStatement("...");
 *             rs = stmt.executeQuery();
 *
 *             dataModule = FXDataModuleFactory.createBatchXmlDataModule();
 *
 *             dataModule.addDataSet("ItemSet");
 *             dataModule.addField("ItemSet", "id", java.sql.Types.INTEGER);
 *             dataModule.addField("ItemSet", "name", java.sql.Types.VARCHAR);
 *
 *             dataModule.initialize(new GZIPOutputStream(System.out));
 *             dataModule.startBinding();
 *             dataModule.startSet("ItemSet");
 *
 *             while (rs.next()) {
 *                 dataModule.setValue(1, rs.getInt("ID"));
 *                 dataModule.setValue(2, rs.getString("NAME"));
 *
 *                 dataModule.completeRow();
 *             }
 *
 *             dataModule.endSet("ItemSet");
 *             dataModule.endBinding();
 *
 *         } finally {
 *             if (null != rs)
 *                  rs.close();
 *
 *             if (null != stmt)
 *                  stmt.close();
 *
 *             if (null != con)
 *                  con.close();
 *         }
 *
 *         if (null != dataModule) {
 *             dataModule.finish();
 *         }
 *     }
 * }
 * </pre></blockquote></p>
 *
 */
public abstract class FXDataModule {

    /**
     *  バージョン。
     */
    public static final int VERSION = 15;

    /**
     * データセット名をキーにフィールド名集合(Vector型)を保持しています。
     */
    private HashMap _dataFieldNames;

    /**
     * データセット名をキーにフィールド種類集合(Vector型)を保持しています。
     */
    private HashMap _dataFieldTypes;

    /**
     * データセット名をキーにマスタデータセット(String型)を保持しています。
     */
    private HashMap _dataSets;

    /**
     * データセットの名前を記憶しています。
     */
    private Vector _dataSetNames;

    /**
     * データセットの入れ子構造を管理するスタックです。
     */
    private Stack _dataSetStack;

    /**
     * Name of the set most recently started; after endSet it is the enclosing set, and once the
     * stack is empty it stays on the last ended set.
     */
    private String _currentDataSetName;

    /**
     * Field-name list of the set last registered (after addDataSet) or being output (after
     * startSet or endSet). The addField(String,int) overload appends to it, and getFieldName and
     * getFieldCount read it. It is the same Vector that is stored in _dataFieldNames.
     */
    private Vector _currentFieldNames;

    /**
     * Integer type codes kept parallel to _currentFieldNames, index for index.
     */
    private Vector _currentFieldTypes;

    /**
     * Set by initialize, 4096 through the shorter overloads, and 0 until then; used only as the
     * BufferedOutputStream size.
     */
    private int _bufferSize;

    /**
     * Compression flag from initialize; this class only stores it for subclasses to read.
     */
    private boolean _isCompressed;

    /**
     * Stream given to initialize; startBinding refuses to run while it is null.
     */
    private OutputStream _rawOut;

    // 自身の状態。不正なメソッドの実行順序でインスタンスの状態が不正にならないようにチェック
    // 0: バインド開始前、1: バインド処理中、2: バインド終了
    private int _bindingState;

    /**
     * java.sql.Types定数値(Integer)をキーに型の名前(String)を記憶保持しています。
     */
    protected final static HashMap _sqlTypeNames;

    /**
     * java.sql.Types型の名前(String)をキーに定数値(Integer)を保持しています。
     */
    protected final static HashMap _sqlTypes;

    static {
        // Both maps are filled by reflection over every public field of java.sql.Types, so each
        // constant name maps to its int code and back; startBinding uses _sqlTypeNames to reject
        // unknown type codes.
        _sqlTypeNames = new HashMap();
        _sqlTypes = new HashMap();

        final Field[] fields = java.sql.Types.class.getFields();

        try {
            Integer value = null;
            String key = null;

            for (int i = 0; i < fields.length; i++) {
                // For static fields Field.getInt ignores its object argument. If
                // IllegalAccessException is thrown, the loop stops and the maps keep only the
                // entries added so far.
                value = new Integer(fields[i].getInt(java.sql.Types.class));
                key = fields[i].getName();

                _sqlTypeNames.put(value, key);
                _sqlTypes.put(key, value);
            }

        } catch (IllegalAccessException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * One slot per field of the current set, filled by setValue and handed to completeRowInternal.
     * Only startSet, and endSet when it returns to an enclosing set, allocate a new array, so
     * nothing here clears it between rows. A position not set again keeps the previous row's
     * value. It is null until the first startSet.
     */
    private Object[] _values;

    /**
     * 全てのサブクラスの基本となるコンストラクタです。
     * サブクラス用にprotectedとしました。
     */
    protected FXDataModule() {
        // _dataSets keys decide which sets exist, while _dataSetNames separately keeps the
        // registration order, which HashMap iteration does not.
        _dataSets = new HashMap();
        _dataFieldNames = new HashMap();
        _dataFieldTypes = new HashMap();
        _dataSetStack = new Stack();

        _dataSetNames = new Vector();
    }

    /**
     * 指定されたインデックスに対応するデータセットの名前を返します。
     * データセットは登録順に格納されています。
     * @param dataSetIndex データセットの登録順に従ってインデックスは割り振られています。
     * @return そのインデックスに対応するデータセットの名前
     */
    protected final String getDataSetName(int dataSetIndex) {
        // The index is zero-based in registration order: after addDataSet("A") and
        // addDataSet("B"), index 1 returns "B". An index outside 0 to count-1 makes Vector.get
        // throw.
        return (String)_dataSetNames.get(dataSetIndex);
    }

    protected final String getMasterSetName(String dataSetName) {
        // Returns "" for a set added without a master, because addDataSet stores null as "".
        // Returns null for a name that was never registered.
        return (String)_dataSets.get(dataSetName);
    }

    protected final int getDataSetCount() {
        // Matches the size of _dataSetNames, since addDataSet adds to both maps after its checks
        // pass.
        return _dataSets.size();
    }

    protected final int getBufferSize() {
        return _bufferSize;
    }

    protected final boolean isCompressed() {
        return _isCompressed;
    }

    /**
     * 加工されていないOutputStreamを取得します。
     * @return initializeで指定された出力ストリーム
     */
    protected final OutputStream getRawOutputStream() {
        return _rawOut;
    }

    protected final BufferedOutputStream getBufferedOutputStream() {
        // Each call wraps _rawOut in a new buffer, so two calls give two independent buffers over
        // the same stream. A size of zero or less, as before initialize, makes the
        // BufferedOutputStream constructor throw IllegalArgumentException.
        return new BufferedOutputStream(_rawOut, _bufferSize);
    }

    protected final void setBindingState(int state) {
        // Writes the state with no check, so a subclass can move it in any direction, outside the
        // order that assertBindingState enforces.
        _bindingState = state;
    }

    public final int getBindingState() {
        return _bindingState;
    }

    /**
     * With requiredState Empty, this passes only before binding. With Binding, it passes only
     * during binding. Any other value passes without a check.
     */
    private void assertBindingState(int requiredState) throws FXIllegalStateException {

        if (FXConstants.BindingState.Empty == requiredState) {
            if (FXConstants.BindingState.Complete == _bindingState)
                throw new FXIllegalStateException("Data module binding is already finished. ");
            else if (FXConstants.BindingState.Binding == _bindingState)
                throw new FXIllegalStateException("Data module is being bound. ");

        } else if (FXConstants.BindingState.Binding == requiredState) {
            if (FXConstants.BindingState.Complete == _bindingState)
                throw new FXIllegalStateException("Data module binding is already finished. ");
            else if (FXConstants.BindingState.Empty == _bindingState)
                throw new FXIllegalStateException("Data module binding is not started yet. ");
        }
    }


    /**
     * 実行前の事前レトリーブ中でフィールド情報を構築する場合に使用します。
     * データセット間に親子関係がない場合に呼び出します。
     * @param String データセット名
     * @exception FXIllegalMetaDataException 既に登録されたデータセットを指定するとこの例外がスローされます。
     * @exception FXIllegalStateException バインド開始前でないと呼び出せません。
     * @exception IOException データアクセスや出力を行った場合にスローされることがあります。
     */
    public final void addDataSet(String dataSetName) throws FXIllegalMetaDataException, FXIllegalStateException, IOException {
        this.addDataSet(dataSetName, null);
    }

    /**
     * 実行前の事前レトリーブ中でフィールド情報を構築する場合に使用します。
     * データセット間に親子関係がある場合は子データセットを登録する時に
     * 必ず親データセットを既出の名前を指定してください。
     * 親子関係がない場合は親データセットに "" をセットしてください。
     * @param String データセット名
     * @param String 子の場合は親データセット名をセットします。
     * @exception FXIllegalMetaDataException 既に登録されたデータセットを指定するとこの例外がスローされます。
     * @exception FXIllegalStateException バインド開始前でないと呼び出せません。
     * @exception IOException データアクセスや出力を行った場合にスローされることがあります。
     */
    public final void addDataSet(String dataSetName, String masterDataSetName)
        throws FXIllegalMetaDataException, FXIllegalStateException, IOException {

        // All checks run before any map is touched, so a rejected call leaves the registration
        // unchanged.
        if (OZString.isNullOrEmpty(dataSetName))
            throw new IllegalArgumentException("Data set name is not specified correctly. Empty name is not allowed. ");

        assertBindingState(FXConstants.BindingState.Empty);

        if (_dataSets.containsKey(dataSetName))
            throw new FXIllegalMetaDataException("Specified data set is already registered; " + dataSetName);

        // Null and "" are stored alike as "", and both isMaster and startBinding read that as
        // having no master. The master need not be registered yet; startBinding checks it later.
        if (null == masterDataSetName)
            masterDataSetName = "";

        _dataSets.put(dataSetName, masterDataSetName);

        // The new set's lists also become the current ones, so addField(String,int) adds to the
        // set registered last.
        _currentFieldNames = new Vector();
        _dataFieldNames.put(dataSetName, _currentFieldNames);

        _currentFieldTypes = new Vector();
        _dataFieldTypes.put(dataSetName, _currentFieldTypes);

        _dataSetNames.add(dataSetName);

        // The subclass hook runs after all bookkeeping. If it throws, the set stays registered,
        // and a retry with the same name fails as a duplicate.
        addDataSetInternal(dataSetName, masterDataSetName);
    }

    protected final boolean isMaster(String dataSetName) {
        // True for a set registered without a master, which addDataSet stores with an empty master
        // name.
        return OZString.isNullOrEmpty((String)_dataSets.get(dataSetName));
    }

    /**
     * DataSetを指定せずにフィールド情報を追加します。
     * それ以前に登録されたデータセットにフィールドを追加します。
     * <br>
     * 実行前の事前レトリーブ中でフィールド情報を構築する場合に使用します。
     * @param String フィールド名
     * @param int フィールド型 java.sql.Typesで定義されている型を示す定数を使用します。
     * @exception FXIllegalMetaDataException 既に登録されたフィールド情報を指定するとこの例外がスローされます。
     * @exception FXIllegalStateException バインド開始前でないと呼び出せません。
     * @exception IOException データアクセスや出力を行った場合にスローされることがあります。
     */
    protected final void addField(String fieldName, int fieldType)
        throws FXIllegalMetaDataException, FXIllegalStateException, IOException {

        if (OZString.isNullOrEmpty(fieldName))
            throw new IllegalArgumentException("Field name is not specified correctly. Empty name is not allowed. ");

        // Before any addDataSet both current lists are null, and the shared overload then throws
        // FXIllegalMetaDataException.
        addField(_currentFieldNames, _currentFieldTypes, fieldName, fieldType);
    }

    /**
     * 実行前の事前レトリーブ中でフィールド情報を構築する場合に使用します。
     * @param String データセット名
     * @param String フィールド名
     * @param int フィールド型 java.sql.Typesで定義されている型を示す定数を使用します。
     * @exception FXIllegalMetaDataException 既に登録されたフィールド情報を指定するとこの例外がスローされます。
     * @exception FXIllegalStateException バインド開始前でないと呼び出せません。
     * @exception IOException データアクセスや出力を行った場合にスローされることがあります。
     */
    public final void addField(String dataSetName, String fieldName, int fieldType)
        throws FXIllegalMetaDataException, FXIllegalStateException, IOException {

        if (OZString.isNullOrEmpty(dataSetName))
            throw new IllegalArgumentException("Data set name is not specified correctly. Empty name is not allowed. ");

        if (OZString.isNullOrEmpty(fieldName))
            throw new IllegalArgumentException("Field name is not specified correctly. Empty name is not allowed. ");

        // An unregistered set name yields null lists, which the private overload reports as an
        // unregistered set.
        addField((Vector)_dataFieldNames.get(dataSetName), (Vector)_dataFieldTypes.get(dataSetName), fieldName, fieldType);
    }

    private final void addField(Vector fieldNames, Vector fieldTypes, String fieldName, int fieldType)
        throws FXIllegalMetaDataException, FXIllegalStateException {

        // The state is checked before the lists, so during or after binding every call fails with
        // FXIllegalStateException, even for an unknown set.
        assertBindingState(FXConstants.BindingState.Empty);

        if (null == fieldNames || null == fieldTypes)
            throw new FXIllegalMetaDataException("Data set is not registered. Invoke addDataSet(String,String) in advance. ");

        // Names must be unique within a set only; the same field name may appear in different
        // sets. Name and type are appended together so that the two Vectors stay aligned by index.
        if (fieldNames.contains(fieldName))
            throw new FXIllegalMetaDataException("Specified field is already registered; " + fieldName);

        fieldNames.add(fieldName);
        fieldTypes.add(new Integer(fieldType));
    }

    /**
     * addFieldやaddDataSet呼び出し完了後、このメソッドを呼び出して必要な準備を完了をさせます。
     * @exception FXIllegalStateException 出力ストリームが初期化されていない場合、またはバインド開始前でない場合にスローされます。
     * @exception FXIllegalMetaDataException 型がjava.sql.Typesで定義されていないものを指定するとこの例外がスローされます。
     *                                       メタデータやフィールド情報が登録されていない場合にも
     *                                       この例外がスローされます。
     * @exception IOException データアクセスや出力を行った場合にスローされることがあります。
     */
    public final void startBinding() throws FXIllegalMetaDataException, FXIllegalStateException, IOException {

        // Checked before the state, so without initialize the call fails with this message
        // whatever the state.
        if (null == _rawOut)
            throw new FXIllegalStateException("Output stream is not initialized yet. ");

        assertBindingState(FXConstants.BindingState.Empty);

        if (_dataSets.isEmpty())
            throw new FXIllegalMetaDataException("There is no meta data information. ");

        if ((_dataFieldNames.isEmpty() || _dataFieldTypes.isEmpty()))
            throw new FXIllegalMetaDataException("There is no field information. ");

        Map.Entry entry = null;
        Iterator iter = _dataSets.entrySet().iterator();

        // Each registered set is validated in turn. HashMap order is unspecified, so when several
        // sets are invalid, which one gets reported is not fixed.
        while (iter.hasNext()) {
            entry = (Map.Entry)iter.next();

            String dataSetName = (String)entry.getKey();
            String masterSetName = (String)entry.getValue();
            // A named master must itself be registered: a child that names "Orders" fails here
            // unless addDataSet("Orders") was called.
            if (!OZString.isNullOrEmpty(masterSetName) && !_dataSets.containsKey(masterSetName))
                throw new FXIllegalMetaDataException("There is no information of " + masterSetName + ". " +
                                                     "Master set's meta information is also needed to be registered. ");

            if (!_dataFieldNames.containsKey(dataSetName) || !_dataFieldTypes.containsKey(dataSetName))
                throw new FXIllegalMetaDataException("There is no field information of " + dataSetName);

            final Vector fieldNames = (Vector)_dataFieldNames.get(dataSetName);
            final Vector fieldTypes = (Vector)_dataFieldTypes.get(dataSetName);

            // パラメタ用データセットはフィールドが空でも許可する
            if (!FXConstants.Keyword.ParameterSetName.equals(dataSetName) &&
                (fieldNames.isEmpty() || fieldTypes.isEmpty()))
                throw new FXIllegalMetaDataException("Field information of " + dataSetName + " is empty. ");

            final int size = fieldTypes.size();

            // Every type code must be a java.sql.Types constant: java.sql.Types.INTEGER passes,
            // and a code matching no constant fails.
            for (int i = 0; i < size; i++)
                if (!_sqlTypeNames.containsKey(fieldTypes.get(i)))
                    throw new FXIllegalMetaDataException("Specified type is not defined in java.sql.Types; " + fieldTypes.get(i));
        }

        // 実行中データ処理状態をバインド処理中に変更します。
        _bindingState = FXConstants.BindingState.Binding;

        // The state is already Binding here. If startBindingInternal throws, startBinding cannot be
        // called again, because assertBindingState(Empty) now fails.
        startBindingInternal();
    }

    /**
     * 指定されたデータセットのデータ出力を開始します。
     * startBinding()呼び出し後に使用します。
     * @param String データセット名
     * @exception FXIllegalMetaDataException 指定されたデータセットのメタデータが登録されていない場合スローされます。
     * @exception FXIllegalStateException バインド処理中でないと呼び出せません。
     * @exception IOException データアクセスや出力を行った場合にスローされることがあります。
     */
    public final void startSet(String dataSetName) throws FXIllegalStateException, FXIllegalMetaDataException, IOException {

        if (OZString.isNullOrEmpty(dataSetName))
            throw new IllegalArgumentException("Data set name is null or empty. ");

        assertBindingState(FXConstants.BindingState.Binding);

        // The current fields are overwritten before the metadata check. An unknown name therefore
        // leaves them null, so getFieldCount returns 0, and nothing is pushed on the stack.
        _currentDataSetName = dataSetName;
        _currentFieldNames = (Vector)_dataFieldNames.get(_currentDataSetName);
        _currentFieldTypes = (Vector)_dataFieldTypes.get(_currentDataSetName);

        if (null == _currentFieldNames || null == _currentFieldTypes)
            throw new FXIllegalMetaDataException("Cannot find meta data of " + dataSetName + ". " +
                                                 "Check if called addDataSet(String,String) method correctly. ");

        // A fresh array for each started set, sized to its fields: a set with fields id and name
        // gets two null slots.
        _values = new Object[_currentFieldNames.size()];

        // Pushed only after validation, so the stack holds only started sets, and endSet pops them
        // in reverse order.
        _dataSetStack.push(_currentDataSetName);

        startSetInternal(_currentDataSetName);
    }

    /**
     * startSet()で開始したデータセットのデータ出力を終了します。
     * 入れ子の外側のデータセットがあれば、それが現在のデータセットに戻ります。
     * @param String データセット名
     * @exception FXIllegalMetaDataException 下位の実装でメタデータに問題がある場合スローされることがあります。
     * @exception FXIllegalStateException バインド処理中でない場合、またはstartSet()が呼び出されていない場合にスローされます。
     * @exception IOException データアクセスや出力を行った場合にスローされることがあります。
     */
    public final void endSet(String endDataSetName)
        throws FXIllegalMetaDataException, FXIllegalStateException, IOException {

        if (OZString.isNullOrEmpty(endDataSetName))
            throw new IllegalArgumentException("Data set name is null or empty. ");

        assertBindingState(FXConstants.BindingState.Binding);

        if (_dataSetStack.isEmpty())
            throw new FXIllegalStateException("Illegal state. " +
                                              "startSet(String) method was not called in advance. ");

        // Pops the innermost set without comparing it with endDataSetName; endSetInternal receives
        // the caller's name, not the popped one.
        _dataSetStack.pop();

        endSetInternal(endDataSetName);

        // Returns to the enclosing set. After startSet("A"), startSet("B"), endSet("B") the stack
        // holds A, the current lists become A's, and _values is reallocated, so values set for A
        // before B started are dropped. When the stack empties, the current fields keep the ended
        // set's lists.
        if (!_dataSetStack.isEmpty()) {
            _currentDataSetName = (String)_dataSetStack.peek();
            _currentFieldNames = (Vector)_dataFieldNames.get(_currentDataSetName);
            _currentFieldTypes = (Vector)_dataFieldTypes.get(_currentDataSetName);
            _values = new Object[_currentFieldNames.size()];
        }
    }

    /**
     * 指定されたインデックスに対応するフィールド名を返します。
     * フィールドはテーブルに対する列指定インデックスではなく、
     * 登録順に従ってインデックスが割り振られています。
     * @param fieldIndex 登録順にインデックスは割り振られています。
     * @return このメソッドは発見したフィールド名を返します。
     * @exception FXIllegalStateException startSet()が呼び出されていないとスローされます。
     * @exception FXIllegalMetaDataException 指定したフィールドのメタデータが登録されていないとスローされます。
     */
    protected final String getFieldName(int fieldIndex)
        throws FXIllegalStateException, FXIllegalMetaDataException {

        if (null == _currentFieldNames)
            throw new FXIllegalStateException("Illegal state. " +
                                              "startSet(String) method was not called in advance. ");

        // Only the upper bound is checked. The index is zero-based, unlike setValue positions, so
        // field 0 is the one that setValue writes at position 1.
        if (_currentFieldNames.size() <= fieldIndex)
            throw new FXIllegalMetaDataException("Cannot find field name for specified index; " + fieldIndex);

        return (String)_currentFieldNames.get(fieldIndex);
    }

    protected final Vector getFieldNames(String dataSetName) throws FXIllegalMetaDataException {
        if (OZString.isNullOrEmpty(dataSetName))
            throw new IllegalArgumentException("Data set name is null or empty. ");

        if (!_dataFieldNames.containsKey(dataSetName))
            throw new FXIllegalMetaDataException("There is no field information of " + dataSetName);

        // Returns the stored Vector itself, so changes made by the caller alter the registered
        // metadata.
        return (Vector)_dataFieldNames.get(dataSetName);
    }

    /**
     * 指定されたインデックスに対応するフィールドの型を返します。
     * @param fieldIndex 登録順にインデックスは割り振られています。
     * @return java.sql.Typesで定義されている型を示す定数値が返って来ます。
     * @exception FXIllegalStateException startSet()が呼び出されていないとスローされます。
     * @exception FXIllegalMetaDataException 指定したフィールドのメタデータが登録されていないとスローされます。
     */
    protected final int getFieldType(int fieldIndex)
        throws FXIllegalStateException, FXIllegalMetaDataException {

        if (null == _currentFieldTypes)
            throw new FXIllegalStateException("Illegal state. " +
                                              "startSet(String) method was not called in advance. ");

        if (_currentFieldTypes.size() <= fieldIndex)
            throw new FXIllegalMetaDataException("Cannot find field type for specified index; " + fieldIndex);

        return ((Integer)_currentFieldTypes.get(fieldIndex)).intValue();
    }

    protected final Vector getFieldTypes(String dataSetName) throws FXIllegalMetaDataException {
        if (OZString.isNullOrEmpty(dataSetName))
            throw new IllegalArgumentException("Data set name is null or empty. ");

        if (!_dataFieldTypes.containsKey(dataSetName))
            throw new FXIllegalMetaDataException("There is no field information of " + dataSetName);

        return (Vector)_dataFieldTypes.get(dataSetName);
    }

    protected final int getFieldCount() {
        // Returns 0 before any addDataSet or startSet; otherwise the field count of the current
        // set.
        return null == _currentFieldNames ? 0 : _currentFieldNames.size();
    }

    /**
     * 出力先のストリームと圧縮有無、バッファサイズを設定します。
     * startBinding()より前に呼び出す必要があります。
     * @param boolean 圧縮するかどうか
     * @param OutputStream データ出力先のストリーム
     * @param int バッファサイズ
     * @exception FXIllegalStateException 下位の実装で状態が不正な場合スローされることがあります。
     * @exception FXIllegalMetaDataException 下位の実装でメタデータに問題がある場合スローされることがあります。
     * @exception IOException データアクセスや出力を行った場合にスローされることがあります。
     */
    public final void initialize(boolean needCompress, OutputStream output, int bufferSize)
        throws FXIllegalMetaDataException, FXIllegalStateException, IOException {

        // There is no binding-state check here. The settings are stored before initializeInternal
        // runs, so they stay set even if it throws.
        this._isCompressed = needCompress;
        this._rawOut = output;
        this._bufferSize = bufferSize;

        initializeInternal(needCompress, output);
    }

    public final void initialize(boolean needCompress, OutputStream output)
        throws FXIllegalMetaDataException, FXIllegalStateException, IOException {

        // The default buffer size is 4096 bytes.
        initialize(needCompress, output, 4096);
    }

    public final void initialize(OutputStream output)
        throws FXIllegalMetaDataException, FXIllegalStateException, IOException {

        // Compression is off by default.
        initialize(false, output);
    }

    public final void endBinding() throws FXIllegalStateException, IOException {

        // Valid only during binding. The state becomes Complete before endBindingInternal runs, so
        // even if that throws, endBinding cannot run again and setValue and startSet are refused
        // from then on.
        assertBindingState(FXConstants.BindingState.Binding);

        // 実行中データ処理状態をバインド終了に変更します。
        _bindingState = FXConstants.BindingState.Complete;

        endBindingInternal();
    }

     /**
     * パラメタ情報を追加します。
     * @param parameterName
     * @param parameterType
     * @param parameterValue
     * @exception FXIllegalMetaDataException 下位の実装でメタデータに問題がある場合スローされることがあります。
     * @exception FXIllegalStateException 下位の実装で状態が不正な場合スローされることがあります。
     * @exception IOException データアクセスや出力を行った場合にスローされることがあります。
     */
    public final void addParameter(String parameterName, int parameterType, String parameterValue)
        throws FXIllegalMetaDataException, FXIllegalStateException, IOException {

        // No state check and no bookkeeping here; all handling is left to the subclass.
        addParameterInternal(parameterName, parameterType, parameterValue);
    }

    protected abstract void initializeInternal(boolean needCompress, OutputStream output)
        throws FXIllegalMetaDataException, FXIllegalStateException, IOException;

    protected abstract void addParameterInternal(String parameterName, int parameterType, String parameterValue)
        throws FXIllegalMetaDataException, FXIllegalStateException, IOException;

    protected abstract void addDataSetInternal(String dataSetName, String masterSetName)
        throws FXIllegalMetaDataException, FXIllegalStateException, IOException;

    protected abstract void addFieldInternal(String dataSetName, String fieldName, int fieldType)
        throws FXIllegalMetaDataException, FXIllegalStateException, IOException;

    protected abstract void startBindingInternal()
        throws FXIllegalMetaDataException, FXIllegalStateException, IOException;

    protected abstract void startSetInternal(String dataSetName)
        throws FXIllegalMetaDataException, FXIllegalStateException, IOException;


    /**
     * フィールドの定義順に一つの値をセットします。
     * @param position 値をセットするフィールドの位置(1から開始)
     * @param value 直接セットする値。null可能
     * @exception FXIllegalMetaDataException 指定した位置にフィールドが登録されていないとこの例外がスローされます。
     * @exception FXIllegalStateException バインド処理中でないと呼び出せません。
     */
    public final void setValue(int position, Object value) throws FXIllegalMetaDataException, FXIllegalStateException {

        assertBindingState(FXConstants.BindingState.Binding);

        // Only positions above the field count are rejected here. Positions are one-based: with
        // two fields, position 2 writes _values[1] and position 3 throws.
        if (_values.length < position)
            throw new FXIllegalMetaDataException("Illegal position. "
                                                 + "There is no meta data for specified position; " + position);

        // positionは1から開始する
        _values[position - 1] = value;
    }

    public final void setValue(int position, int value)
        throws FXIllegalMetaDataException, FXIllegalStateException {

        // Each primitive overload boxes its value and passes it through the checked Object
        // overload.
        setValue(position, new Integer(value));
    }

    public final void setValue(int position, long value)
        throws FXIllegalMetaDataException, FXIllegalStateException {

        setValue(position, new Long(value));
    }

    public final void setValue(int position, float value)
        throws FXIllegalMetaDataException, FXIllegalStateException {

        setValue(position, new Float(value));
    }

    public final void setValue(int position, double value)
        throws FXIllegalMetaDataException, FXIllegalStateException {

        setValue(position, new Double(value));
    }

    public final void setValue(int position, boolean value)
        throws FXIllegalMetaDataException, FXIllegalStateException {

        setValue(position, new Boolean(value));
    }

    /**
     * 現在のデータセットのフィールドに値をセットした後に呼び出します。
     * 実際にはRowの終わりを示す処理を行います。
     * @exception FXIllegalMetaDataException 下位の実装でメタデータに問題がある場合スローされることがあります。
     * @exception FXIllegalStateException 下位の実装で状態が不正な場合スローされることがあります。
     * @exception IOException データアクセスや出力を行った場合にスローされることがあります。
     */
    public final void completeRow() throws FXIllegalMetaDataException, FXIllegalStateException, IOException {
        // There is no state check here. Before any startSet the subclass receives a null array;
        // after that it receives the same array again for every row.
        completeRowInternal(_values);
    }

    protected abstract void completeRowInternal(Object[] datas)
        throws FXIllegalMetaDataException, FXIllegalStateException, IOException;

    protected abstract void endSetInternal(String endDataSetName)
        throws FXIllegalMetaDataException, FXIllegalStateException, IOException;

    protected abstract void endBindingInternal()
        throws FXIllegalStateException, IOException;

    public final void finish()
        throws FXIllegalMetaDataException, FXIllegalStateException, IOException {

        // Delegates with no state check, so it runs whether or not binding has ended.
        finishInternal();
    }

    protected abstract void finishInternal()
        throws FXIllegalMetaDataException, FXIllegalStateException, IOException;

    public final void sendError(String errorMessage) throws IOException {
        // Delegates with no state check, at any point in the run.
        sendErrorInternal(errorMessage);
    }

    protected abstract void sendErrorInternal(String errorMessage) throws IOException;

    public FXDataAction[] getDataAction(HttpServletRequest request) throws Exception {
        // A new FXDataActionParser is created for each call; the module's own state is not used.
        return new FXDataActionParser().parse(request);
    }
}
