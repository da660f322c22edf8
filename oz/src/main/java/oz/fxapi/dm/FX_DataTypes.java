/*
 * Defines integer type codes that reuse the java.sql.Types values, and two data URI prefixes for
 * base64 binary values. The two getDataType methods convert between these codes and uppercase type
 * names, and each code comes back to itself when passed through its name. A type added here must
 * go into both methods. If it is added to only one, the other method turns it into VARCHAR, so it
 * no longer round-trips.
 */
package oz.fxapi.dm;

import java.sql.Types;

/**
 * Type codes equal to java.sql.Types values, plus conversion between codes and type names.
 */
public class FX_DataTypes {
    /**
     * Data URI prefixes placed before base64 encoded binary values. The post variant declares gzip
     * compressed content.
     */
    public final static String FX_BINARY_XML_PREFIX = "data:;base64,";
    /**
     * Both prefixes end in a comma, so the base64 text is appended directly with no separator.
     */
    public final static String FX_BINARY_POST_PREFIX = "data:application/x-gzip-compressed;base64,";
    
    /**
     * Equal to java.sql.Types, so JDBC column types can be passed in directly.
     */
    public final static int FX_DT_BIT = Types.BIT;
    /**
     * These are compile-time constants taken from Types, which is what lets them serve as case
     * labels in the switch of getDataType(int).
     */
    public final static int FX_DT_TINYINT = Types.TINYINT;
    public final static int FX_DT_SMALLINT = Types.SMALLINT;
    public final static int FX_DT_INTEGER = Types.INTEGER;
    public final static int FX_DT_BIGINT = Types.BIGINT;
    public final static int FX_DT_FLOAT = Types.FLOAT;
    public final static int FX_DT_REAL = Types.REAL;
    public final static int FX_DT_DOUBLE = Types.DOUBLE;
    
    /**
     * NUMERIC and DECIMAL stay distinct codes. Only NUMERIC has a second spelling, "NUMBER".
     */
    public final static int FX_DT_NUMERIC = Types.NUMERIC;
    public final static int FX_DT_DECIMAL = Types.DECIMAL;
    
    public final static int FX_DT_CHAR = Types.CHAR;
    public final static int FX_DT_VARCHAR = Types.VARCHAR;
    public final static int FX_DT_LONGVARCHAR = Types.LONGVARCHAR;
    
    public final static int FX_DT_DATE = Types.DATE;
    public final static int FX_DT_TIME = Types.TIME;
    public final static int FX_DT_TIMESTAMP = Types.TIMESTAMP;
    
    /**
     * Other Types codes, such as Types.BOOLEAN or Types.NCHAR, have no constant here, so both
     * lookups treat them as VARCHAR.
     */
    public final static int FX_DT_BINARY = Types.BINARY;
    public final static int FX_DT_VARBINARY = Types.VARBINARY;
    public final static int FX_DT_LONGVARBINARY = Types.LONGVARBINARY;
    
    public final static int FX_DT_BLOB = Types.BLOB;
    public final static int FX_DT_CLOB = Types.CLOB;
    
    /**
     * Constants and static helpers only; no instances are made.
     */
    private FX_DataTypes() {
        
    }
    
