/*
 * Builds FX_DataAction arrays either from HTTP request parameters or from a DOM element. For
 * requests, parse reads the action count and hands each index to parseDataAction, which reads
 * names made of the index plus a suffix, such as "0.DATASET" or "0.SF_1". For XML, each
 * DATAACTIONINFO element's S and D descendants become source and target parameters. Both routes
 * pass every field value through processConvert, which turns the text into an object matching the
 * SQL type; binary values are Base64-decoded and, for one prefix, unzipped under a size cap. A
 * malformed count, missing field name or unparsable value ends in DACParseException.
 */
package oz.fxapi.core;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.zip.GZIPInputStream;

import javax.servlet.http.HttpServletRequest;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import oz.fxapi.dm.FX_DataAction;
import oz.fxapi.dm.FX_DataTypes;
import oz.fxapi.dm.FX_Parameter;
import oz.util.OZString;

/**
 * <p>
 * XML,SDUに依存しないクライアントから発行するアクションを、処理できるインスタンスに変換することが目的です。
 * </p>
 *
 * <p>
 * クライアントから送信されるHTTPリクエストのパラメータ、
 * エレメント（XML）を対象にデータアクションのインスタンスを
 * 生成する機能を提供します。
 * </p>
 *
 */
public class DataActionParser {
	/* -- パラメータ : 共通 -- */
	/**
	 * アクションの総数
	 */
	private final String _DAC_CNT = "_OZ_DAC_CNT";

	/**
	 * データセットの名前。
	 */
	private final String _DATASET = ".DATASET";

	/**
	 * アクションのタイプ
	 */
	private final String _TYPE = ".TYPE";

	/**
	 * UpdatableDataSetの場合のdirty row
	 */
	private final String _EXT = ".EXT";

	/* -- パラメータ : ソース系 -- */
	/**
	 * ソースフィールドの総数
	 */
	private final String _SRC_CNT = ".SRC_CNT";

	/**
	 * ソースフィールドの名前
	 */
	private final String _SF = ".SF_";

	/**
	 * ソースフィールドのタイプ
	 */
	private final String _SFT = ".SFT_";

	/**
	 * ソースフィールドの値
	 */
	private final String _SV = ".SV_";

	/* -- パラメータ : ターゲット系 -- */
	/**
	 * ターゲットフィールドの総数
	 */
	private final String _TRG_CNT = ".TRG_CNT";

	/**
	 * ターゲットフィールドの名前
	 */
	private final String _DF = ".DF_";

	/**
	 * ターゲットフィールドのタイプ
	 */
	private final String _DFT = ".DFT_";

	/**
	 * ターゲットフィールドの値
	 */
	private final String _DV = ".DV_";

	/**
	 * XML Element名。
	 */
	private static final String _TAG_DATAACTIONINFO = "DATAACTIONINFO";
	private static final String _TAG_DATASET = "DATASET";
	private static final String _TAG_TYPE = "TYPE";
	private static final String _TAG_EXT = "EXT";
	private static final String _TAG_S = "S";
	private static final String _TAG_T = "D";
	private static final String _TAG_NAME = "NAME";

	/* -- コンストラクタ -- */
	public DataActionParser() {
	}

	/**
	 * Httpリクエストパラメータの内容からデータアクションを作成して返します。
	 *
	 * @param request HttpServletRequest
	 * @return FX_DataAction アクション
	 * @throws DACParseException 不正な形式の場合
	 */
	public FX_DataAction[] parse(HttpServletRequest request) throws
	        DACParseException {
		FX_DataAction[] actions = null;


		// 全アクションを処理します。
		String str = request.getParameter(_DAC_CNT);
		int cnt;
		try {
			// A missing count parameter gives null, which parseInt rejects, so the request fails
			// here rather than yielding zero actions.
			cnt = Integer.parseInt(str);
		}
		catch (Exception ex) {
			throw new DACParseException("parse error at _OZ_DAC_CNT; " + str);
		}
		// The count may not exceed the number of distinct parameter names, so a request with 5
		// names cannot declare 6 actions and get an array of that size.
		if (cnt < 0 || cnt > request.getParameterMap().size()) {
			throw new DACParseException("parse error at _OZ_DAC_CNT; " + str);
		}
		actions = new FX_DataAction[cnt];

		for (int i = 0; i < actions.length; i++) {
			actions[i] = parseDataAction(request, i);
		}

		return actions;
	}

// ---------- Private Methods ----------

