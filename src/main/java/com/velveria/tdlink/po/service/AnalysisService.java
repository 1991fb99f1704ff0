/*
 * Turns stored measurement rows from MedicalRecordDao into typed view objects and derives chart
 * statistics from them. Each date-range finder turns its optional start and end dates into strings
 * with DateUtils. It then queries the DAO by measurement type code and copies the generic value1
 * to value4 columns into the fields of a BG, BP, temperature, SpO2 or weight record object. The
 * two statistics methods reuse the BG and BP finders, read target limits from shared preferences,
 * tally low, normal and high counts through the defineTargetRange overloads, and round averages
 * with calAvg. One instance is shared through newInstance, and every DAO call passes the caller's
 * own isDemo flag.
 */
package com.velveria.tdlink.po.service;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.velveria.pclinklibrary.constant.PCLinkLibraryEnum.BloodGlucoseType;
import com.velveria.pclinklibrary.constant.PCLinkLibraryEnum.MeasurementType;
import com.velveria.tdlink.po.constant.PreferenceDefaultValue;
import com.velveria.tdlink.po.constant.TDLinkEnum;
import com.velveria.tdlink.po.constant.TDLinkEnum.SlotType;
import com.velveria.tdlink.po.dao.MedicalRecordDao;
import com.velveria.tdlink.po.model.MedicalRecord;
import com.velveria.tdlink.po.util.DateUtils;
import com.velveria.tdlink.po.util.MedicalRecordUtils;
import com.velveria.tdlink.po.util.SharePreferencesUtils;
import com.velveria.tdlink.po.vo.BGRecordVO;
import com.velveria.tdlink.po.vo.BGStatisticsChartVO;
import com.velveria.tdlink.po.vo.BPRecordVO;
import com.velveria.tdlink.po.vo.BPStatisticsChartVO;
import com.velveria.tdlink.po.vo.MedicalRecordVO;
import com.velveria.tdlink.po.vo.SPO2RecordVO;
import com.velveria.tdlink.po.vo.TMRecordVO;
import com.velveria.tdlink.po.vo.WeightRecordVO;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

/**
 * Holds no state beyond the DAO, so one instance serves every measurement type and both demo and
 * non-demo queries.
 */
public class AnalysisService {
    /**
     * Created once in the constructor; every public method reads through it and none replaces it.
     */
    private MedicalRecordDao mMedicalRecordDao;

    /**
     * Set by the first newInstance call and never cleared in this class, so the database given to
     * that call is the one the shared instance keeps using.
     */
    private static AnalysisService sAnalysisService;

    /**
     * Synchronized so two threads racing on the first call cannot build two instances; arguments
     * on later calls are ignored once the instance exists. The constructor is also public, so code
     * that calls it directly gets a separate instance with its own DAO.
     */
    public static synchronized AnalysisService newInstance(SQLiteDatabase sqLiteDatabase, boolean isDemo) {
        if (sAnalysisService == null) {
            sAnalysisService= new AnalysisService(sqLiteDatabase, isDemo);
        }
        return sAnalysisService;
    }

    /**
     * Constructor.
     *
     * @param sqLiteDatabase
     * @param isDemo
     */
    public AnalysisService(SQLiteDatabase sqLiteDatabase, boolean isDemo) {
        // isDemo is not kept here; demo selection happens per query, since each find method
        // forwards its own isDemo to the DAO.
        mMedicalRecordDao = new MedicalRecordDao(sqLiteDatabase);
    }

