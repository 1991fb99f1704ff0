/*
 * Holds the SQL and seed data that define the local database: its file name and schema version,
 * five CREATE TABLE statements, a batch of default setting rows, two statements for the version 3
 * upgrade, and four collections describing telehealth upload sites. Every statement is plain text,
 * so nothing here touches a database until a caller executes the strings. The four site
 * collections line up by index, one entry per site, matching the site_name, url, encryption and
 * encryption_key columns of tele_health_system_url.
 */
package com.velveria.tdlink.po.constant;

import java.util.Arrays;
import java.util.List;

public class DbConst {
    public static final String DATABASE_NAME = "TDLinkTM.db";
    public static final int DATABASE_VERSION = 4;
    /**
     * Adds data_sys_id to a medical_record table that lacks it. CREATE_TABLES_SQL already declares
     * the column, but its IF NOT EXISTS leaves an existing table unchanged, so an older table gets
     * the column only through this ALTER. Running it on a table that already has the column fails
     * in SQLite with a duplicate-column error.
     */
    public static final String UPGRADE_V3_SQL_SCRIPTS_STEP_1 = " ALTER TABLE medical_record ADD data_sys_id TEXT;";
    /**
     * Selects every column of every medical_record row; run after step 1, the result includes
     * data_sys_id.
     */
    public static final String UPGRADE_V3_SQL_SCRIPTS_STEP_2 = " SELECT * FROM medical_record;";
    /**
     * One CREATE TABLE statement per element: medical_record, setting, meter_profile,
     * demo_meter_profile, tele_health_system_url. Columns are joined by plain concatenation, so
     * each column fragment except the last needs its trailing comma and the last one closes with
     * ");". The padding spaces and tabs are ignored by SQL. meter_profile_id is tied to
     * meter_profile only by comment, with no FOREIGN KEY clause, so the database does not check
     * it. device_mac is UNIQUE within each profile table, so one MAC can appear once in
     * meter_profile and once in demo_meter_profile.
     */
    public static final String[] CREATE_TABLES_SQL     = new String[]{
            " CREATE TABLE IF NOT EXISTS medical_record ( " +
               "_id" +                         " INTEGER          PRIMARY KEY AUTOINCREMENT NOT NULL UNIQUE, " +
               "m_type" +                      " INTEGER          NOT NULL DEFAULT 0," +
                               "                        " +
               "m_datetime" +                  " INTEGER          NOT NULL," +
                               "                                  " +
               "value_1" +                     " REAL             NOT NULL DEFAULT 0,                        " +
               "value_2" +                     " REAL             NOT NULL DEFAULT 0,                        " +
               "value_3" +                     " REAL             NOT NULL DEFAULT 0,                        " +
               "value_4" +                     " REAL             NOT NULL DEFAULT 0,                        " +
               "value_5" +                     " REAL             DEFAULT 0," +
                               "                                 " +
               "measure_slot" +                " INTEGER," +
                               "                                                    " +
               "meter_profile_id" +            " INTEGER          NOT NULL," +
                               "                                  " + // foreign key of meter_profile
               "raw_data" +                    " TEXT,                                                       " +
               "rec_status" +                  " INTEGER          NOT NULL DEFAULT 0,\t\t                   " +
               "data_sys_id" +                 " TEXT,\t\t\t\t\t\t\t\t\t\t\t\t\t   " +
            "isdemo" +                      " INTEGER          NOT NULL DEFAULT 0 );" + // 0 => false, 1 => true
                               "                      ",

            " CREATE TABLE IF NOT EXISTS setting ( " +
               "_id" +                         " INTEGER          PRIMARY KEY AUTOINCREMENT NOT NULL UNIQUE, " +
               "conf_name" +                   " TEXT             NOT NULL UNIQUE,                           " +  // config key name
               "conf_value_type" +             " INTEGER          NOT NULL," +
                               "                                  " +  // 0 => Int type, 1 => String type
               "conf_int_value" +              " INTEGER,                                                    " +         // Int type value
               "conf_str_value" +              " TEXT,                                                       " +            // String type value
               "conf_ft_value" +               " REAL,                                                       " +          // Float type value
               "conf_byte_value" +             " BLOB );                                                     ",

            " CREATE TABLE IF NOT EXISTS meter_profile ( " +
               "_id" +                         " INTEGER          PRIMARY KEY AUTOINCREMENT NOT NULL UNIQUE, " +
               "device_type" +                 " TEXT             NOT NULL,                                  " +
               "device_id" +                   " TEXT             NOT NULL,                                  " +
               "device_mac" +                  " TEXT             NOT NULL UNIQUE,                           " +
               "last_import" +                 " BLOB );                                                     " ,           // byte type

            " CREATE TABLE IF NOT EXISTS demo_meter_profile ( " +
                    "_id" +                         " INTEGER          PRIMARY KEY AUTOINCREMENT NOT NULL UNIQUE, " +
                    "device_type" +                 " TEXT             NOT NULL,                                  " +
                    "device_id" +                   " TEXT             NOT NULL,                                  " +
                    "device_mac" +                  " TEXT             NOT NULL UNIQUE,                           " +
                    "last_import" +                 " BLOB );                                                     " ,           // byte type

            " CREATE TABLE IF NOT EXISTS " +
            "tele_health_system_url" + " ( " +
            "_id" +                         " INTEGER          PRIMARY KEY AUTOINCREMENT NOT NULL UNIQUE, " +
            "site_name" +                   " TEXT             NOT NULL,                                  " +
            "url" +                         " TEXT             NOT NULL,                                  " +
            "encryption" +                  " INTEGER          NOT NULL DEFAULT 1,                        " + // 0 => no encrypt, 1 => encrypt data
            "encryption_key" +              " BLOB );"                        // 128bit
    };
    /**
     * Sixteen INSERT statements packed into one semicolon-separated string, so whatever runs it
     * must execute every statement, not only the first. Because setting.conf_name is UNIQUE,
     * running it against a table that already holds these rows fails at the first duplicate name.
     * Rows with conf_value_type 0 put a quoted number such as '170' in conf_int_value, which
     * SQLite's INTEGER affinity stores as the integer 170. Type 1 rows fill conf_str_value
     * instead. Only the target rows read PreferenceDefaultValue, so AC_TARGET_LOW 70 becomes '70';
     * HEIGHT, the unit rows and WEIGHT_TARGET are literals.
     */
    public static final String DEFAULT_SETTING_SQL =
            " INSERT INTO setting ( conf_name, conf_value_type, conf_int_value) " +
                    " VALUES(  'HEIGHT', 0, '170');" +

