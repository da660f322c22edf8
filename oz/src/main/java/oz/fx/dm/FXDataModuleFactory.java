/*
 * Creates FXDataModule implementations: FXXmlDataModule with false for batch or true for
 * concurrent, or FXBatchDataModule and FXConcurrentDataModule.
 */
package oz.fx.dm;

public final class FXDataModuleFactory {

    public static FXDataModule createBatchXmlDataModule() {
        return new FXXmlDataModule(false);
    }

    public static FXDataModule createConcurrentXmlDataModule() {
        return new FXXmlDataModule(true);
    }

    public static FXDataModule createBatchDataModule() {
        return new FXBatchDataModule();
    }

    public static FXDataModule createConcurrentDataModule() {
        return new FXConcurrentDataModule();
    }
}