    /**
     * Finds blood glucose record from medical record by measureStartDate and measureEndDate
     *
     * @param measureStartDate
     *            measure start date, null for no lower bound
     * @param measureEndDate
     *            measure end date, null for no upper bound
     * @return
     */
    public List<BGRecordVO> findGlucoseMedicalRecords(Date measureStartDate, Date measureEndDate, boolean isDemo) {
        // A missing bound becomes an empty string rather than null before reaching the DAO. A
        // given start date goes through getDayBeginToStringObj and an end date through
        // getDayEndToStringObj, so the DAO only ever receives strings.
        String startDate = null;
        String endDate = null;
        if(measureStartDate == null){
            startDate = "";
        } else {
            startDate = DateUtils.getDayBeginToStringObj(measureStartDate);
        }
        if(measureEndDate == null){
            endDate = "";
        } else {
            endDate = DateUtils.getDayEndToStringObj(measureEndDate);
        }
        // The DAO filters on the measurement type as text, so the enum's numeric value is turned
        // into its decimal string.
        String mType = String.valueOf(MeasurementType.BG.getValue());

        List<MedicalRecord> medicalRecords = mMedicalRecordDao.findMedicalRecordByMTypeAndStartDateAndEndDate(mType, startDate, endDate, isDemo);

        List<BGRecordVO> bgRecordVOs = new ArrayList<BGRecordVO>();
        for(MedicalRecord medicalRecord : medicalRecords){
            BGRecordVO bgRecordVO = new BGRecordVO();
            bgRecordVO.setMedicalRecordId(medicalRecord.getId());
            // The stored measure time is treated as milliseconds since the epoch, which is what
            // Date(long) expects.
            bgRecordVO.setMeasureDate(new Date(medicalRecord.getMeasureDateTime()));
            bgRecordVO.setGlucose(medicalRecord.getValue1());
            // Glucose rows keep the meal slot in value4 as a number. Here it is truncated to int
            // and mapped through MedicalRecordUtils, while convertToMedicalRecordVO maps the same
            // column through convertBGSlot.
            bgRecordVO.setSlot(MedicalRecordUtils.getBloodGlucoseType((int)medicalRecord.getValue4()));
            bgRecordVOs.add(bgRecordVO);
        }

        return bgRecordVOs;
    }

    /**
     * Finds pressure record from medical record by measureStartDate and measureEndDate
     *
     * @param measureStartDate
     *            measure start date, null for no lower bound
     * @param measureEndDate
     *            measure end date, null for no upper bound
     * @return
     */
    public List<BPRecordVO> findPressureRecords(Date measureStartDate, Date measureEndDate, boolean isDemo){
        String startDate = null;
        String endDate = null;
        if(measureStartDate == null){
            startDate = "";
        } else {
            startDate = DateUtils.getDayBeginToStringObj(measureStartDate);
        }
        if(measureEndDate == null){
            endDate = "";
        } else {
            endDate = DateUtils.getDayEndToStringObj(measureEndDate);
        }
        String mType = String.valueOf(MeasurementType.BP.getValue());

        List<MedicalRecord> medicalRecords = mMedicalRecordDao.findMedicalRecordByMTypeAndStartDateAndEndDate(mType, startDate, endDate, isDemo);

        List<BPRecordVO> bpRecordVOs = new ArrayList<BPRecordVO>();
        for(MedicalRecord medicalRecord : medicalRecords){
            BPRecordVO bpRecordVO = new BPRecordVO();
            bpRecordVO.setMedicalRecordId(medicalRecord.getId());
            bpRecordVO.setMeasureDate(new Date(medicalRecord.getMeasureDateTime()));
            // Blood pressure rows use value1 for systolic, value2 for diastolic and value3 for
            // pulse; the BP statistics method sums these same three fields.
            bpRecordVO.setSystolic(medicalRecord.getValue1());
            bpRecordVO.setDiastolic(medicalRecord.getValue2());
            bpRecordVO.setPulse(medicalRecord.getValue3());
            bpRecordVOs.add(bpRecordVO);
        }

        return bpRecordVOs;
    }

    /**
     * Finds temperature record from medical record by measureStartDate and measureEndDate.
     *
     * @param measureStartDate
     *            measure start date, null for no lower bound
     * @param measureEndDate
     *            measure end date, null for no upper bound
     * @return List<TMRecordVO>
     */
    public List<TMRecordVO> findTemperatureRecords(Date measureStartDate, Date measureEndDate, boolean isDemo) {
        String startDate = null;
        String endDate = null;
        if(measureStartDate == null){
            startDate = "";
        } else {
            startDate = DateUtils.getDayBeginToStringObj(measureStartDate);
        }
        if(measureEndDate == null){
            endDate = "";
        } else {
            endDate = DateUtils.getDayEndToStringObj(measureEndDate);
        }
        // Temperature rows are selected by the Ear measurement type, so readings stored under any
        // other type code do not appear in this list.
        String mType = String.valueOf(MeasurementType.Ear.getValue());

        List<MedicalRecord> medicalRecords = mMedicalRecordDao.findMedicalRecordByMTypeAndStartDateAndEndDate(mType, startDate, endDate, isDemo);

        List<TMRecordVO> tmRecordVOs = new ArrayList<TMRecordVO>();
        for(MedicalRecord medicalRecord : medicalRecords){
            TMRecordVO tmRecordVO = new TMRecordVO();
            tmRecordVO.setMedicalRecordId(medicalRecord.getId());
            tmRecordVO.setMeasureDate(new Date(medicalRecord.getMeasureDateTime()));
            tmRecordVO.setTemperature(medicalRecord.getValue1());
            tmRecordVOs.add(tmRecordVO);
        }

        return tmRecordVOs;
    }