	/**
	 * 単一のデータアクションを作成して返します。
	 *
	 * @param request Httpリクエスト
	 * @param idx アクションのインデックス
	 * @return FX_DataAction アクション
	 * @throws DACParseException 不正な形式の場合
	 *
	 */
	private FX_DataAction parseDataAction(HttpServletRequest request, int idx) throws
	        DACParseException {
		FX_DataAction action = null;

		/* -- アクションに対する共通パラメータの取得 -- */
		String dataset = request.getParameter(idx + _DATASET);
		String actiontype = request.getParameter(idx + _TYPE);
		String dirty = request.getParameter(idx + _EXT);

		/* -- ソースリポートの共通パラメータの取得 -- */
		String s_cnt = request.getParameter(idx + _SRC_CNT); //number of fields
		String t_cnt = request.getParameter(idx + _TRG_CNT); //number of fields

		/* -- ソースリポートのパラメータ数のチェック -- */
		int len1, len2;

		try {
			// An absent or empty field count means the action has no source fields. The
			// DACParseException thrown inside is caught below and rethrown with the same message,
			// as is a NumberFormatException from parseInt.
			if (OZString.isNullOrEmpty(s_cnt)) {
				len1 = 0;
			}
			else {
				len1 = Integer.parseInt(s_cnt);
				if (len1 < 0 || len1 > request.getParameterMap().size()) {
					throw new DACParseException("parse error at .SRC_CNT; " + idx);
				}
			}
		}
		catch (Exception ex) {
			throw new DACParseException("parse error at .SRC_CNT; " + idx);
		}

		/* -- ターゲットリポートのパラメータ数のチェック -- */
		try {
			if (OZString.isNullOrEmpty(t_cnt)) {
				len2 = 0;
			}
			else {
				len2 = Integer.parseInt(t_cnt);
				if (len2 < 0 || len2 > request.getParameterMap().size()) {
					throw new DACParseException("parse error at .TRG_CNT; " + idx);
				}
			}
		}
		catch (Exception ex) {
			throw new DACParseException("parse error at .TRG_CNT; " + idx);
		}

		/* -- アクションの生成 -- */
		action = new FX_DataAction(dataset, actiontype, dirty);

		/* -- ソースリポート関係の個々のパラメータを処理 -- */
		{
			FX_Parameter[] ary = new FX_Parameter[len1];

			for (int i = 0; i < len1; i++) {
				// Field i of action idx is read from idx.SF_i, idx.SFT_i and idx.SV_i, for example
				// "0.SF_3". A missing name fails the whole parse, a missing type falls back to
				// VARCHAR, and a missing value becomes a null parameter value.
				String name = request.getParameter(idx + _SF + i);
				String type = request.getParameter(idx + _SFT + i);
				String value = request.getParameter(idx + _SV + i);
				if (OZString.isNullOrEmpty(name)) {
					throw new DACParseException(
					        "Field name is not specified; " + _SF + i);
				}
				if (OZString.isNullOrEmpty(type)) {
					type = "VARCHAR";
				}
				ary[i] = new FX_Parameter(name, FX_DataTypes.getDataType(type),
				        processConvert(FX_DataTypes.getDataType(type), value));
			}
			action.setSourceFields(ary);
		}

		/* -- ターゲットリポート関係の個々のパラメータを処理 -- */
		{
			String name = null;
			String type = null;
			String value = null;
			int len = len2;
			FX_Parameter[] ary = new FX_Parameter[len];
			for (int i = 0; i < len; i++) {
				// Target fields follow the same rules under the DF_, DFT_ and DV_ suffixes.
				name = request.getParameter(idx + _DF + i);
				type = request.getParameter(idx + _DFT + i);
				value = request.getParameter(idx + _DV + i);
				if (OZString.isNullOrEmpty(name)) {
					throw new DACParseException(
					        "Field name is not specified; " + _DF + i);
				}
				if (OZString.isNullOrEmpty(type)) {
					type = "VARCHAR";
				}
				ary[i] = new FX_Parameter(name, FX_DataTypes.getDataType(type),
				        processConvert(FX_DataTypes.getDataType(type), value));
			}
			action.setTargetFields(ary);
		}

		return action;
	}

// ---------- 値の変換 ----------

