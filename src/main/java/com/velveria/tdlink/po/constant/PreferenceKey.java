/*
 * String keys under which preferences are stored, covering demo and upload state, profile data,
 * target ranges, units, paired meters, upload identity, the telehealth URL and daily time points.
 * Each value is spelled exactly like its field name. The target, unit, HEIGHT and GENDER_TYPE keys
 * match the conf_name values DbConst inserts into the setting table, so changing one of these
 * strings breaks that match.
 */
package com.velveria.tdlink.po.constant;

/**
 * Configurable setting constants, call using Preference
 * */
public class PreferenceKey {
    /**
     * GROUP_ID, the demo and last-upload keys, HEIGHT_X_POSITION, PATIENT_ID, DEVICE_ID,
     * DEVICE_TYPE, AUTO_UPLOAD_SW and IS_CELCIUS have no same-named field in
     * PreferenceDefaultValue.
     */
    public static final String GROUP_ID = "GROUP_ID";
    public static final String LAST_UPLOAD_TIME = "LAST_UPLOAD_TIME";
    public static final String DEMO_MODE = "DEMO_MODE";
    public static final String DEMO_CREATE_DATE = "DEMO_CREATE_DATE";
    public static final String DEMO_UPDATED_DATE = "DEMO_UPDATED_DATE";

    // user profiles
    public static final String GENDER_TYPE = "GENDER_TYPE";
    public static final String HEIGHT = "HEIGHT";
    public static final String HEIGHT_X_POSITION = "HEIGHT_X_POSITION";
    // meters
    public static final String AC_TARGET_LOW = "AC_TARGET_LOW";
    public static final String AC_TARGET_HIGH = "AC_TARGET_HIGH";
    public static final String PC_TARGET_LOW = "PC_TARGET_LOW";
    public static final String PC_TARGET_HIGH = "PC_TARGET_HIGH";
    public static final String GEN_TARGET_LOW = "GEN_TARGET_LOW";
    public static final String GEN_TARGET_HIGH = "GEN_TARGET_HIGH";
    public static final String SYS_TARGET_LOW = "SYS_TARGET_LOW";
    public static final String SYS_TARGET_HIGH = "SYS_TARGET_HIGH";
    public static final String DIA_TARGET_LOW = "DIA_TARGET_LOW";
    public static final String DIA_TARGET_HIGH = "DIA_TARGET_HIGH";
    public static final String WEIGHT_TARGET = "WEIGHT_TARGET";
    public static final String WEIGHT_UNIT = "WEIGHT_UNIT";

    public static final String GLUCOSE_UNIT = "GLUCOSE_UNIT";
    public static final String PRESSURE_UNIT = "PRESSURE_UNIT";

    /**
     * These are prefixes, not full keys: a stored key is the prefix plus an appended part. With
     * "0" appended, the address key reads BLE_PAIRED_METER_ADDR_0, and the trailing underscore
     * keeps prefix and suffix apart.
     */
    public static final String BLE_PAIRED_METER_ADDR_ = "BLE_PAIRED_METER_ADDR_"; // key prefix
    public static final String BLE_PAIRED_METER_NAME_ = "BLE_PAIRED_METER_NAME_"; // key prefix

    public static final String PATIENT_ID = "PATIENT_ID";
    public static final String DEVICE_ID = "DEVICE_ID";
    public static final String DEVICE_TYPE = "DEVICE_TYPE";
    /**
     * Distinct from AUTO_UPLOAD below; the two strings address separate entries.
     */
    public static final String AUTO_UPLOAD_SW = "AUTO_UPLOAD_SW";
    public static final String IS_CELCIUS = "IS_CELCIUS";

    // TeleHealth URL
    public static final String TELEHEALTH_URL = "TELEHEALTH_URL";
    public static final String IS_CUSTOM_TELEHEALTH_URL = "IS_CUSTOM_TELEHEALTH_URL";

    // About Profile
    public static final String BIRTHDAY_YEAR = "BIRTHDAY_YEAR";
    public static final String BIRTHDAY_MONTH = "BIRTHDAY_MONTH";
    public static final String BIRTHDAY_DAY = "BIRTHDAY_DAY";
    public static final String EAT_TIME = "EAT_TIME";
    // slot time
    public static final String GET_UP_TIME = "GET_UP_TIME";
    public static final String BREAKFAST_TIME = "BREAKFAST_TIME";
    public static final String LUNCH_TIME = "LUNCH_TIME";
    public static final String DINNER_TIME = "DINNER_TIME";
    public static final String SLEEP_TIME = "SLEEP_TIME";
    public static final String MORNING_TIME_START = "MORNING_TIME_START";
    public static final String MORNING_TIME_END = "MORNING_TIME_END";

    public static final String AUTO_UPLOAD = "AUTO_UPLOAD";
}