    /**
     * Finds SPO2 record from medical record by measureStartDate and measureEndDate
     *
     * @param measureStartDate
     *            measure start date, null for no lower bound
     * @param measureEndDate
     *            measure end date, null for no upper bound
     * @return
     */
    public List<SPO2RecordVO> findSPO2Records(Date measureStartDate, Date measureEndDate, boolean isDemo) {
        String startDate = null;
        String endDate = null;
        if(measureStartDate == null){
            startDate = "";
        } else {
            startDate = DateUtils.getDayBeginToStringObj(measureStartDate);
        }
        if(measureEndDate == null){
            endDate = "";
        } else {
            endDate = DateUtils.getDayEndToStringObj(measureEndDate);
        }
        String mType = String.valueOf(MeasurementType.SpO2.getValue());

        List<MedicalRecord> medicalRecords = mMedicalRecordDao.findMedicalRecordByMTypeAndStartDateAndEndDate(mType, startDate, endDate, isDemo);

        List<SPO2RecordVO> spo2RecordVOs = new ArrayList<SPO2RecordVO>();
        for(MedicalRecord medicalRecord : medicalRecords){
            SPO2RecordVO spo2RecordVO = new SPO2RecordVO();
            spo2RecordVO.setMedicalRecordId(medicalRecord.getId());
            spo2RecordVO.setMeasureDate(new Date(medicalRecord.getMeasureDateTime()));
            // Both stored values are cast to int, so any fractional part is dropped, e.g. 97.6
            // becomes 97.
            spo2RecordVO.setSpO2((int)medicalRecord.getValue1());
            spo2RecordVO.setPulse((int)medicalRecord.getValue2());
            spo2RecordVOs.add(spo2RecordVO);
        }

        return spo2RecordVOs;
    }

    /**
     * Finds weight record from medical record by measureStartDate and measureEndDate.
     *
     * @param measureStartDate
     *            measure start date, null for no lower bound
     * @param measureEndDate
     *            measure end date, null for no upper bound
     * @return List<WeightRecordVO>
     */
    public List<WeightRecordVO> findWeightRecords(Date measureStartDate, Date measureEndDate, boolean isDemo) {
        String startDate = null;
        String endDate = null;
        if(measureStartDate == null){
            startDate = "";
        } else {
            startDate = DateUtils.getDayBeginToStringObj(measureStartDate);
        }
        if(measureEndDate == null){
            endDate = "";
        } else {
            endDate = DateUtils.getDayEndToStringObj(measureEndDate);
        }
        String mType  = String.valueOf(MeasurementType.BodyWeight.getValue());


        List<MedicalRecord> medicalRecords = mMedicalRecordDao.findMedicalRecordByMTypeAndStartDateAndEndDate(mType, startDate, endDate, isDemo);

        List<WeightRecordVO> weightRecordVOs = new ArrayList<WeightRecordVO>();
        for(MedicalRecord medicalRecord : medicalRecords){
            WeightRecordVO weightRecordVO = new WeightRecordVO();
            weightRecordVO.setMedicalRecordId(medicalRecord.getId());
            weightRecordVO.setMeasureDate(new Date(medicalRecord.getMeasureDateTime()));
            // Weight comes from value1 and BMI from value3; value2 is not read for weight rows,
            // matching the weight case of convertToMedicalRecordVO.
            weightRecordVO.setWeight(medicalRecord.getValue1());
            weightRecordVO.setBMI(medicalRecord.getValue3());
            weightRecordVOs.add(weightRecordVO);
        }

        return weightRecordVOs;
    }

