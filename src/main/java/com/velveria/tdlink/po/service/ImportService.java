/*
 * Stores meter readings in SQLite through a meter-profile DAO and a medical-record DAO that share
 * one database handle. A device is first registered by MAC address with insertMeterProfile or
 * looked up with findImportMeterProfile. Its profile is then passed to one of the
 * importMedicalRecords overloads. Each overload converts every AbstractRecord into a MedicalRecord
 * tied to that profile's id and inserts it. updateMeterProfile writes the profile back afterwards,
 * and only when it carries a last-import value.
 */
package com.velveria.tdlink.po.service;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.velveria.pclinklibrary.constant.PCLinkLibraryEnum;
import com.velveria.pclinklibrary.meter.record.AbstractRecord;
import com.velveria.pclinklibrary.meter.record.BloodGlucoseRecord;
import com.velveria.pclinklibrary.meter.record.BloodPressureRecord;
import com.velveria.pclinklibrary.meter.record.SpO2Record;
import com.velveria.tdlink.po.constant.PreferenceDefaultValue;
import com.velveria.tdlink.po.constant.TDLinkEnum;
import com.velveria.tdlink.po.dao.MedicalRecordDao;
import com.velveria.tdlink.po.dao.MeterProfileDao;
import com.velveria.tdlink.po.model.MedicalRecord;
import com.velveria.tdlink.po.model.MeterProfile;
import com.velveria.tdlink.po.util.MedicalRecordUtils;
import com.velveria.tdlink.po.util.SharePreferencesUtils;

import java.util.List;
import java.util.Map;

public class ImportService {

    private MeterProfileDao mMeterProfileDao;
    private MedicalRecordDao mMedicalRecordDao;
    private Context mContext;

    /**
     * Both DAOs are built on the same database handle; the demo flag goes only to the
     * meter-profile DAO, while record rows get their demo flag per import call.
     */
    public ImportService(SQLiteDatabase db, boolean isDemo, Context context) {
        mMeterProfileDao = new MeterProfileDao(db, isDemo);
        mMedicalRecordDao = new MedicalRecordDao(db);
        mContext = context;
    }

    /**
     * 依據device mac取得已在DB的MeterProfile, 若device未曾插入DB, 則回傳null.
     */
    public MeterProfile findImportMeterProfile(String macAddress) {
        MeterProfile meterProfile = null;
        // A null or empty MAC skips the query and returns null, the same result as an unknown
        // device.
        if (TextUtils.isEmpty(macAddress) == false) {
            meterProfile = mMeterProfileDao.findMeterProfileByDeviceMac(macAddress);
        }
        return meterProfile;
    }

    /**
     * 依據deviceMac查詢已存在DB內的meterProfile筆數
     */
    public int findMeterProfileCount(String macAddress) {
        // Unlike findImportMeterProfile, the MAC is passed to the DAO without an empty check.
        return mMeterProfileDao.findMeterProfileCountByDeviceMac(macAddress);
    }

    /**
     * 將AbstractRecord List匯入DB
     */
    public TDLinkEnum.ImportStatus importMedicalRecords(List<AbstractRecord> abstractRecords, MeterProfile meterProfile, boolean isDemo) {
        // 由最後一筆往前匯入
        for (int i = abstractRecords.size() - 1; i >= 0; i--) {
            // The loop runs from the highest index down, so the last list element is inserted
            // first; null entries are skipped and an empty list inserts nothing. meterProfile must
            // be non-null, because the converter reads its id.
            final AbstractRecord _record = abstractRecords.get(i);

            if (_record != null) {
                // This converter only fills measurement fields for SpO2 records; any other record
                // type is stored with just profile id, raw data and status.
                final MedicalRecord medicalRecord = this.convertToMedicalRecord(meterProfile, _record);
                medicalRecord.setIsDemo(isDemo ? 1 : 0);
                mMedicalRecordDao.insertMedicalRecord(medicalRecord);
            }
        }

        // Every completed pass returns ImportSuccess; an exception from conversion or insertion
        // leaves this method instead.
        return TDLinkEnum.ImportStatus.ImportSuccess;
    }

    /**
     * 將AbstractRecord List匯入DB, 並依生理時鐘設定測量時段
     */
    public TDLinkEnum.ImportStatus importMedicalRecords(Context context, List<AbstractRecord> abstractRecords, MeterProfile meterProfile
            , Map<String, String> biorhythmsTimeMap, boolean isDemo) {
        // 由最後一筆往前匯入
        for (int i = abstractRecords.size() - 1; i >= 0; i--) {
            final AbstractRecord _record = abstractRecords.get(i);

            if (_record != null) {
                final MedicalRecord medicalRecord = this.convertToMedicalRecord(context, meterProfile, _record
                        , biorhythmsTimeMap);
                medicalRecord.setIsDemo(isDemo ? 1 : 0);
                // The morning flag depends only on the converted measure time and the context
                // passed in, not on the stored mContext.
                if (MedicalRecordUtils.isInMorning(context, medicalRecord.getMeasureDateTime()))
                    //設為早晨資料
                    medicalRecord.setIsMorning(1);
                else
                    medicalRecord.setIsMorning(0);

                mMedicalRecordDao.insertMedicalRecord(medicalRecord);
            }
        }

        return TDLinkEnum.ImportStatus.ImportSuccess;
    }

