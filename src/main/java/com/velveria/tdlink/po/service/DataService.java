/*
 * Read-only query facade over MedicalRecordDao. Each public method turns its arguments into the
 * string form the DAO expects and runs the query. List and single-record lookups then map raw
 * MedicalRecord rows into typed value objects, while counts come straight from the DAO. A
 * measurement type becomes its numeric value as a string, or null for all types. Dates become
 * day-begin or day-end strings. Conversion dispatches on the stored type code to build a glucose,
 * blood pressure or weight VO, copying the shared fields and then the type-specific values.
 */
package com.velveria.tdlink.po.service;

import android.database.sqlite.SQLiteDatabase;

import com.velveria.pclinklibrary.constant.PCLinkLibraryEnum.BloodGlucoseType;
import com.velveria.pclinklibrary.constant.PCLinkLibraryEnum.MeasurementType;
import com.velveria.tdlink.po.dao.MedicalRecordDao;
import com.velveria.tdlink.po.model.MedicalRecord;
import com.velveria.tdlink.po.util.DateUtils;
import com.velveria.tdlink.po.vo.BGRecordVO;
import com.velveria.tdlink.po.vo.BPRecordVO;
import com.velveria.tdlink.po.vo.MedicalRecordVO;
import com.velveria.tdlink.po.vo.WeightRecordVO;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class DataService {

    /**
     * Shared instance created on the first newInstance call.
     */
    private static DataService sDataService;

    /**
     * Synchronized so two threads cannot both see null and build separate services; after the
     * first call the db and isDemo arguments are ignored and the existing instance is returned.
     */
    public static synchronized DataService newInstance(SQLiteDatabase db, boolean isDemo) {
        if (sDataService == null) {
            sDataService = new DataService(db, isDemo);
        }
        return sDataService;
    }

    private MedicalRecordDao mMedicalRecordDao;

    /**
     * Public, so callers can also build separate instances, each with its own DAO over the given
     * database.
     */
    public DataService(SQLiteDatabase db, boolean isDemo) {
    	mMedicalRecordDao = new MedicalRecordDao(db);
    }

    /**
     * Delegates to the DAO's latest-record query, which decides what latest means; a null type is
     * forwarded as null.
     */
    public List<MedicalRecordVO> findLastestMedicalRecordByMeasureType(MeasurementType type, boolean isDemo) {
    	String measureType = type == null?null:String.valueOf(type.getValue());
    	List<MedicalRecord> medicalRecords = mMedicalRecordDao.findLastestMedicalRecordByMeasureType(measureType, isDemo);
    	List<MedicalRecordVO> medicalRecordVOs = convertToVO(medicalRecords);
    	return medicalRecordVOs;
    }

    public List<MedicalRecordVO> findLastestMedicalRecordByMeasureType(MeasurementType type, Date startDate, Date endDate, boolean isDemo) {
    	String measureType = type == null?null:String.valueOf(type.getValue());
    	// A missing start or end date is sent as an empty string.
    	String measureStartDate = startDate == null?"":DateUtils.getDayBeginToStringObj(startDate);
    	// The end date is widened to the end of its day, so passing the same date as start and end
    	// covers that whole day.
    	String measureEndDate = endDate == null?"":DateUtils.getDayEndToStringObj(endDate);
    	List<MedicalRecord> medicalRecords = mMedicalRecordDao.findLastestMedicalRecordByMeasureType(measureType,
    			measureStartDate, measureEndDate, isDemo);
    	List<MedicalRecordVO> medicalRecordVOs = convertToVO(medicalRecords);
    	return medicalRecordVOs;
    }

    public List<MedicalRecordVO> findMedicalRecordByMeasureType(MeasurementType type, boolean isDemo) {
    	String measureType = type == null?null:String.valueOf(type.getValue());
    	List<MedicalRecord> medicalRecords = mMedicalRecordDao.findMedicalRecordByMeasureType(measureType, isDemo);
    	List<MedicalRecordVO> medicalRecordVOs = convertToVO(medicalRecords);
    	return medicalRecordVOs;
    }

    public List<MedicalRecordVO> findMedicalRecordByMeasureType(MeasurementType type, Date startDate, Date endDate, boolean isDemo) {
    	String measureType = type == null?null:String.valueOf(type.getValue());
    	String measureStartDate = startDate == null?"":DateUtils.getDayBeginToStringObj(startDate);
    	String measureEndDate = endDate == null?"":DateUtils.getDayEndToStringObj(endDate);
    	// Uses the DAO's type-and-date-range query rather than the plain type query used by the
    	// overload above.
    	List<MedicalRecord> medicalRecords = mMedicalRecordDao.findMedicalRecordByMTypeAndStartDateAndEndDate(measureType,
    			measureStartDate, measureEndDate, isDemo);
    	List<MedicalRecordVO> medicalRecordVOs = convertToVO(medicalRecords);
    	return medicalRecordVOs;
    }

    /**
     * The int id is passed to the DAO as a string; a missing row yields null instead of a VO.
     */
    public MedicalRecordVO findMedicalRecordByMedicalRecordId(int id, boolean isDemo) {
    	MedicalRecord medicalRecord = mMedicalRecordDao.findMedicalRecordByMedicalRecordId(String.valueOf(id), isDemo);
    	return medicalRecord == null?null:convertToMedicalRecordVO(medicalRecord);
    }

    public int findMedicalRecordCount(boolean isDemo) {
    	// Null type and null dates ask the DAO to count across all types and dates.
    	return mMedicalRecordDao.findMedicalRecordCountByMTypeAndStartDateAndEndDate(null, null, null, isDemo);
    }

    public int findMedicalRecordCountByMeasureType(MeasurementType type, boolean isDemo) {
    	String measureType = type == null?null:String.valueOf(type.getValue());
    	return mMedicalRecordDao.findMedicalRecordCountByMTypeAndStartDateAndEndDate(measureType, null, null, isDemo);
    }

    public int findMedicalRecordCountByMeasureType(MeasurementType type, Date startDate, Date endDate, boolean isDemo) {
    	// Absent dates become empty strings here, while the overloads above pass null, so the DAO
    	// receives two different forms of no bound.
    	String measureStartDate = startDate == null?"":DateUtils.getDayBeginToStringObj(startDate);
    	String measureEndDate = endDate == null?"":DateUtils.getDayEndToStringObj(endDate);
    	String measureType = type == null?null:String.valueOf(type.getValue());
    	return mMedicalRecordDao.findMedicalRecordCountByMTypeAndStartDateAndEndDate(measureType, measureStartDate, measureEndDate, isDemo);
    }

    /**
     * Maps the stored slot code to a glucose type: 0 General, 1 AC, 2 PC, 3 QC; any other value,
     * such as 7, keeps the initial General.
     */
    private BloodGlucoseType convertBGSlot(int slotValue) {
    	BloodGlucoseType slot = BloodGlucoseType.General;
    	switch(slotValue) {
    	case 0:slot = BloodGlucoseType.General;break;
    	case 1:slot = BloodGlucoseType.AC;break;
    	case 2:slot = BloodGlucoseType.PC;break;
    	case 3:slot = BloodGlucoseType.QC;break;
    	}
    	return slot;
    }
    
    /**
     * Only type codes 1, 2 and 8 build a VO; any other code leaves the result null.
     */
    private MedicalRecordVO convertToMedicalRecordVO(MedicalRecord medicalRecord) {
    	MedicalRecordVO medicalRecordVO = null;
    	switch(medicalRecord.getMeasurementType()) {
			case 1:
				// Glucose comes from value1 and the slot from value4, truncated to int before
				// mapping, so 2.0 becomes 2 and gives PC.
				medicalRecordVO = new BGRecordVO();
				medicalRecordVO.setMedicalRecordId(medicalRecord.getId());
				// The Date constructor treats the stored long as epoch milliseconds.
				medicalRecordVO.setMeasureDate(new Date(medicalRecord.getMeasureDateTime()));
				medicalRecordVO.setRecStatus(medicalRecord.getRecStatus());
				medicalRecordVO.setDataSysId(medicalRecord.getDataSysId());
				((BGRecordVO)medicalRecordVO).setGlucose(medicalRecord.getValue1());
				((BGRecordVO)medicalRecordVO).setSlot(convertBGSlot((int)medicalRecord.getValue4()));
				break;
			case 2:
				// Blood pressure reads systolic, diastolic and pulse from value1, value2 and
				// value3.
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
				// Weight takes value1 as weight and value3 as BMI; value2 is not read here.
				medicalRecordVO = new WeightRecordVO();
				medicalRecordVO.setMedicalRecordId(medicalRecord.getId());
				medicalRecordVO.setMeasureDate(new Date(medicalRecord.getMeasureDateTime()));
				medicalRecordVO.setRecStatus(medicalRecord.getRecStatus());
				medicalRecordVO.setDataSysId(medicalRecord.getDataSysId());
				((WeightRecordVO)medicalRecordVO).setWeight(medicalRecord.getValue1());
				((WeightRecordVO)medicalRecordVO).setBMI(medicalRecord.getValue3());
				break;
    	}
    	return medicalRecordVO;
    }
    
    /**
     * Keeps input order with one entry per record, so an unknown type code yields a null element
     * rather than being skipped; an empty input gives an empty list.
     */
    private List<MedicalRecordVO> convertToVO(List<MedicalRecord> medicalRecords) {
    	List<MedicalRecordVO> medicalRecordVOs = new ArrayList<MedicalRecordVO>();
    	for(MedicalRecord medicalRecord : medicalRecords) {
    		medicalRecordVOs.add(convertToMedicalRecordVO(medicalRecord));
    	}
    	return medicalRecordVOs;
    }
}