    /**
     * Gets statistics chart information
     *
     * @param measureStartDate
     * @param measureEndDate
     * @return HashMap<TDLinkEnum.SlotType, BGStatisticsChartVO>
     */
    public HashMap<TDLinkEnum.SlotType, BGStatisticsChartVO> findBGStatisticsChartInformation(Date measureStartDate,
                                                                                              Date measureEndDate, Context context, boolean isDemo){
        // The statistics come from the same list the glucose finder returns, so the date bounds
        // behave exactly as in findGlucoseMedicalRecords.
        List<BGRecordVO> bgRecordVOs = findGlucoseMedicalRecords(measureStartDate, measureEndDate, isDemo);
        // Limits are only read and the map only built when at least one record exists; otherwise
        // the method returns null, not an empty map.
        if(bgRecordVOs.size() != 0) {
            // Each limit is cast to int before widening to double, so the limits are whole
            // numbers; the third argument is the PreferenceDefaultValue constant for the same key.
            double acTargetLow = (int)SharePreferencesUtils.getValueFromSharedPreferences(context,
                    "AC_TARGET_LOW", PreferenceDefaultValue.AC_TARGET_LOW);
            double acTargetHigh = (int)SharePreferencesUtils.getValueFromSharedPreferences(context,
                    "AC_TARGET_HIGH", PreferenceDefaultValue.AC_TARGET_HIGH);
            double pcTargetLow = (int)SharePreferencesUtils.getValueFromSharedPreferences(context,
                    "PC_TARGET_LOW", PreferenceDefaultValue.PC_TARGET_LOW);
            double pcTargetHigh = (int)SharePreferencesUtils.getValueFromSharedPreferences(context,
                    "PC_TARGET_HIGH", PreferenceDefaultValue.PC_TARGET_HIGH);
            double genTargetLow = (int)SharePreferencesUtils.getValueFromSharedPreferences(context,
                    "GEN_TARGET_LOW", PreferenceDefaultValue.GEN_TARGET_LOW);
            double genTargetHigh = (int)SharePreferencesUtils.getValueFromSharedPreferences(context,
                    "GEN_TARGET_HIGH", PreferenceDefaultValue.GEN_TARGET_HIGH);

            // total data
            BGStatisticsChartVO all_BGBgStatisticsChartVO = new BGStatisticsChartVO();
            // One result object per slot plus one for the combined view. The per-slot counts are
            // filled by defineTargetRange, and the combined counts are only summed from them after
            // the loop.
            BGStatisticsChartVO gen_BGBgStatisticsChartVO = new BGStatisticsChartVO();
            BGStatisticsChartVO ac_BGBgStatisticsChartVO = new BGStatisticsChartVO();
            BGStatisticsChartVO pc_BGBgStatisticsChartVO = new BGStatisticsChartVO();

            // Sum up in-range glucose values per slot
            double acTotalValue = 0;
            // Running glucose sums per slot and for all slots together, divided later by the
            // matching counts to give averages.
            double pcTotalValue = 0;
            double genTotalValue = 0;
            double allTotalValue = 0;
            for(BGRecordVO bgRecordVO : bgRecordVOs){
                // Readings below 20.0 or above 600.0 are skipped before any sum or count, so a
                // value of 15 affects neither the averages nor the low count; 20.0 and 600.0
                // themselves are kept.
                if(bgRecordVO.getGlucose() < 20.0 || bgRecordVO.getGlucose() > 600.0) {
                    continue;
                } else {
                    allTotalValue += bgRecordVO.getGlucose();
                }
                // Each kept reading adds to its slot's sum and is classed against that slot's own
                // limits. For example, with AC limits 70 and 130, a reading of 140 counts as high
                // for AC even if it would be normal under the general limits.
                switch (bgRecordVO.getSlot()) {

                    case General:
                        genTotalValue += bgRecordVO.getGlucose();
                        defineTargetRange(genTargetLow, genTargetHigh, bgRecordVO.getGlucose(), gen_BGBgStatisticsChartVO);
                        break;

                    case AC:
                        acTotalValue += bgRecordVO.getGlucose();
                        defineTargetRange(acTargetLow, acTargetHigh, bgRecordVO.getGlucose(), ac_BGBgStatisticsChartVO);
                        break;

                    case PC:
                        pcTotalValue += bgRecordVO.getGlucose();
                        defineTargetRange(pcTargetLow, pcTargetHigh, bgRecordVO.getGlucose(), pc_BGBgStatisticsChartVO);
                        break;
                }
            }

            // Packet AC, PC, General to all statistic chart VO
            int allTotal = ac_BGBgStatisticsChartVO.getTotalCount() +
                    pc_BGBgStatisticsChartVO.getTotalCount() +
                    gen_BGBgStatisticsChartVO.getTotalCount();
            int allLow = ac_BGBgStatisticsChartVO.getLowCount() +
                    pc_BGBgStatisticsChartVO.getLowCount() +
                    gen_BGBgStatisticsChartVO.getLowCount();
            int allNormal = ac_BGBgStatisticsChartVO.getNormalCount() +
                    pc_BGBgStatisticsChartVO.getNormalCount() +
                    gen_BGBgStatisticsChartVO.getNormalCount();
            int allHight = ac_BGBgStatisticsChartVO.getHighCount() +
                    pc_BGBgStatisticsChartVO.getHighCount() +
                    gen_BGBgStatisticsChartVO.getHighCount();
            // The combined counts are the sums of the three slot counts rather than a separate
            // tally, e.g. AC 3, PC 2 and General 1 give a total of 6.
            all_BGBgStatisticsChartVO.setTotalCount(allTotal);
            all_BGBgStatisticsChartVO.setLowCount(allLow);
            all_BGBgStatisticsChartVO.setNormalCount(allNormal);
            all_BGBgStatisticsChartVO.setHighCount(allHight);

            // Calculate every avg values
            ac_BGBgStatisticsChartVO.setAvg(ac_BGBgStatisticsChartVO.getTotalCount() > 0 ?
                    calAvg(acTotalValue, ac_BGBgStatisticsChartVO.getTotalCount(), 1): 0.0D);
            // Each slot's average is rounded to one decimal by calAvg. It is 0.0 when that slot
            // has no readings, which also keeps calAvg from dividing by zero.
            pc_BGBgStatisticsChartVO.setAvg(pc_BGBgStatisticsChartVO.getTotalCount() > 0 ?
                    calAvg(pcTotalValue, pc_BGBgStatisticsChartVO.getTotalCount(), 1): 0.0D);
            gen_BGBgStatisticsChartVO.setAvg(gen_BGBgStatisticsChartVO.getTotalCount() > 0 ?
                    calAvg(genTotalValue, gen_BGBgStatisticsChartVO.getTotalCount(), 1): 0.0D);
            // The combined average divides the sum of all kept readings by allTotal, e.g. a sum of
            // 300 over 3 readings gives 100.0.
            all_BGBgStatisticsChartVO.setAvg(allTotal > 0 ?
                    calAvg(allTotalValue, allTotal, 1): 0.0D);

            // Callers look up results by SlotType; the returned map holds exactly the four keys
            // AC, PC, Gen and All.
            HashMap<TDLinkEnum.SlotType, BGStatisticsChartVO> statisticsMap = new HashMap<TDLinkEnum.SlotType, BGStatisticsChartVO>();
            statisticsMap.put(SlotType.AC, ac_BGBgStatisticsChartVO);
            statisticsMap.put(SlotType.PC, pc_BGBgStatisticsChartVO);
            statisticsMap.put(SlotType.Gen, gen_BGBgStatisticsChartVO);
            statisticsMap.put(SlotType.All, all_BGBgStatisticsChartVO);

            return statisticsMap;
        } else {
            return null;
        }
    }