    /**
     * Unknown codes return "VARCHAR". NUMERIC is written as "NUMBER", which getDataType(String)
     * reads back as NUMERIC.
     */
    public static String getDataType(int type) {
        // For example, Types.TIMESTAMP gives "TIMESTAMP", and getDataType("TIMESTAMP") returns the
        // same code. Each label must be a distinct value, or the switch would not compile.
        switch(type) {
        case FX_DT_BIT:
            return "BIT";
        case FX_DT_TINYINT:
            return "TINYINT";
        case FX_DT_BIGINT:
            return "BIGINT";
        case FX_DT_SMALLINT:
            return "SMALLINT";
        case FX_DT_INTEGER:
            return "INTEGER";
        case FX_DT_FLOAT:
            return "FLOAT";
        case FX_DT_REAL:
            return "REAL";
        case FX_DT_DOUBLE:
            return "DOUBLE";
        // Tracing the round trip: FX_DT_NUMERIC gives "NUMBER", and passing "NUMBER" back matches
        // the NUMBER alternative in the name lookup, which returns FX_DT_NUMERIC.
        case FX_DT_NUMERIC:
            return "NUMBER";
        case FX_DT_DECIMAL:
            return "DECIMAL";
        case FX_DT_CHAR:
            return "CHAR";
        case FX_DT_VARCHAR:
            return "VARCHAR";
        case FX_DT_LONGVARCHAR:
            return "LONGVARCHAR";
        case FX_DT_DATE:
            return "DATE";
        case FX_DT_TIME:
            return "TIME";
        case FX_DT_TIMESTAMP:
            return "TIMESTAMP";
        case FX_DT_BINARY:
            return "BINARY";
        case FX_DT_VARBINARY:
            return "VARBINARY";
        case FX_DT_LONGVARBINARY:
            return "LONGVARBINARY";
        case FX_DT_BLOB:
            return "BLOB";
        case FX_DT_CLOB:
            return "CLOB";
        // Breaking out leads to the VARCHAR return after the switch, so no code yields null.
        default:
            break;
        }
        return "VARCHAR";
    }
    
    /**
     * Case-insensitive, so "timestamp" gives FX_DT_TIMESTAMP. Null or unknown names give VARCHAR,
     * since equalsIgnoreCase(null) is false.
     */
    public static int getDataType(String type) {
        // The tests run in order and return on the first match. Each compares the whole name, so
        // "VARCHAR2" or " INTEGER" with a leading space matches nothing and yields VARCHAR.
        if("BIT".equalsIgnoreCase(type))
            return FX_DT_BIT;
        if("TINYINT".equalsIgnoreCase(type))
            return FX_DT_TINYINT;
        if("SMALLINT".equalsIgnoreCase(type))
            return FX_DT_SMALLINT;
        if("INTEGER".equalsIgnoreCase(type))
            return FX_DT_INTEGER;
        if("BIGINT".equalsIgnoreCase(type))
            return FX_DT_BIGINT;
        if("FLOAT".equalsIgnoreCase(type))
            return FX_DT_FLOAT;
        if("REAL".equalsIgnoreCase(type))
            return FX_DT_REAL;
        if("DOUBLE".equalsIgnoreCase(type))
            return FX_DT_DOUBLE;
        if("NUMERIC".equalsIgnoreCase(type) || "NUMBER".equalsIgnoreCase(type))
            return FX_DT_NUMERIC;
        if("DECIMAL".equalsIgnoreCase(type))
            return FX_DT_DECIMAL;
        if("CHAR".equalsIgnoreCase(type))
            return FX_DT_CHAR;
        if("VARCHAR".equalsIgnoreCase(type))
            return FX_DT_VARCHAR;
        if("LONGVARCHAR".equalsIgnoreCase(type))
            return FX_DT_LONGVARCHAR;
        if("DATE".equalsIgnoreCase(type))
            return FX_DT_DATE;
        if("TIME".equalsIgnoreCase(type))
            return FX_DT_TIME;
        if("TIMESTAMP".equalsIgnoreCase(type))
            return FX_DT_TIMESTAMP;
        if("BINARY".equalsIgnoreCase(type))
            return FX_DT_BINARY;
        if("VARBINARY".equalsIgnoreCase(type))
            return FX_DT_VARBINARY;
        if("LONGVARBINARY".equalsIgnoreCase(type))
            return FX_DT_LONGVARBINARY;
        if("BLOB".equalsIgnoreCase(type))
            return FX_DT_BLOB;
        if("CLOB".equalsIgnoreCase(type))
            return FX_DT_CLOB;
        // This is the same value as FX_DT_VARCHAR, so callers can compare the result against
        // either constant.
        return Types.VARCHAR;
    }
};
