/*
 * Collects the app's enums as nested types of one holder: measurement and glucose time slots,
 * eat-time offsets, units, day spans, import and upload outcomes, alignment and page-leave states.
 * Five of them carry a fixed value read through getValue(): MeasureSlot, ScaleDay,
 * GlucoseTimeSlot, EatTime and UploadStatusEnum. The rest are identified only by name and
 * declaration order, so reordering their constants changes ordinal().
 */
package com.velveria.tdlink.po.constant;

public class TDLinkEnum {

    public static enum Alignment {
        Left,
        Center,
        Right
    }

    /**
     * Values run from 1 to 9 in declaration order, so getValue() equals ordinal() plus one.
     * BedTime, for example, has ordinal 7 and value 8.
     */
    public static enum MeasureSlot {
        Morning(1),
        BeforeBreakfast(2),
        AfterBreakfast(3),
        BeforeLaunch(4),
        AfterLaunch(5),
        BeforeDinner(6),
        AfterDinner(7),
        BedTime(8),
        Midnight(9);

        private final int mValue;
        private MeasureSlot(int value) {
            this.mValue = value;
        }

        public int getValue() {
            return mValue;
        }
    }

    public static enum SlotType {
        All,
        Gen,
        AC,
        PC
    }

    public static enum ImportStatus {
        ImportSuccess,
        NoNeedImport,
        ImportFail
    }

    public static enum GlucoseUnit {
        mgdL,
        mmolL
    }

    public static enum PressureUnit {
        mmHg,
        Kpa
    }

    public static enum WeightUnit {
        kg,
        lb
    }

    public static enum TemperatureUnit {
        Celsius,
        Fahrenheit
    }

    public static enum LeavePageState{
        Back,
        Tab,
        Init
    }

    public static enum TargetSettingType {
        BG,
        BP,
        Weight
    }

    public static enum PressureType {
        Sys,
        Dia,
        Pulse
    }

    public static enum ScaleDay {
        Seven(7),
        Foruteen(14),
        Thirdty(30);

        private final int mValue;
        private ScaleDay(int value) {
            this.mValue = value;
        }

        public int getValue() {
            return mValue;
        }

    }

    /**
     * Values 1 to 5 follow declaration order, so ALL, declared last, gets 5.
     */
    public static enum GlucoseTimeSlot {
        AC(1),
        PC(2),
        AM(3),
        PM(4),
        ALL(5);

        private final int mValue;
        private GlucoseTimeSlot(int value) {
            this.mValue = value;
        }

        public int getValue() {
            return mValue;
        }
    }

    /**
     * The float values are 0.5, 1.0 and 2.0; PreferenceDefaultValue.EAT_TIME's 1.0f equals
     * OneHour.
     */
    public static enum EatTime {
        HalfHour(0.5f),
        OneHour(1.0f),
        TwoHours(2.0f);

        private final float mValue;
        private EatTime(float value) {
            this.mValue = value;
        }

        public float getValue() {
            return mValue;
        }
    }

    /**
     * Response codes are held as strings, so matching compares text exactly. "200" (Successful)
     * and "2000" (DiarySuccessful) are different constants, as are "400" and "4001".
     */
    public static enum UploadStatusEnum
    {
        Successful  ("200"), // OK
        DiarySuccessful("2000"), // OK
        NoMappingAccount ("2002"), //There isn't a mapping account which be found in your TeleHealth system.
        AlreadyExistRecord ("2003"), //This Record has been existed in your TeleHealth system.
        MeasureDateFormatInvaild ("2004"), //MeasureDate is invalid when parsing record.
        RecordContentFormatError("400"), // Data format error
        RecordContentFail    ("4001"), // record content error.
        DataTypeInvaild ("4004"), // Data type is invalid in your request
        ParsingContentFail    ("4005"),
        ParamsEmpty ("4006"),
        NeedParams ("4007"),
        DecryptionFail ("4008"), //Something is wrong when decrypting.
        OtherError    ("4010"), // other error
        ServerFail ("500");

        private final String mValue;
        private UploadStatusEnum(String value) {
            this.mValue = value;
        }

        public String getValue() {
            return mValue;
        }
    }

    /**
     * Unlike UploadStatusEnum, carries no code. NoError sits in the middle of the list with
     * ordinal 2, not 0.
     */
    public enum UploadParamErrorCode {
        UnknownURL,
        InvalidURL,
        NoError,
        NoInternet,
        NoUploadRecord
    }

}