	Object processConvert(int type, String value) throws
	        DACParseException {
		if (value == null) {
			return null;
		}
		try {
			// Numeric, boolean and time types are parsed from text. SMALLINT and TINYINT become
			// Integer, DOUBLE and FLOAT become Double, and REAL becomes Float. DATE, TIME and
			// TIMESTAMP expect the JDBC escape forms yyyy-[m]m-[d]d, hh:mm:ss and yyyy-[m]m-[d]d
			// hh:mm:ss[.f...].
			switch (type) {
			   case java.sql.Types.BLOB:
			   case java.sql.Types.VARBINARY:
			   case java.sql.Types.LONGVARBINARY:
			   case java.sql.Types.BINARY:
				   return processBinaryPrefix(value);
			   case java.sql.Types.INTEGER:
				   return new Integer(value);
			   case java.sql.Types.DOUBLE:
			   case java.sql.Types.FLOAT:
				   return new Double(value);
			   case java.sql.Types.SMALLINT:
			   case java.sql.Types.TINYINT:
				   return new Integer(value);
			   case java.sql.Types.BIGINT:
				   return new Long(value);
			   case java.sql.Types.BIT:
				   return Boolean.valueOf(value);
			   case java.sql.Types.REAL:
				   return new Float(value);
			   case java.sql.Types.DATE:
				   return Date.valueOf(value);
			   case java.sql.Types.TIME:
				   return Time.valueOf(value);
			   case java.sql.Types.TIMESTAMP:
				   return Timestamp.valueOf(value);
			   default:
				   ;
			}
		}
		catch (DACParseException ex) {
			throw ex;
		}
		catch (Exception ex) {
			throw new DACParseException("Invalid data value with datatype : " +
			                                    value + "," + type);
		}
		// Any type code without a case returns the text unchanged.
		return value;
	}

	private byte[] processBinaryPrefix(String value) throws DACParseException {
		byte[] binaryValue;
		String value_wo_prefix;
		// The POST prefix marks Base64 text of gzip data, so it is decoded and then unzipped; the
		// XML prefix marks plain Base64; a value with neither prefix is rejected.
		if (value.startsWith(
		        FX_DataTypes.FX_BINARY_POST_PREFIX)) {
			value_wo_prefix = value.substring(
			        FX_DataTypes.FX_BINARY_POST_PREFIX.length());
			binaryValue = processGZIP(processBASE64(value_wo_prefix.getBytes()));
		}
		else if (value.startsWith(FX_DataTypes.FX_BINARY_XML_PREFIX)) {
			value_wo_prefix = value.substring(FX_DataTypes.FX_BINARY_XML_PREFIX.length());
			binaryValue = processBASE64(value_wo_prefix.getBytes());
		}
		else {
			// 例外 データの値がバイナリの場合のPrefixがない
			throw new DACParseException(
			        "Binary data's value must have " + FX_DataTypes.FX_BINARY_POST_PREFIX + " or " + FX_DataTypes.FX_BINARY_XML_PREFIX);
		}

		return binaryValue;
	}

	private byte[] processBASE64(byte[] value) {
		return oz.fx.io.Base64.decode(value);
	}

