package oz.fxapi.core;

/**
 *  <p>Converterの生成を担当します。</p>
 */
public class ConverterFactory {
	/**
	 * DataModuleの変換を行うために、Converterの実装クラスを返します。
	 *
	 * @param sdm Serialized Data Modelに変換する場合はtrue
	 * @return Converterの実装クラス
	 */
	public static Converter createConverter(boolean sdm) {
		if (sdm) {
			return new SDMConverter();
		}
		else {
			return new XMLConverter();
		}
	}
}
