/*
 * Checked exception carrying a message, declared by Converter's convert and sendErrorMessage for
 * conversion failures.
 */
package oz.fxapi.core;

/**
 * <p>変換に関する例外を示します。</p>
 */
public class ConvertException extends Exception {
	/**
	 * シリアルバージョンUID。
	 */
	private static final long serialVersionUID = -6982520836127584417L;

	/**
	 * 指定されたメッセージをもつConvertExceptionを生成します。<br>
	 *
	 * @param msg メッセージ
	 */
	public ConvertException(String msg) {
		super(msg);
	}
}
