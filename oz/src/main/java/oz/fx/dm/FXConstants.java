/*
 * String keywords and integer binding-state codes shared by the data modules. For example,
 * sendErrorInternal compares getBindingState() with BindingState.Empty.
 */
package oz.fx.dm;

public interface FXConstants {

    public interface Keyword {
        public static final String ParameterSetName = "OZParam";
        public static final String ErrorName = "OZERROR";
    }

    public interface BindingState {
        public static final int Empty = 0;
        public static final int Binding = 1;
        public static final int Complete = 2;
    }
}