                    " INSERT INTO setting ( conf_name, conf_value_type, conf_str_value) " +
                    " VALUES('GENDER_TYPE', 1, '0');" +

                    " INSERT INTO setting ( conf_name, conf_value_type, conf_str_value) " +
                    " VALUES('WEIGHT_UNIT', 1, '0');" +

                    " INSERT INTO setting ( conf_name, conf_value_type, conf_str_value) " +
                    " VALUES('GLUCOSE_UNIT', 1, '0');" +

                    " INSERT INTO setting ( conf_name, conf_value_type, conf_str_value) " +
                    " VALUES('PRESSURE_UNIT', 1, '0');" +

            " INSERT INTO setting ( conf_name, conf_value_type, conf_int_value) " +
                    " VALUES('AC_TARGET_LOW', 0, '" + PreferenceDefaultValue.AC_TARGET_LOW + "');" +
                    " INSERT INTO setting ( conf_name, conf_value_type, conf_int_value) " +
                    " VALUES('AC_TARGET_HIGH', 0, '" + PreferenceDefaultValue.AC_TARGET_HIGH + "');" +
                    " INSERT INTO setting ( conf_name, conf_value_type, conf_int_value) " +
                    " VALUES('PC_TARGET_LOW', 0, '" + PreferenceDefaultValue.PC_TARGET_LOW + "');" +
                    " INSERT INTO setting ( conf_name, conf_value_type, conf_int_value) " +
                    " VALUES('PC_TARGET_HIGH', 0, '" + PreferenceDefaultValue.PC_TARGET_HIGH + "');" +
                    " INSERT INTO setting ( conf_name, conf_value_type, conf_int_value) " +
                    " VALUES('GEN_TARGET_LOW', 0, '" + PreferenceDefaultValue.GEN_TARGET_LOW + "');" +
                    " INSERT INTO setting ( conf_name, conf_value_type, conf_int_value) " +
                    " VALUES('GEN_TARGET_HIGH', 0, '" + PreferenceDefaultValue.GEN_TARGET_HIGH + "');" +
                    " INSERT INTO setting ( conf_name, conf_value_type, conf_int_value) " +
                    " VALUES('SYS_TARGET_LOW', 0, '" + PreferenceDefaultValue.SYS_TARGET_LOW + "');" +
                    " INSERT INTO setting ( conf_name, conf_value_type, conf_int_value) " +
                    " VALUES('SYS_TARGET_HIGH', 0, '" + PreferenceDefaultValue.SYS_TARGET_HIGH + "');" +
                    " INSERT INTO setting ( conf_name, conf_value_type, conf_int_value) " +
                    " VALUES('DIA_TARGET_LOW', 0, '" + PreferenceDefaultValue.DIA_TARGET_LOW + "');" +
                    " INSERT INTO setting ( conf_name, conf_value_type, conf_int_value) " +
                    " VALUES('DIA_TARGET_HIGH', 0, '" + PreferenceDefaultValue.DIA_TARGET_HIGH + "');" +