    private MedicalRecord convertToMedicalRecord(Context context, MeterProfile meterProfile,
                                                 AbstractRecord _record, Map<String, String> biorhythmsTimeMap) {

        final MedicalRecord medicalRecord = new MedicalRecord();
        medicalRecord.setMeterProfileId(meterProfile.getId());

        try {
            // This call is guarded here but not in the SpO2 converter, where the same exception
            // would end the import loop early.
            medicalRecord.setRawData(_record.trimVelveriaBusHeaderAndTailFromrawRxCmdListAndConvertToString());
        } catch (java.lang.StringIndexOutOfBoundsException e) {
            // raw data is left unset when it cannot be trimmed
        }
        medicalRecord.setRecStatus(0);

        if (_record instanceof BloodGlucoseRecord) {
            medicalRecord.setMeasureDateTime(((BloodGlucoseRecord) _record).getMeasureTime().getTime());
            medicalRecord.setMeasurementType(PCLinkLibraryEnum.MeasurementType.BG.getValue());
            medicalRecord.setValue1(((BloodGlucoseRecord) _record).getGlucoseValue());
            medicalRecord.setValue2(0);
            medicalRecord.setValue3(0);
            medicalRecord.setValue4(((BloodGlucoseRecord) _record).getType().getValue());

            // The stored EAT_TIME preference is cast to Float, so it must have been saved as a
            // float.
            TDLinkEnum.EatTime eatTime = MedicalRecordUtils.getEatTime((Float) SharePreferencesUtils.getValueFromSharedPreferences(context
                    , "EAT_TIME", PreferenceDefaultValue.EAT_TIME));
            // res[0] becomes value5 and res[1] the measure slot; the switch below may overwrite
            // value5.
            int[] res = MedicalRecordUtils.calGlucoseTimeRange(((BloodGlucoseRecord) _record).getType()
                    , medicalRecord.getMeasureDateTime(), biorhythmsTimeMap, eatTime);
            medicalRecord.setValue5(res[0]);
            //設定測量的所屬時段
            medicalRecord.setMeasureSlot(res[1]);

            //set time slot
            switch (res[1] - TDLinkEnum.MeasureSlot.BeforeBreakfast.getValue()) {
                case 0:
                case 2:
                case 4:
                    medicalRecord.setValue5(TDLinkEnum.GlucoseTimeSlot.AC.getValue());
                    break;
                case 1:
                case 3:
                case 5:
                    medicalRecord.setValue5(TDLinkEnum.GlucoseTimeSlot.PC.getValue());
                    break;
                case 6:
                    medicalRecord.setValue5(TDLinkEnum.GlucoseTimeSlot.AM.getValue());
                    break;
                case 7:
                    medicalRecord.setValue5(TDLinkEnum.GlucoseTimeSlot.PM.getValue());
                    break;
            }

        } else if (_record instanceof BloodPressureRecord) {
            medicalRecord.setMeasureDateTime(((BloodPressureRecord) _record).getMeasureTime().getTime());
            medicalRecord.setMeasurementType(PCLinkLibraryEnum.MeasurementType.BP.getValue());
            medicalRecord.setValue1(((BloodPressureRecord) _record).getSystolicValue());
            medicalRecord.setValue2(((BloodPressureRecord) _record).getDiastolicValue());
            medicalRecord.setValue3(((BloodPressureRecord) _record).getPulseValue());
            // value4 is 0 when the irregular-heartbeat result is Normal and 1 for any other value;
            // value5 is 1 for an averaged reading.
            medicalRecord.setValue4(((BloodPressureRecord) _record).getIHB() == PCLinkLibraryEnum.IHB.Normal ? 0 : 1);
            medicalRecord.setValue5(((BloodPressureRecord) _record).isAvg() ? 1 : 0);
        }

        return medicalRecord;
    }

    /**
     * 新增 Meter Profile
     */
    public void insertMeterProfile(String macAddress, String deviceType, String deviceId) {
        // The insert happens only when no profile has this MAC, so repeated calls for one device
        // add no duplicate and return silently.
        int meterProfileCount = mMeterProfileDao.findMeterProfileCountByDeviceMac(macAddress);

        if (meterProfileCount == 0) {
            final MeterProfile profile = new MeterProfile();
            profile.setDeviceType(deviceType);
            profile.setDeviceId(deviceId);
            profile.setDeviceMac(macAddress);

            mMeterProfileDao.insertMeterProfile(profile);
        }
    }

    /**
     * 更新 Meter Profile
     */
    public void updateMeterProfile(MeterProfile meterProfile) {
        // A null profile, or one with no last-import value, is ignored without writing.
        if (null != meterProfile && null != meterProfile.getLastImport()) {
            mMeterProfileDao.updateMeterProfile(meterProfile);
        }
    }

    private MedicalRecord convertToMedicalRecord(MeterProfile meterProfile, AbstractRecord _record) {
        final MedicalRecord medicalRecord = new MedicalRecord();
        medicalRecord.setMeterProfileId(meterProfile.getId());
        // Without a try block here, a StringIndexOutOfBoundsException from trimming propagates out
        // of importMedicalRecords, so later list entries are not inserted.
        medicalRecord.setRawData(_record.trimVelveriaBusHeaderAndTailFromrawRxCmdListAndConvertToString());
        medicalRecord.setRecStatus(0);

        // Only SpO2 records get a measure time, type and values here; value1 is the saturation and
        // value2 the pulse.
        if (_record instanceof SpO2Record) {
            medicalRecord.setMeasureDateTime(((SpO2Record) _record).getMeasureTime().getTime());
            medicalRecord.setMeasurementType(PCLinkLibraryEnum.MeasurementType.SpO2.getValue());
            medicalRecord.setValue1(((SpO2Record) _record).getSpO2());
            medicalRecord.setValue2(((SpO2Record) _record).getPulse());
        }

        return medicalRecord;
    }
}