	private byte[] processGZIP(byte[] value) throws DACParseException {
		GZIPInputStream zipper = null;
		ByteArrayOutputStream bas = null;
		byte[] bytearray;

		try {
			zipper = new GZIPInputStream(new ByteArrayInputStream(value));
			bas = new ByteArrayOutputStream();
			BufferedOutputStream zos = new BufferedOutputStream(bas);
			byte[] buffer = new byte[1024];
			int length;
			int total = 0;
			// The running total is checked before each chunk is stored, so decompression stops as
			// soon as the output passes MAX_UNZIPPED_SIZE, reading at most one 1 KB chunk beyond
			// it.
			while ( (length = zipper.read(buffer, 0, buffer.length)) > 0) {
				total += length;
				if (total > oz.fx.dm.FXDataActionParser.MAX_UNZIPPED_SIZE) {
					throw new DACParseException("Unzipped data exceeds " +
					                            oz.fx.dm.FXDataActionParser.MAX_UNZIPPED_SIZE + " bytes");
				}
				zos.write(buffer, 0, length);
			}
			// Flushing moves bytes still held in the BufferedOutputStream into bas; without it,
			// toByteArray could miss the tail.
			zos.flush();
			bytearray = bas.toByteArray();
		}
		catch (IOException e) {
			throw new DACParseException("During unzip, Occured IOExceptin : " +
			                            e.getMessage());
		}
		finally {
			// Close failures are ignored so they cannot replace the result or an exception already
			// being thrown.
			try {
				if (zipper != null) {
					zipper.close();
				}
				if (bas != null) {
					bas.close();
				}
			}
			catch (IOException e) {}
		}

		return bytearray;
	}

	/**
	 * XML Elementからデータアクションを作成して返します。
	 *
	 * @param root ParmeterメッセージのRoot Element
	 * @return FX_DataAction アクション
	 * @throws DACParseException 不正な形式の場合
	 */
	public FX_DataAction[] parse(Element root) throws DACParseException {
		// getElementsByTagName matches descendants at any depth, so nested DATAACTIONINFO, S or D
		// elements are all collected, in document order.
		NodeList nl = root.getElementsByTagName(_TAG_DATAACTIONINFO);

		// 全アクションを処理します。
		int cnt;
		cnt = nl.getLength();
		FX_DataAction[] actions = new FX_DataAction[cnt];

		/* -- 変数宣言 -- */
		String dataset;
		String type;
		String dirty;
		int src_cnt, trg_cnt;

		/* -- 頻繁に作成するインスタンスの宣言 -- */
		Element      elm;
		NodeList     snl;
		NodeList     tnl;
		Element      child;

		for (int i = 0; i < cnt; i++) {
			elm = (Element) nl.item(i);
			// getAttribute returns an empty string, not null, for a missing attribute, unlike the
			// request path, where missing parameters are null.
			dataset = elm.getAttribute(_TAG_DATASET);
			type = elm.getAttribute(_TAG_TYPE);
			dirty = elm.getAttribute(_TAG_EXT);
			actions[i] = new FX_DataAction(dataset, type, dirty);

			/* -- ソースリポートに記述されたデータを処理 -- */
			snl = elm.getElementsByTagName(_TAG_S);
			src_cnt = snl.getLength();
			FX_Parameter[] ary = new FX_Parameter[src_cnt];
			for (int j = 0; j < src_cnt; j++) {
				child = (Element) snl.item(j);
				int pt = FX_DataTypes.getDataType(child.getAttribute(_TAG_TYPE));
				ary[j] = new FX_Parameter(
				        child.getAttribute(_TAG_NAME), pt,
				        processConvert(pt,
				                       child.getFirstChild() == null ? null :
				                       child.getFirstChild().getNodeValue())
				        );
			}
			actions[i].setSourceFields(ary);


			/* -- ターゲットリポートに記述されたデータを処理 -- */
			tnl = elm.getElementsByTagName(_TAG_T);
			trg_cnt = tnl.getLength();
			FX_Parameter[] aryy = new FX_Parameter[trg_cnt];
			for (int j = 0; j < trg_cnt; j++) {
				child = (Element) tnl.item(j);
				int pt = FX_DataTypes.getDataType(child.getAttribute(_TAG_TYPE));
				aryy[j] = new FX_Parameter(
				        child.getAttribute(_TAG_NAME), pt,
				        processConvert(pt,
				                       child.getFirstChild() == null ? null :
				                       child.getFirstChild().getNodeValue())
				        );
			}
			actions[i].setTargetFields(aryy);

		}

		return actions;
	}
}