    /**
     * Gets bp statistics chart information
     *
     * @param measureStartDate
     * @param measureEndDate
     * @param context
     * @return BPStatisticsChartVO
     */
    public BPStatisticsChartVO findBPStatisticsChartInformation(Date measureStartDate, Date measureEndDate,
                                                                Context context, boolean isDemo){
        // Date handling is the same as in findPressureRecords, since that method is called
        // directly.
        List<BPRecordVO> bpRecordVOs = findPressureRecords(measureStartDate, measureEndDate, isDemo);
        if(bpRecordVOs.size() != 0) {
            // Systolic and diastolic limits are read separately and, as with glucose, cast to int
            // so they are whole numbers.
            double sysTargetLow = (int)SharePreferencesUtils.getValueFromSharedPreferences(context,
                    "SYS_TARGET_LOW", PreferenceDefaultValue.SYS_TARGET_LOW);
            double sysTargetHigh = (int)SharePreferencesUtils.getValueFromSharedPreferences(context,
                    "SYS_TARGET_HIGH", PreferenceDefaultValue.SYS_TARGET_HIGH);
            double diaTargetLow = (int)SharePreferencesUtils.getValueFromSharedPreferences(context,
                    "DIA_TARGET_LOW", PreferenceDefaultValue.DIA_TARGET_LOW);
            double diaTargetHigh = (int)SharePreferencesUtils.getValueFromSharedPreferences(context,
                    "DIA_TARGET_HIGH", PreferenceDefaultValue.DIA_TARGET_HIGH);

            BPStatisticsChartVO bpStatisticsChartVO = new BPStatisticsChartVO();

            // Unlike the glucose statistics, no reading is filtered out: every record adds to all
            // three sums and to exactly one of the low, normal or high counts.
            double allSysTotalValue = 0;
            double allDiaTotalValue = 0;
            double allPulseTotalValue = 0;
            for(BPRecordVO bpRecordVO : bpRecordVOs) {
                defineTargetRange(sysTargetLow, sysTargetHigh, bpRecordVO.getSystolic(),
                        diaTargetLow, diaTargetHigh, bpRecordVO.getDiastolic(), bpStatisticsChartVO);
                allSysTotalValue += bpRecordVO.getSystolic();
                allDiaTotalValue += bpRecordVO.getDiastolic();
                allPulseTotalValue += bpRecordVO.getPulse();
            }

            // BP averages use digit 0, so calAvg rounds them to whole numbers, e.g. a systolic sum
            // of 245 over 2 readings gives 122.5, rounded to 123.0.
            bpStatisticsChartVO.setAvgSystolic(bpStatisticsChartVO.getTotalCount() > 0 ?
                    calAvg(allSysTotalValue, bpStatisticsChartVO.getTotalCount(), 0) : 0.0D);
            bpStatisticsChartVO.setAvgDiastolic(bpStatisticsChartVO.getTotalCount() > 0 ?
                    calAvg(allDiaTotalValue, bpStatisticsChartVO.getTotalCount(),0) : 0.0D);
            bpStatisticsChartVO.setAvgPulse(bpStatisticsChartVO.getTotalCount() > 0 ?
                    calAvg(allPulseTotalValue, bpStatisticsChartVO.getTotalCount(), 0) : 0.0D);

            return bpStatisticsChartVO;
        } else {
            return null;
        }
    }

