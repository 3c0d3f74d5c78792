package com.belnonex.iflow.model.util;

/**
 * The fields are public, static and not final, so any code can reassign them at runtime. Schema
 * ids differ by database dialect.
 */
public class Env {

    /** Version of current iFlow model release. */
    public static String vVersion = "7.4";
    /** Build tag of current iFlow model release. */
    public static String vBuild = "IF740244";
    /** iFlow Schema version of Oracle dialect (DB schema for which this model release is designed). */
    public static String vOracleSchemaId = "17";
    /** iFlow Schema version of SQLServer dialect (DB schema for which this model release is designed). */
    public static String vSqlServerSchemaId = "17";
    /** iFlow Schema version of DB2 dialect (DB schema for which this model release is designed). */
    public static String vDb2SchemaId = "8";
    /** iFlow Schema version of Sybase dialect (DB schema for which this model release is designed). */
    public static String vSybaseSchemaId = "7";

}
