package oz.fxapi.core;

import java.io.OutputStream;

import oz.fxapi.dm.FX_DataModule;

/**
 * <p>FX_DMに対する変換処理を定義します。</p>
 * <p>
 * 具象クラスは、
 * シリアライズにSDMを使うConverterと、
 * XMLを使うConverterの2種類があります。
 * </p>
 */
public abstract class Converter {
	/**
	 * OZ Errorである旨を伝えるための接頭語。
	 */
	protected final String OZ_ERROR_PREFIX = "OZERROR";

	/**
	 * コンストラクタ。
	 */
	public Converter() {
	}

	/* -- 変換 -- */

	/**
	 * FX_DataModuleを変換し、指定された出力ストリームへ書き込みます。
	 *
	 * @param os        出力ストリーム
	 * @param compress  <code>true</code>の場合、gzip圧縮を行う
	 * @param dataModule 変換対象のFX_DM
	 * @throws ConvertException
	 *          変換に関するエラーが発生した場合
	 */
	public abstract void convert(
			OutputStream os,
			boolean compress,
			FX_DataModule dataModule)
			throws ConvertException;

	/* -- エラーメッセージの送信 -- */

	/**
	 * エラーメッセージを指定された出力ストリームへ書き込みます。
	 *
	 * @param os        出力ストリーム
	 * @param compress  <code>true</code>の場合、gzip圧縮を行う
	 * @param errmsg    エラーメッセージ
	 * @throws ConvertException
	 *          変換に関するエラーが発生した場合
	 */
	public abstract void sendErrorMessage(
			OutputStream os,
			boolean compress,
			String errmsg)
			throws ConvertException;

}