    /**
     * Calculate avg
     * @param num1
     * @param num2
     * @param digit
     * @return
     */
    private double calAvg(double num1, double num2, int digit){
        // num2 is a count here, and both callers check that it is above zero first, so the
        // division never sees zero from this file.
        double rtnValue = num1 / num2;

        // With digit 1 the quotient is scaled by 10, rounded and scaled back, e.g. 367 / 3 =
        // 122.333, times 10 is 1223.33, rounded to 1223, divided by 10 gives 122.3. Only digit
        // values 0 and 1 are passed in this file.
        if (digit > 0) {
            rtnValue = Math.round(rtnValue * (10 * digit));
            rtnValue /= 10 * digit;
        } else {
            // Math.round rounds halves upward, so 122.5 gives 123; the long result widens back to
            // double.
            rtnValue = Math.round(rtnValue);
        }

        return rtnValue;
    }

    /**
     * Defines Target Range.
     *
     * @param lowValue Target Low.
     * @param highValue   Target High.
     * @param value   the value.
     * @param bgStatisticsChartVO  BGStatisticsChartVO
     */
    private void defineTargetRange(double lowValue, double highValue, double value,
                                   BGStatisticsChartVO bgStatisticsChartVO) {

        // Both limits count as normal: with limits 70 and 130, 69.9 is low, 70 and 130 are normal,
        // and 130.1 is high.
        if (value < lowValue) {
            bgStatisticsChartVO.setLowCount(bgStatisticsChartVO.getLowCount() + 1);
        } else if (value > highValue) {
            bgStatisticsChartVO.setHighCount(bgStatisticsChartVO.getHighCount() + 1);
        } else {
            bgStatisticsChartVO.setNormalCount(bgStatisticsChartVO.getNormalCount() + 1);
        }
        // Every call raises the total once, so after the loop a slot's total equals its low,
        // normal and high counts added up.
        bgStatisticsChartVO.setTotalCount(bgStatisticsChartVO.getTotalCount() + 1);
    }

