/*
 * Default values for user preferences: units, glucose and pressure target ranges, profile details,
 * daily time points and upload switches. Each field has a PreferenceKey constant of the same name,
 * which is how a default pairs with its key.
 */
package com.velveria.tdlink.po.constant;

public class PreferenceDefaultValue {
    public static final String GENDER_TYPE = "0";
    public static final int HEIGHT = 170;
    public static final String WEIGHT_UNIT = "0";
    public static final String GLUCOSE_UNIT = "0";
    public static final String PRESSURE_UNIT = "0";
    /**
     * Glucose target pairs are boxed Integers. DbConst concatenates them into its default setting
     * rows, so AC_TARGET_LOW 70 is written there as '70'.
     */
    public static final Integer  AC_TARGET_LOW = 70;
    public static final Integer  AC_TARGET_HIGH = 100;
    public static final Integer  PC_TARGET_LOW = 70;
    public static final Integer  PC_TARGET_HIGH = 140;
    public static final Integer  GEN_TARGET_LOW = 70;
    public static final Integer  GEN_TARGET_HIGH = 100;

    public static final Integer  SYS_TARGET_LOW = 90; // mmHg
    public static final Integer  SYS_TARGET_HIGH = 119;
    public static final Integer  DIA_TARGET_LOW = 60;
    public static final Integer  DIA_TARGET_HIGH = 79;
    public static final int  WEIGHT_TARGET = 72; // kg

    public static final String TELEHEALTH_URL = "";
    public static final boolean IS_CUSTOM_TELEHEALTH_URL = false;

    // About Profile
    public static final Integer BIRTHDAY_YEAR = 1978;
    public static final Integer BIRTHDAY_MONTH = 0;
    public static final Integer BIRTHDAY_DAY = 20;
    /**
     * Equals the value of TDLinkEnum.EatTime.OneHour, 1.0.
     */
    public static final Float EAT_TIME = 1.0f;

    /**
     * Times are 24-hour "HH:mm" strings. The morning window, 06:00 to 08:00, ends at
     * BREAKFAST_TIME.
     */
    public static final String GET_UP_TIME = "07:00";
    public static final String BREAKFAST_TIME = "08:00";
    public static final String LUNCH_TIME = "12:00";
    public static final String DINNER_TIME = "18:00";
    public static final String SLEEP_TIME = "23:00";
    public static final String MORNING_TIME_START = "06:00";
    public static final String MORNING_TIME_END = "08:00";
    // auto uploading
    public static final boolean AUTO_UPLOAD = false;
}
