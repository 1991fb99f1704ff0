/*
 * Holds one shared service that drives four DAOs over a single SQLite database. It uses them to
 * seed, clear and count demo measurements, to move settings between a settings table and shared
 * preferences, and to filter the tele-health site list by locale. Demo seeding reads two
 * timestamps from shared preferences and maps the gap between them onto a 30-day repeating table
 * of demo readings. It then inserts one batch each of blood glucose, blood pressure and
 * body-weight records, dated backwards from today. Settings rows carry a value-type code (0 int, 1
 * string, 2 float, 3 byte), and the read and write methods below follow it.
 */
package com.velveria.tdlink.po.service;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.sqlite.SQLiteDatabase;

import com.velveria.pclinklibrary.constant.PCLinkLibraryEnum;
import com.velveria.tdlink.po.constant.DbConst;
import com.velveria.tdlink.po.constant.TDLinkConst;
import com.velveria.tdlink.po.dao.MedicalRecordDao;
import com.velveria.tdlink.po.dao.MeterProfileDao;
import com.velveria.tdlink.po.dao.SettingDao;
import com.velveria.tdlink.po.dao.TeleHealthSystemURLDao;
import com.velveria.tdlink.po.model.MedicalRecord;
import com.velveria.tdlink.po.model.Setting;
import com.velveria.tdlink.po.model.TeleHealthSystemUrl;
import com.velveria.tdlink.po.util.DateUtils;
import com.velveria.tdlink.po.util.MedicalRecordUtils;
import com.velveria.tdlink.po.util.SharePreferencesUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class SettingService {

    /**
     * Built on the first newInstance call and reused afterwards, whatever database or flag later
     * calls pass.
     */
    private static SettingService sSettingService;
    private MedicalRecordDao mMedicalRecordDao;
    private MeterProfileDao mMeterProfileDao;
    private SettingDao mSettingDao;
    private TeleHealthSystemURLDao mTeleHealthSystemURLDao;
    /**
     * Set by createDemoData and clearDemoData, and read only when weight demo records compute
     * their BMI, so it must be assigned before that insert runs.
     */
    private Context mContext;

    /**
     * Being synchronized lets only one of several racing first calls construct the instance; every
     * later call returns it unchanged, so the first database handle stays bound. The constructor
     * is also public, and calling it directly gives an instance separate from this one.
     */
    public static synchronized SettingService newInstance(SQLiteDatabase database, boolean mustContainDemoData) {
        if (null == sSettingService) {
            sSettingService = new SettingService(database, mustContainDemoData);
        }
        return sSettingService;
    }

    /**
     * All four DAOs share the same database handle; only the meter-profile DAO receives the demo
     * flag.
     */
    public SettingService(SQLiteDatabase database, boolean mustContainDemoData) {
        mSettingDao = new SettingDao(database);
        mTeleHealthSystemURLDao = new TeleHealthSystemURLDao(database);
        mMedicalRecordDao = new MedicalRecordDao(database);
        mMeterProfileDao = new MeterProfileDao(database, mustContainDemoData);
    }

    /**
     * Passes isDemo unchanged to both DAO deletes, medical records first and meter profiles
     * second; which rows the flag selects is decided inside the DAOs.
     */
    public void clearDemoData(Context context, boolean isDemo) {
        mContext = context;
        mMedicalRecordDao.deleteAllRecord(isDemo);
        mMeterProfileDao.deleteAll(isDemo);
    }

    /**
     * The context is stored first because the weight insert reads it for BMI. The created flag and
     * the start position are computed once and passed to all three inserts, so glucose, pressure
     * and weight use the same cycle day and day count.
     */
    public void createDemoData(Context context) {
        mContext = context;
        boolean isCreatedDemo = isCreatedDemo(context);
        int[] array = getInsertDemoStartPos(context);
        insertBGDemoRecord(array[0], array[1], isCreatedDemo);
        insertBPDemoRecord(array[0], array[1], isCreatedDemo);
        insertWeightDemoRecord(array[0], array[1], isCreatedDemo);
    }

    /**
     * The stored value goes through toString and Long.valueOf, so it must print as a plain
     * integer. Only the -1 default (key absent) counts as not created; any other stored value,
     * zero included, counts as created.
     */
    private boolean isCreatedDemo(Context context) {
        Long DEMO_UPDATED_DATE = Long.valueOf(SharePreferencesUtils.getValueFromSharedPreferences(context, "DEMO_UPDATED_DATE", -1L).toString());
        if (DEMO_UPDATED_DATE != -1) {
            return true;
        }
        return false;
    }

    // Returns the demo cycle day to start from and the number of days to fill in.
    private int[] getInsertDemoStartPos(Context context) {
        int[] rtn_num = new int[2];
        Calendar DEMO_UPDATED_DATE = Calendar.getInstance();
        Calendar DEMO_CREATE_DATE = Calendar.getInstance();
        Calendar now = Calendar.getInstance();

        // With no update date stored, the last update is treated as 30 days ago, so a first run
        // backfills roughly a month of demo data.
        Long tmp_date = Long.valueOf(SharePreferencesUtils.getValueFromSharedPreferences(context, "DEMO_UPDATED_DATE", -1L).toString());
        if (tmp_date == -1) {
            DEMO_UPDATED_DATE.add(Calendar.DAY_OF_MONTH, -30);
        } else {
            DEMO_UPDATED_DATE.setTimeInMillis(tmp_date);
        }

        tmp_date = Long.valueOf(SharePreferencesUtils.getValueFromSharedPreferences(context, "DEMO_CREATE_DATE", -1L).toString());
        // If DEMO_CREATE_DATE was never stored, the -1 default sets this calendar one millisecond
        // before the epoch, and the cycle day below is computed from that.
        DEMO_CREATE_DATE.setTimeInMillis(tmp_date);
        // Demo data repeats on a 30-day cycle numbered 1..30. The day offset from the create date
        // to the last update is mapped onto that cycle, e.g. a gap of 31 days gives (31-1)%30+1 =
        // 1 and a gap of 45 gives 15. floorMod keeps the result in 1..30, so a gap of 0 gives 30.
        rtn_num[0] = Math.floorMod((int) DateUtils.calculateDifferenceDays(DEMO_CREATE_DATE.getTime(), DEMO_UPDATED_DATE.getTime()) - 1, 30) + 1;

        // Day count is the helper's day difference from the last update to now, minus one. For
        // example, a reported 30 days gives 29, and the insert loops then date records from 28
        // days ago through today.
        rtn_num[1] = (int) DateUtils.calculateDifferenceDays(DEMO_UPDATED_DATE.getTime(), now.getTime()) - 1;

        // A difference of 0 days can still span a calendar day boundary when the day-of-month
        // differs, so one day is filled; this also holds across a month change.
        if ((rtn_num[1] == 0) && (DEMO_UPDATED_DATE.get(Calendar.DAY_OF_MONTH) != now.get(Calendar.DAY_OF_MONTH))) {
            rtn_num[1] = 1;
        }
        return rtn_num;
    }

    public int findMedicalRecordCount(boolean isDemo) {
        return mMedicalRecordDao.findMedicalRecordCountByMTypeAndStartDateAndEndDate(null, null, null, isDemo);
    }

    private void insertBGDemoRecord(int startPostion, int Date_No, boolean isCreatedDemo) {
        List<MedicalRecord> medicalRecords = new ArrayList<>();
        int len = TDLinkConst.DEMO_BG_DAYS.length;

        // k is the number of days before today: the first pass (k = Date_No - 1) is the oldest day
        // and the last pass (k = 0) is today. startPostion moves forward one cycle day per pass. A
        // Date_No of zero or less skips the loop, and an empty list is inserted.
        for (int k = Date_No - 1; k >= 0; k--) {
            for (int i = 0; i < len; i++) {
                // DEMO_BG_DAYS, TIMES, VALUES and SLOTS are parallel arrays indexed by i. The
                // break below assumes the day array is sorted ascending; an entry placed after a
                // larger day would never be reached.
                if (TDLinkConst.DEMO_BG_DAYS[i] == startPostion) {
                    // once demo data has been created, readings above 200 are skipped
                    if ((isCreatedDemo) && (TDLinkConst.DEMO_BG_VALUES[i] > 200)) {
                        continue;
                    }
                    MedicalRecord medicalRecord = new MedicalRecord();
                    Calendar calendar = Calendar.getInstance();
                    calendar.add(Calendar.DAY_OF_MONTH, -k);
                    String time = TDLinkConst.DEMO_BG_TIMES[i];
                    // Time strings are read by fixed positions: hour at 0-2, minute at 3-5, second
                    // at 6-8. A value shaped like 07:30:00 gives 7, 30 and 0; a non-digit in those
                    // positions makes Integer.valueOf throw NumberFormatException.
                    calendar.set(Calendar.HOUR_OF_DAY, Integer.valueOf(time.substring(0, 2)));
                    calendar.set(Calendar.MINUTE, Integer.valueOf(time.substring(3, 5)));
                    calendar.set(Calendar.SECOND, Integer.valueOf(time.substring(6, 8)));
                    calendar.set(Calendar.MILLISECOND, 0);
                    medicalRecord.setMeasurementType(PCLinkLibraryEnum.MeasurementType.BG.getValue());
                    medicalRecord.setMeasureDateTime(calendar.getTimeInMillis());
                    medicalRecord.setValue1(TDLinkConst.DEMO_BG_VALUES[i]);
                    medicalRecord.setValue2(0.0);
                    medicalRecord.setValue3(0.0);
                    // For glucose, value1 is the reading and value4 is the slot's enum value;
                    // value2 and value3 are zero.
                    medicalRecord.setValue4(TDLinkConst.DEMO_BG_SLOTS[i].getValue());
                    medicalRecord.setMeterProfileId(0);
                    medicalRecord.setRecStatus(1);
                    medicalRecord.setIsDemo(1);
                    medicalRecords.add(medicalRecord);
                } else if (TDLinkConst.DEMO_BG_DAYS[i] > startPostion) {
                    break;
                }
            }
            // Keeps the cycle day in 1..30: day 30 becomes (30+1)%30 = 1, and day 29 becomes
            // (29+1)%30 = 0, which is mapped to 30 just below.
            startPostion = (startPostion + 1) % 30;
            if (startPostion == 0) {
                startPostion = 30;
            }
        }
        // All records for every day go to the DAO in one call, after the loop ends.
        mMedicalRecordDao.insertMedicalRecords(medicalRecords);
    }

    private void insertBPDemoRecord(int startPostion, int Date_No, boolean isCreatedDemo) {
        List<MedicalRecord> medicalRecords = new ArrayList<>();
        int len = TDLinkConst.DEMO_BP_DAYS.length;

        // Walks days exactly as the glucose insert does, with the same startPostion and Date_No,
        // over the blood-pressure arrays.
        for (int k = Date_No - 1; k >= 0; k--) {
            for (int i = 0; i < len; i++) {
                if (TDLinkConst.DEMO_BP_DAYS[i] == startPostion) {
                    MedicalRecord medicalRecord = new MedicalRecord();
                    Calendar calendar = Calendar.getInstance();
                    calendar.add(Calendar.DAY_OF_MONTH, -k);

                    String time = TDLinkConst.DEMO_BP_TIMES[i];
                    calendar.set(Calendar.HOUR_OF_DAY, Integer.valueOf(time.substring(0, 2)));
                    calendar.set(Calendar.MINUTE, Integer.valueOf(time.substring(3, 5)));
                    calendar.set(Calendar.SECOND, Integer.valueOf(time.substring(6, 8)));
                    calendar.set(Calendar.MILLISECOND, 0);

                    medicalRecord.setMeasurementType(PCLinkLibraryEnum.MeasurementType.BP.getValue());
                    medicalRecord.setMeasureDateTime(calendar.getTimeInMillis());
                    // Systolic, diastolic and pulse go into value1, value2 and value3, taken from
                    // the parallel BP arrays at the same index i.
                    medicalRecord.setValue1(TDLinkConst.DEMO_BP_SYS_VALUES[i]);
                    medicalRecord.setValue2(TDLinkConst.DEMO_BP_DIA_VALUES[i]);
                    medicalRecord.setValue3(TDLinkConst.DEMO_BP_PULSE_VALUES[i]);
                    medicalRecord.setValue4(0.0);
                    medicalRecord.setMeterProfileId(0);
                    medicalRecord.setRecStatus(1);
                    medicalRecord.setIsDemo(1);
                    medicalRecords.add(medicalRecord);
                } else if (TDLinkConst.DEMO_BP_DAYS[i] > startPostion) {
                    break;
                }
            }
            startPostion = (startPostion + 1) % 30;
            if (startPostion == 0) {
                startPostion = 30;
            }
        }
        mMedicalRecordDao.insertMedicalRecords(medicalRecords);
    }

    private void insertWeightDemoRecord(int startPostion, int Date_No, boolean isCreatedDemo) {
        List<MedicalRecord> medicalRecords = new ArrayList<>();
        int len = TDLinkConst.DEMO_WEIGHT_DAYS.length;

        // Walks days exactly as the glucose insert does, over the weight arrays.
        for (int k = Date_No - 1; k >= 0; k--) {
            for (int i = 0; i < len; i++) {
                if (TDLinkConst.DEMO_WEIGHT_DAYS[i] == startPostion) {
                    MedicalRecord medicalRecord = new MedicalRecord();
                    Calendar calendar = Calendar.getInstance();
                    calendar.add(Calendar.DAY_OF_MONTH, -k);

                    String time = TDLinkConst.DEMO_WEIGHT_TIMES[i];
                    calendar.set(Calendar.HOUR_OF_DAY, Integer.valueOf(time.substring(0, 2)));
                    calendar.set(Calendar.MINUTE, Integer.valueOf(time.substring(3, 5)));
                    calendar.set(Calendar.SECOND, Integer.valueOf(time.substring(6, 8)));
                    calendar.set(Calendar.MILLISECOND, 0);

                    medicalRecord.setMeasurementType(PCLinkLibraryEnum.MeasurementType.BodyWeight.getValue());
                    medicalRecord.setMeasureDateTime(calendar.getTimeInMillis());
                    medicalRecord.setValue1(TDLinkConst.DEMO_WEIGHT_VALUES[i]);
                    medicalRecord.setValue2(0.0);
                    // BMI is derived from the demo weight through mContext, so createDemoData must
                    // have stored the context before this insert runs.
                    medicalRecord.setValue3(MedicalRecordUtils.calculateBmi(mContext, TDLinkConst.DEMO_WEIGHT_VALUES[i]));
                    medicalRecord.setValue4(0.0);
                    medicalRecord.setMeterProfileId(0);
                    medicalRecord.setRecStatus(1);
                    medicalRecord.setIsDemo(1);
                    medicalRecords.add(medicalRecord);
                } else if (TDLinkConst.DEMO_WEIGHT_DAYS[i] > startPostion) {
                    break;
                }
            }
            startPostion = (startPostion + 1) % 30;
            if (startPostion == 0) {
                startPostion = 30;
            }
        }
        mMedicalRecordDao.insertMedicalRecords(medicalRecords);
    }

    /**
     * Each map entry becomes one Setting row. Boolean maps to type 0 with true as 1 and false as
     * 0; Integer maps to type 0; String to type 1; Float to type 2. Any other value, including
     * null, Long or Double, still adds a row that has only its name set.
     */
    public void updateSettingConfig(Map<String, ?> updateSharedPreferenceMap) {
        List<Setting> settings = new ArrayList<>();
        for (String key : updateSharedPreferenceMap.keySet()) {
            Object object = updateSharedPreferenceMap.get(key);
            Setting setting = new Setting();
            setting.setConfName(key);
            if (object instanceof Boolean) {
                setting.setConfValueType(0);
                setting.setConfIntValue(((Boolean) object ? 1 : 0));
            } else if (object instanceof Integer) {
                setting.setConfValueType(0);
                setting.setConfIntValue((Integer) object);
            } else if (object instanceof String) {
                setting.setConfValueType(1);
                setting.setConfStrValue((String) object);
            } else if (object instanceof Float) {
                setting.setConfValueType(2);
                setting.setConfFtValue((Float) object);
            }
            settings.add(setting);
        }
        // Every built row is passed to the DAO in a single call.
        mSettingDao.updateSetting(settings);
    }

    /**
     * Copies two groups of settings from the table into shared preferences. Gender and unit keys
     * are read forced as type 1 (string), and height and target keys forced as type 0 (int). A key
     * with no row in the table yields null from the map, and that null is what gets handed to
     * setValueToSharedPreferences.
     */
    public void updateSettingConfigToPreference(Context context) {
        List<String> columns = new ArrayList<String>();
        columns.add("GENDER_TYPE");
        columns.add("WEIGHT_UNIT");
        columns.add("GLUCOSE_UNIT");
        columns.add("PRESSURE_UNIT");
        // Forcing type 1 returns each listed setting's string field, whatever type the row was
        // stored with.
        Map<String, Object> tmpMap = findSettings(columns, 1);
        SharePreferencesUtils.setValueToSharedPreferences(context, "GENDER_TYPE", tmpMap.get("GENDER_TYPE"));
        SharePreferencesUtils.setValueToSharedPreferences(context, "WEIGHT_UNIT", tmpMap.get("WEIGHT_UNIT"));
        SharePreferencesUtils.setValueToSharedPreferences(context, "GLUCOSE_UNIT", tmpMap.get("GLUCOSE_UNIT"));
        SharePreferencesUtils.setValueToSharedPreferences(context, "PRESSURE_UNIT", tmpMap.get("PRESSURE_UNIT"));

        columns.clear();
        columns.add("HEIGHT");
        columns.add("AC_TARGET_LOW");
        columns.add("AC_TARGET_HIGH");
        columns.add("PC_TARGET_LOW");
        columns.add("PC_TARGET_HIGH");
        columns.add("GEN_TARGET_LOW");
        columns.add("GEN_TARGET_HIGH");
        columns.add("SYS_TARGET_LOW");
        columns.add("SYS_TARGET_HIGH");
        columns.add("DIA_TARGET_LOW");
        columns.add("DIA_TARGET_HIGH");
        columns.add("WEIGHT_TARGET");

        // 接口類別是INT
        tmpMap.clear();
        // findSettings builds a new map, so the clear above only empties the previous map object.
        tmpMap = findSettings(columns, 0);
        SharePreferencesUtils.setValueToSharedPreferences(context, "HEIGHT", tmpMap.get("HEIGHT"));
        SharePreferencesUtils.setValueToSharedPreferences(context, "AC_TARGET_LOW", tmpMap.get("AC_TARGET_LOW"));
        SharePreferencesUtils.setValueToSharedPreferences(context, "AC_TARGET_HIGH", tmpMap.get("AC_TARGET_HIGH"));
        SharePreferencesUtils.setValueToSharedPreferences(context, "PC_TARGET_LOW", tmpMap.get("PC_TARGET_LOW"));
        SharePreferencesUtils.setValueToSharedPreferences(context, "PC_TARGET_HIGH", tmpMap.get("PC_TARGET_HIGH"));
        SharePreferencesUtils.setValueToSharedPreferences(context, "GEN_TARGET_LOW", tmpMap.get("GEN_TARGET_LOW"));
        SharePreferencesUtils.setValueToSharedPreferences(context, "GEN_TARGET_HIGH", tmpMap.get("GEN_TARGET_HIGH"));
        SharePreferencesUtils.setValueToSharedPreferences(context, "SYS_TARGET_LOW", tmpMap.get("SYS_TARGET_LOW"));
        SharePreferencesUtils.setValueToSharedPreferences(context, "SYS_TARGET_HIGH", tmpMap.get("SYS_TARGET_HIGH"));
        SharePreferencesUtils.setValueToSharedPreferences(context, "DIA_TARGET_LOW", tmpMap.get("DIA_TARGET_LOW"));
        SharePreferencesUtils.setValueToSharedPreferences(context, "DIA_TARGET_HIGH", tmpMap.get("DIA_TARGET_HIGH"));

        // WEIGHT_TARGET is copied only when positive, so a stored zero or negative leaves any
        // existing preference as it is. This line needs a WEIGHT_TARGET row to exist, since a null
        // value would throw on toString.
        if (Integer.valueOf(tmpMap.get("WEIGHT_TARGET").toString()) > 0) {
            SharePreferencesUtils.setValueToSharedPreferences(context, "WEIGHT_TARGET", tmpMap.get("WEIGHT_TARGET"));
        }
    }

    /**
     * Builds a name-to-value map of every stored setting, choosing the getter by each row's own
     * value type. A type outside 0..3 stores a bare Object. When two rows share a name, the later
     * row overwrites the earlier one.
     */
    public Map<String, Object> findAllSettingAndUserProfileConfig() {
        List<Setting> settings = mSettingDao.findAllSetting();
        Map<String, Object> sharedPreferencesMap = new HashMap<>();
        for (Setting setting : settings) {
            Object o = new Object();
            switch (setting.getConfValueType()) {
                case 0:
                    o = setting.getConfIntValue();
                    break;
                case 1:
                    o = setting.getConfStrValue();
                    break;
                case 2:
                    o = setting.getConfFtValue();
                    break;
                case 3:
                    o = setting.getConfByteValue();
                    break;
            }
            sharedPreferencesMap.put(setting.getConfName(), o);
        }
        return sharedPreferencesMap;
    }

    /**
     * Keeps only the rows whose name is in columns. config_type either forces which value field is
     * read for all of them or, as -1, uses each row's stored type. For example, WEIGHT_UNIT read
     * with config_type 1 returns its string field even if the row was stored as an int. Any other
     * value outside 0..3 stores a bare Object; listed names with no row are absent from the
     * result.
     */
    public Map<String, Object> findSettings(List<String> columns, int config_type) {
        List<Setting> settings = mSettingDao.findAllSetting();
        Map<String, Object> sharedPreferencesMap = new HashMap<>();
        for (Setting setting : settings) {
            if (columns.contains(setting.getConfName())) {
                Object o = new Object();
                // -1 means each setting is read by its own stored value type
                int valueType = config_type;
                if (valueType == -1) {
                    valueType = setting.getConfValueType();
                }
                switch (valueType) {
                    case 0:
                        o = setting.getConfIntValue();
                        break;
                    case 1:
                        o = setting.getConfStrValue();
                        break;
                    case 2:
                        o = setting.getConfFtValue();
                        break;
                    case 3:
                        o = setting.getConfByteValue();
                        break;
                }
                sharedPreferencesMap.put(setting.getConfName(), o);
            }
        }
        return sharedPreferencesMap;
    }

    public List<TeleHealthSystemUrl> findForaCareTeleHealthServiceList(Context context) {
        Resources resources = context.getResources();
        Configuration config = resources.getConfiguration();
        // The Taiwan check below uses Locale.equals, which needs an exact match with zh_TW. A
        // locale that adds a script or variant counts as non-Taiwan, and its sites 5 and 6 are
        // removed.
        Locale locale = config.locale;
        List<TeleHealthSystemUrl> teleHealthSystemUrls;
        // Always drop site 3; drop sites 5 and 6 unless the locale is Taiwan
        teleHealthSystemUrls = mTeleHealthSystemURLDao.findTeleHealthInfo();
        // Iterator.remove deletes entries while looping without a ConcurrentModificationException,
        // but it needs the list the DAO returns to support removal.
        Iterator<TeleHealthSystemUrl> iterator = teleHealthSystemUrls.iterator();
        while (iterator.hasNext()) {
            TeleHealthSystemUrl teleHealthSystemUrl = iterator.next();
            // Both sides are lowercased with Locale.US, so site names match regardless of case and
            // device locale rules do not change the comparison.
            String siteName = teleHealthSystemUrl.getSiteName().toLowerCase(Locale.US);
            if (DbConst.TELE_HEALTH_SITE_NAMES[3].toLowerCase(Locale.US).equals(siteName)) {
                iterator.remove();
            } else if (!locale.equals(Locale.TAIWAN) &&
                    (DbConst.TELE_HEALTH_SITE_NAMES[5].toLowerCase(Locale.US).equals(siteName) ||
                            DbConst.TELE_HEALTH_SITE_NAMES[6].toLowerCase(Locale.US).equals(siteName))) {
                iterator.remove();
            }
        }
        // Returns the DAO's own list, filtered in place rather than copied.
        return teleHealthSystemUrls;
    }
}