    /**
     * Defines Target Range (BP).
     *
     * @param lowSystolic  SYS Low.
     * @param highSystolic SYS High.
     * @param systolic     the value.
     * @param lowDiastolic DIA Low.
     * @param highDiastolic  DIA High.
     * @param diastolic        the value.
     * @param bpStatisticsChartVO  bpStatisticsChartVO
     */
    private void defineTargetRange(double lowSystolic, double highSystolic, double systolic, double lowDiastolic,
                                   double highDiastolic, double diastolic, BPStatisticsChartVO bpStatisticsChartVO) {

        // A reading is low only when both values are below their low limits, but high when either
        // one reaches its high limit; unlike the glucose check, hitting a high limit exactly
        // counts as high. With systolic limits 90 and 140 and diastolic limits 60 and 90, 85/65 is
        // normal, 85/55 is low and 140/80 is high.
        if (systolic < lowSystolic && diastolic < lowDiastolic) {
            bpStatisticsChartVO.setLowCount(bpStatisticsChartVO.getLowCount() + 1);
        } else if (systolic >= highSystolic || diastolic >= highDiastolic) {
            bpStatisticsChartVO.setHighCount(bpStatisticsChartVO.getHighCount() + 1);
        } else {
            bpStatisticsChartVO.setNormalCount(bpStatisticsChartVO.getNormalCount() + 1);
        }
        // The total rises on every call, so it equals the number of records passed in by
        // findBPStatisticsChartInformation.
        bpStatisticsChartVO.setTotalCount(bpStatisticsChartVO.getTotalCount() + 1);
    }

    /**
     * Finds the last lastest medical record by measureType.
     *
     * @param measureType
     * @return
     */
    public List<MedicalRecordVO> findLastestMedicalRecordByMeasureType(MeasurementType measureType, boolean isDemo){
        // A null measureType is forwarded to the DAO as null instead of being turned into a
        // string.
        String mType = measureType == null ? null : String.valueOf(measureType.getValue());
        // Rows are converted with convertToVO, so each element is a BG, BP or weight object chosen
        // by the row's own type code, or null for any other code.
        List<MedicalRecord> medicalRecords = mMedicalRecordDao.findLastestMedicalRecordByMeasureType(mType, isDemo);
        List<MedicalRecordVO> medicalRecordVOs = convertToVO(medicalRecords);
        return medicalRecordVOs;
    }

    /**
     * Finds medical record by measureType.
     *
     * @param measureType
     * @return
     */
    public List<MedicalRecordVO> findMedicalRecordByMeasureType(MeasurementType measureType, boolean isDemo){
        String mType = measureType == null ? null : String.valueOf(measureType.getValue());
        List<MedicalRecord> medicalRecords = mMedicalRecordDao.findMedicalRecordByMeasureType(mType, isDemo);
        List<MedicalRecordVO> medicalRecordVOs = convertToVO(medicalRecords);
        return medicalRecordVOs;
    }

    /**
     * Finds the medical record by medical record id.
     *
     * @param medicalRecordId
     * @return
     */
    public MedicalRecordVO findMedicalRecordByMedicalRecordId(int medicalRecordId, boolean isDemo){

        // The DAO looks up the id as a string, so the int is converted first.
        MedicalRecord medicalRecord = mMedicalRecordDao.findMedicalRecordByMedicalRecordId(String.valueOf(medicalRecordId), isDemo);
        // A missing row gives null here; a row whose type code is not 1, 2 or 8 also yields null
        // from convertToMedicalRecordVO.
        return medicalRecord == null ? null : convertToMedicalRecordVO(medicalRecord);
    }

    /**
     * Finds medical record count by all measureType.
     *
     * @param isDemo
     *            is demo mode
     * @return the medical record count
     */
    public int findMedicalRecordCount(boolean isDemo) {

        // measureType is null
        int medicalRecordCount = mMedicalRecordDao.findMedicalRecordCountByMTypeAndStartDateAndEndDate(null, null, null, isDemo);
        // The count above passes null for the type and both dates, whereas the date-range finders
        // pass empty strings for open bounds; the DAO receives both forms.
        return medicalRecordCount;
    }