                    " INSERT INTO setting ( conf_name, conf_value_type, conf_int_value) " +
                    " VALUES('WEIGHT_TARGET', 0, '0');"
                            ;
    // one 128-bit key per site, null where the site is not encrypted
    public static final List<byte[]> TELE_HEALTH_ENCRYPTION_KEYS =  Arrays.asList(
            new byte[]{0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00}, // placeholder key
            new byte[]{0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00}, // placeholder key
            null,
            new byte[]{0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00}, // placeholder key
            new byte[]{0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00}, // placeholder key
            null,
            null
    );
    /**
     * Site names. TELE_HEALTH_URLS, TELE_HEALTH_ENCRYPTIONS and TELE_HEALTH_ENCRYPTION_KEYS line
     * up with this array by index, so all four hold seven entries in one order and must change
     * together. Index 2, for example, pairs the third name and URL with flag 0 and a null key.
     * Each non-null key holds 16 bytes, the 128 bits noted on the encryption_key column.
     */
    public static final String[] TELE_HEALTH_SITE_NAMES = new String[]{
            "Vendor US",
            "Vendor Suisse",
            "Vendor China",
            "test_site",
            "Vendor Taiwan",
            "Vendor Taiwan 2",
            "Vendor Taiwan 3"
    };
    /**
     * Upload endpoint for the site at the same index of TELE_HEALTH_SITE_NAMES. Entries differ in
     * path as well as host, so each is kept whole.
     */
    public static final String[] TELE_HEALTH_URLS = new String[]{
            "http://telehealth-us.example/DeliverData/GatewayAPI.aspx",
            "http://telehealth-ch.example/DeliverData/GatewayAPI.aspx",
            "http://203.0.113.10/DeliverData/GatewayAPI.aspx",
            "http://203.0.113.20/StageTest/DeliverData/GatewayAPI.aspx",
            "http://telehealth-tw.example/DeliverData/GatewayAPI.aspx",
            "http://www.care-portal.example/DeliverData/GetGatewayData.aspx",
            "http://www.care-portal.example/mmhtsc/DeliverData/GetGatewayData.aspx"
    };
    /**
     * Each 0 sits at an index where TELE_HEALTH_ENCRYPTION_KEYS holds null, and each 1 at an index
     * where it holds a key. Changing a flag therefore means changing that key entry too.
     */
    public static final int[] TELE_HEALTH_ENCRYPTIONS = new int[]{1,1,0,1,1,0,0};
}