    /**
     * Finds medical record count by measureType.
     *
     * @param measureType
     * @return
     */
    public int findMedicalRecordCountByMeasureType(MeasurementType measureType, boolean isDemo) {

        String mType = measureType == null ? null : String.valueOf(measureType.getValue());

        // Both dates are passed as null, the same form findMedicalRecordCount uses, so only the
        // type narrows this count.
        int medicalRecordCount = mMedicalRecordDao.findMedicalRecordCountByMTypeAndStartDateAndEndDate(mType, null, null, isDemo);
        return medicalRecordCount;
    }

    /**
     * Maps the stored slot number to a BloodGlucoseType: 0 General, 1 AC, 2 PC, 3 QC. Any other
     * number, such as 7 or -1, keeps the General default.
     */
    private BloodGlucoseType convertBGSlot(int slot){
        BloodGlucoseType slotType = BloodGlucoseType.General;

        switch (slot) {
            case 0:
                slotType = BloodGlucoseType.General;
                break;
            case 1:
                slotType = BloodGlucoseType.AC;
                break;
            case 2:
                slotType = BloodGlucoseType.PC;
                break;
            case 3:
                slotType = BloodGlucoseType.QC;
                break;
        }

        return slotType;
    }

    // Converts to Medical Record VO
    private MedicalRecordVO convertToMedicalRecordVO(MedicalRecord medicalRecord){
        MedicalRecordVO medicalRecordVO = null;
        // Chooses the view class by the row's numeric type code: 1 builds a BGRecordVO, 2 a
        // BPRecordVO and 8 a WeightRecordVO. These three cases also copy recStatus and dataSysId,
        // which the date-range finders do not set.
        switch (medicalRecord.getMeasurementType()) {
            case 1:
                medicalRecordVO = new BGRecordVO();
                medicalRecordVO.setMedicalRecordId(medicalRecord.getId());
                medicalRecordVO.setMeasureDate(new Date(medicalRecord.getMeasureDateTime()));
                medicalRecordVO.setRecStatus(medicalRecord.getRecStatus());
                medicalRecordVO.setDataSysId(medicalRecord.getDataSysId());
                ((BGRecordVO)medicalRecordVO).setGlucose(medicalRecord.getValue1());
                ((BGRecordVO)medicalRecordVO).setSlot(convertBGSlot((int)medicalRecord.getValue4()));
                break;
            case 2:
                medicalRecordVO = new BPRecordVO();
                medicalRecordVO.setMedicalRecordId(medicalRecord.getId());
                medicalRecordVO.setMeasureDate(new Date(medicalRecord.getMeasureDateTime()));
                medicalRecordVO.setRecStatus(medicalRecord.getRecStatus());
                medicalRecordVO.setDataSysId(medicalRecord.getDataSysId());
                ((BPRecordVO)medicalRecordVO).setSystolic(medicalRecord.getValue1());
                ((BPRecordVO)medicalRecordVO).setDiastolic(medicalRecord.getValue2());
                ((BPRecordVO)medicalRecordVO).setPulse(medicalRecord.getValue3());
                break;
            case 8:
                medicalRecordVO = new WeightRecordVO();
                medicalRecordVO.setMedicalRecordId(medicalRecord.getId());
                medicalRecordVO.setMeasureDate(new Date(medicalRecord.getMeasureDateTime()));
                medicalRecordVO.setRecStatus(medicalRecord.getRecStatus());
                medicalRecordVO.setDataSysId(medicalRecord.getDataSysId());
                ((WeightRecordVO)medicalRecordVO).setWeight(medicalRecord.getValue1());
                ((WeightRecordVO)medicalRecordVO).setBMI(medicalRecord.getValue3());
                break;
        }

        // For any other type code no case matches, so null is returned.
        return medicalRecordVO;
    }

    // Converts to MedicalRecordVO
    private List<MedicalRecordVO> convertToVO(List<MedicalRecord> medicalRecords){

        // Keeps the DAO's order and size one to one, including null entries for unhandled type
        // codes.
        List<MedicalRecordVO> medicalRecordVOs = new ArrayList<MedicalRecordVO>();
        for(MedicalRecord medicalRecord : medicalRecords){
            medicalRecordVOs.add(convertToMedicalRecordVO(medicalRecord));
        }

        return medicalRecordVOs;
    }
}
