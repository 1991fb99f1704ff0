/*
 * Converts medical readings between units, formats them for display, and sorts glucose readings
 * into time-of-day slots. Callers usually read a unit choice from shared preferences with a
 * get...UnitSetting method, then pass it with a raw value to the matching get...Value formatter.
 * The formatters expect values in mg/dL, mmHg, Celsius or kg, and convert only when the other unit
 * is chosen. calGlucoseTimeRange turns a reading's hour and minute and five daily clock times into
 * comparable values through DateUtils. It tests them against a fixed sequence of windows around
 * waking, meals and sleep, and the first window that matches fixes the returned slot pair.
 */
package com.velveria.tdlink.po.util;

import android.content.Context;
import android.content.res.Resources;

import com.velveria.pclinklibrary.constant.PCLinkLibraryEnum.BloodGlucoseType;
import com.velveria.tdlink.po.constant.PreferenceDefaultValue;
import com.velveria.tdlink.po.constant.TDLinkEnum.EatTime;
import com.velveria.tdlink.po.constant.TDLinkEnum.GlucoseTimeSlot;
import com.velveria.tdlink.po.constant.TDLinkEnum.GlucoseUnit;
import com.velveria.tdlink.po.constant.TDLinkEnum.MeasureSlot;
import com.velveria.tdlink.po.constant.TDLinkEnum.PressureUnit;
import com.velveria.tdlink.po.constant.TDLinkEnum.TemperatureUnit;
import com.velveria.tdlink.po.constant.TDLinkEnum.WeightUnit;

import java.util.Calendar;
import java.util.Map;

public class MedicalRecordUtils {
	/**
	 * Divides by 18 and truncates, not rounds, to one decimal: 100 mg/dL gives 5.555..., then
	 * 55.55 floored to 55, then 5.5.
	 */
	public static double convertMgdlToMmol(double mgdlValue) {
		double mmoL = mgdlValue / 18;
		/* Remain Digit = 1 */
		return (Math.floor(mmoL * 10)) / 10;
	}

	/**
	 * Rounds to one decimal: 125 mmHg is 16.666... kPa, 166.67 rounds to 167, giving 16.7.
	 */
	public static double convertMmhgToKpa(double mmhgValue) {
		double kpa = mmhgValue / 7.5;
		/* Remain Digit = 1 */
		return Math.round((kpa * 10)) / 10.0;
	}

	/**
	 * Rounds to a whole mmHg: 16.7 kPa gives 125.25, then 125; the long from Math.round is widened
	 * back to double.
	 */
	public static double convertKpaToMmhg(double kpaValue) {
		double mmhg = kpaValue * 7.5;
		return Math.round(mmhg);
	}

	/**
	 * Rounds to one decimal: 36.6 °C gives about 97.88, then 978.8 rounds to 979, giving 97.9.
	 */
	public static double convertCelciusToFahrenheit(double celciusValue) {
		double fahrenheit = ((float) 1.8 * celciusValue) + 32;
		return Math.round((fahrenheit * 10)) / 10.0;
	}

	/**
	 * Rounds to one decimal: 70 kg is 154.3233... lb, shown as 154.3.
	 */
	public static double convertKgToLb(double kgValue) {
		double lb = kgValue * 2.20462262;
		return Math.round((lb * 10)) / 10.0;
	}

	/**
	 * Rounds to whole kilograms, so it undoes convertKgToLb only to the nearest kg: 70.4 kg
	 * becomes 155.2 lb and comes back as 70.
	 */
	public static double convertLbToKg(double lb) {
		double kgValue = lb / 2.20462262;
		return Math.round(kgValue);
	}

	/**
	 * Height is read under "HEIGHT" and cast to Integer, so the stored value must be an Integer.
	 * It is used as centimetres: 70 kg at 170 cm gives 70 / 2.89 = 24.22..., rounded to 24.2.
	 */
	public static double calculateBmi(Context context, float weight) {
		int height = (Integer) SharePreferencesUtils
				.getValueFromSharedPreferences(context, "HEIGHT",
						PreferenceDefaultValue.HEIGHT);

		// Dividing by 100.0 keeps the metre conversion in floating point; integer division would
		// turn 170 into 1.
		double bmi = 0;

		/*
		 * Default Height = 170; a stored height of zero or less gives a BMI
		 * of 0 instead of dividing by zero
		 */
		if (height > 0)
			bmi = (weight / Math.pow(height / 100.0, 2));
		/* Remain Digit = 1 */
		return Math.round((bmi * 10)) / 10.0;
	}

	/**
	 * Maps 0 to General, 1 to AC, 2 to PC and 3 to QC; any other number returns null.
	 */
	public static BloodGlucoseType getBloodGlucoseType(int slotValue) {
		BloodGlucoseType bloodGlucoseType = null;

		switch (slotValue) {
		case 0:
			bloodGlucoseType = BloodGlucoseType.General;
			break;
		case 1:
			bloodGlucoseType = BloodGlucoseType.AC;
			break;
		case 2:
			bloodGlucoseType = BloodGlucoseType.PC;
			break;
		case 3:
			bloodGlucoseType = BloodGlucoseType.QC;
		default:
			break;
		}

		return bloodGlucoseType;
	}

	/**
	 * String.valueOf lets both a stored string "0" and a stored integer 0 select mg/dL; every
	 * other stored value selects mmol/L. "0" is passed as the default.
	 */
	public static GlucoseUnit getGlucoseUnitSetting(Context context) {
		GlucoseUnit glucoseUnit;

		if (String.valueOf(SharePreferencesUtils.getValueFromSharedPreferences(
				context, "GLUCOSE_UNIT", "0")).equals(
				"0"))
			glucoseUnit = GlucoseUnit.mgdL;
		else
			glucoseUnit = GlucoseUnit.mmolL;

		return glucoseUnit;
	}

	/*
	 * convert input double record value to display strings according to the
	 * input param glucoseUnit
	 */
	public static String getGlucoseValue(double recordValue,
			GlucoseUnit glucoseUnit, Resources res) {
		String recordText = "";

		// The mg/dL branch shows recordValue unchanged. The mmol/L branch first truncates through
		// convertMgdlToMmol, so 100 is formatted from 5.5.
		switch (glucoseUnit) {
		case mgdL:
			recordText = MathUtils.convertValueToString(recordValue, "###");
			break;
		case mmolL:
			recordText = MathUtils.convertValueToString(
					MedicalRecordUtils.convertMgdlToMmol(recordValue), "#0.0");
			break;
		default:
			break;
		}

		return recordText;
	}

	public static PressureUnit getPressureUnitSetting(Context context) {
		PressureUnit pressureUnit;

		// Same rule as the glucose setting, under the "PRESSURE_UNIT" key: "0" or 0 means mmHg,
		// anything else kPa.
		if (String.valueOf(SharePreferencesUtils.getValueFromSharedPreferences(
				context, "PRESSURE_UNIT", "0")).equals(
				"0"))
			pressureUnit = PressureUnit.mmHg;
		else
			pressureUnit = PressureUnit.Kpa;

		return pressureUnit;
	}

	/*
	 * convert input double record value to display strings according to the
	 * input param pressureUnit
	 */
	public static String getPressureValue(double recordValue,
			PressureUnit pressureUnit, Resources res) {
		String recordText = "";

		// The kPa branch formats the rounded conversion: 125 mmHg is formatted from 16.7.
		switch (pressureUnit) {
		case mmHg:
			recordText = MathUtils.convertValueToString(recordValue, "###");
			break;
		case Kpa:
			recordText = MathUtils.convertValueToString(
					MedicalRecordUtils.convertMmhgToKpa(recordValue), "#0.0");
			break;
		default:
			break;
		}

		return recordText;
	}

	/*
	 * convert input double record value to display strings according to the
	 * input param temperatureUnit
	 */
	public static String getTemperatureValue(double recordValue,
			TemperatureUnit temperatureUnit, Resources res) {
		String recordText = "";

		// recordValue is taken as Celsius; Fahrenheit is rounded to one decimal before formatting.
		switch (temperatureUnit) {
		case Celsius:
			recordText = MathUtils.convertValueToString(recordValue, "#0.0");
			break;
		case Fahrenheit:
			recordText = MathUtils.convertValueToString(
					convertCelciusToFahrenheit(recordValue), "#0.0");
			break;
		default:
			break;
		}

		return recordText;
	}

	public static WeightUnit getWeightUnitSetting(Context context) {
		WeightUnit weightUnit;

		// "0" or 0 under "WEIGHT_UNIT" selects kg, anything else lb.
		if (String
				.valueOf(
						SharePreferencesUtils.getValueFromSharedPreferences(
								context, "WEIGHT_UNIT", "0"))
				.equals("0"))
			weightUnit = WeightUnit.kg;
		else
			weightUnit = WeightUnit.lb;

		return weightUnit;
	}

	/*
	 * convert input double record value to display strings according to the
	 * input param weightUnit
	 */
	public static String getWeightValue(double recordValue,
			WeightUnit weightUnit, Resources res) {
		String recordText = "";

		// Kilograms use the pattern "##0.0"; pounds are first rounded to one decimal, then
		// formatted with "#0.0".
		switch (weightUnit) {
		case kg:
			recordText = MathUtils.convertValueToString(recordValue, "##0.0");
			break;
		case lb:
			recordText = MathUtils.convertValueToString(
					MedicalRecordUtils.convertKgToLb(recordValue), "#0.0");
			break;
		default:
			break;
		}

		return recordText;
	}

	/*
	 * convert input double record value to display strings according to the
	 * input param weightUnit
	 */
	public static String getWeightValue(double recordValue,
			WeightUnit weightUnit, Resources res, String pattern) {
		String recordText = "";

		// The caller's pattern applies to both units, but pounds are already rounded to one
		// decimal, so a pattern with more places cannot show more precision.
		switch (weightUnit) {
		case kg:
			recordText = MathUtils.convertValueToString(recordValue, pattern);
			break;
		case lb:
			recordText = MathUtils.convertValueToString(
					MedicalRecordUtils.convertKgToLb(recordValue), pattern);
			break;
		default:
			break;
		}

		return recordText;
	}

	/**
	 * Formats the one-decimal BMI from calculateBmi; a height of zero or less yields a BMI of 0.
	 */
	public static String getBmiValue(Context context, float weight) {
		double bmi = MedicalRecordUtils.calculateBmi(context, weight);

		return MathUtils.convertValueToString(bmi, "#0.0");
	}

	/*
	 * Get EatTime enum which hour is parsed from high meal time.
	 */
	public static EatTime getEatTime(float eatTime) {
		EatTime retEatTime;

		retEatTime = EatTime.OneHour;
		// Compares floats exactly: only 0.5f gives HalfHour and only exactly 1 gives OneHour.
		// Every other value, such as 1.5, 2 or 0, gives TwoHours.
		if (eatTime == 0.5f)
			retEatTime = EatTime.HalfHour;
		else if (eatTime == 1)
			retEatTime = EatTime.OneHour;
		else
			retEatTime = EatTime.TwoHours;

		return retEatTime;
	}

	/*
	 * According to the meter record slot, the measure time and the setting of
	 * biological clock, calculate the time range for the uploading Glucose
	 * record (QC records get {-1, -1}):
	 * 
	 * GlucoseTimeSlot : AM PM AC PC
	 * MeasureSlot : Midnight BeforeBreakfast BeforeLaunch AfterBreakfast
	 * BeforeDinner AfterDinner AfterLaunch BedTime
	 */
	public static int[] calGlucoseTimeRange(BloodGlucoseType meterRecordSlot,
			long medicalRecordTimeInMillis,
			Map<String, String> biologicalClockTimeMap,
			EatTime highMealTimeHrUnit) {

		int[] slots = null;

		// QC returns before the clock map is read, so QC readings need no clock times.
		if (meterRecordSlot == BloodGlucoseType.QC)
			slots = new int[] { -1, -1 };
		if (slots != null)
			return slots;

		// Calendar.getInstance uses the default time zone. Only hour and minute go forward, so the
		// date and seconds are dropped and all windows compare times within one day.
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(medicalRecordTimeInMillis);

		long measureTimeInMillis = DateUtils.calculateTimeInMillis(
				calendar.get(Calendar.HOUR_OF_DAY),
				calendar.get(Calendar.MINUTE));
		// Each map entry must be an "HH:mm" string. A missing key gives a null that fails in
		// split, and a malformed entry throws while parsing.
		long getUpTimeInMillis = getSetUpTime(biologicalClockTimeMap
				.get("GET_UP_TIME"));
		long breakfastTimeInMillis = getSetUpTime(biologicalClockTimeMap
				.get("BREAKFAST_TIME"));
		long lunchTimeInMillis = getSetUpTime(biologicalClockTimeMap
				.get("LUNCH_TIME"));
		long dinnerTimeInMillis = getSetUpTime(biologicalClockTimeMap
				.get("DINNER_TIME"));
		long sleepTimeInMillis = getSetUpTime(biologicalClockTimeMap
				.get("SLEEP_TIME"));

		// Each later block runs only while slots is still null, so the windows are tried in this
		// order and the first match wins. With consistent clock times the bounds abut: one
		// window's inclusive end is the next window's exclusive start.
		if (isMorning(measureTimeInMillis, getUpTimeInMillis, sleepTimeInMillis)) {
			slots = new int[2];
			// In the morning window General maps to AM and Midnight. Any type other than General,
			// AC or PC leaves both entries at 0.
			switch (meterRecordSlot) {
			case General:
				slots[0] = GlucoseTimeSlot.AM.getValue();
				slots[1] = MeasureSlot.Midnight.getValue();
				break;
			case AC:
				slots[0] = GlucoseTimeSlot.AC.getValue();
				slots[1] = MeasureSlot.BeforeBreakfast.getValue();
				break;
			case PC:
				slots[0] = GlucoseTimeSlot.PC.getValue();
				slots[1] = MeasureSlot.AfterBreakfast.getValue();
				break;
			default:
				break;
			}
		}

		if (slots == null) {
			// The window runs from get-up time (exclusive) to breakfast plus the high meal time.
			// With get-up 06:00, breakfast 07:00 and a getValue() of 2, it is (06:00, 09:00].
			// General has no code of its own and falls through to AC.
			if (isBeforeBreakfast(measureTimeInMillis, getUpTimeInMillis,
					breakfastTimeInMillis, highMealTimeHrUnit)) {
				slots = new int[2];
				switch (meterRecordSlot) {
				case General:

				case AC:
					slots[0] = GlucoseTimeSlot.AC.getValue();
					slots[1] = MeasureSlot.BeforeBreakfast.getValue();
					break;
				case PC:
					slots[0] = GlucoseTimeSlot.PC.getValue();
					slots[1] = MeasureSlot.AfterBreakfast.getValue();
					break;
				default:
					break;
				}
			}
		}

		if (slots == null) {
			// Continuing that example with lunch at 12:00, this window is (09:00, 11:00]. General
			// falls through to PC, and AC still gets BeforeBreakfast.
			if (isAfterBreakfast(measureTimeInMillis, breakfastTimeInMillis,
					lunchTimeInMillis, highMealTimeHrUnit)) {
				slots = new int[2];
				switch (meterRecordSlot) {
				case General:

				case PC:
					slots[0] = GlucoseTimeSlot.PC.getValue();
					slots[1] = MeasureSlot.AfterBreakfast.getValue();
					break;
				case AC:
					slots[0] = GlucoseTimeSlot.AC.getValue();
					slots[1] = MeasureSlot.BeforeBreakfast.getValue();
					break;
				default:
					break;
				}
			}
		}

		if (slots == null) {
			// With lunch at 12:00 and a getValue() of 2, the window is (11:00, 14:00]. General
			// takes the AC mapping.
			if (isBeforeLunch(measureTimeInMillis, lunchTimeInMillis,
					highMealTimeHrUnit)) {
				slots = new int[2];
				switch (meterRecordSlot) {
				case General:

				case AC:
					slots[0] = GlucoseTimeSlot.AC.getValue();
					slots[1] = MeasureSlot.BeforeLaunch.getValue();
					break;
				case PC:
					slots[0] = GlucoseTimeSlot.PC.getValue();
					slots[1] = MeasureSlot.AfterLaunch.getValue();
					break;
				default:
					break;
				}
			}
		}

		if (slots == null) {
			// Runs from lunch plus the high meal time up to one hour before dinner; General takes
			// the PC mapping.
			if (isAfterLunch(measureTimeInMillis, lunchTimeInMillis,
					dinnerTimeInMillis, highMealTimeHrUnit)) {
				slots = new int[2];
				switch (meterRecordSlot) {
				case General:

				case PC:
					slots[0] = GlucoseTimeSlot.PC.getValue();
					slots[1] = MeasureSlot.AfterLaunch.getValue();
					break;
				case AC:
					slots[0] = GlucoseTimeSlot.AC.getValue();
					slots[1] = MeasureSlot.BeforeLaunch.getValue();
					break;
				default:
					break;
				}
			}
		}

		if (slots == null) {
			// Runs from one hour before dinner up to dinner plus the high meal time; General takes
			// the AC mapping.
			if (isBeforeDinner(measureTimeInMillis, dinnerTimeInMillis,
					highMealTimeHrUnit)) {
				slots = new int[2];
				switch (meterRecordSlot) {
				case General:

				case AC:
					slots[0] = GlucoseTimeSlot.AC.getValue();
					slots[1] = MeasureSlot.BeforeDinner.getValue();
					break;
				case PC:
					slots[0] = GlucoseTimeSlot.PC.getValue();
					slots[1] = MeasureSlot.AfterDinner.getValue();
					break;
				default:
					break;
				}
			}
		}

		if (slots == null) {
			// Runs from dinner plus the high meal time up to one hour before sleep; General takes
			// the PC mapping.
			if (isAfterDinner(measureTimeInMillis, dinnerTimeInMillis,
					sleepTimeInMillis, highMealTimeHrUnit)) {
				slots = new int[2];
				switch (meterRecordSlot) {
				case General:

				case PC:
					slots[0] = GlucoseTimeSlot.PC.getValue();
					slots[1] = MeasureSlot.AfterDinner.getValue();
					break;
				case AC:
					slots[0] = GlucoseTimeSlot.AC.getValue();
					slots[1] = MeasureSlot.BeforeDinner.getValue();
					break;
				default:
					break;
				}
			}
		}

		if (slots == null) {
			// Only here does General get PM and BedTime; AC and PC reuse the dinner measure slots.
			if (isBeforeSleep(measureTimeInMillis, sleepTimeInMillis)) {
				slots = new int[2];
				switch (meterRecordSlot) {
				case General:
					slots[0] = GlucoseTimeSlot.PM.getValue();
					slots[1] = MeasureSlot.BedTime.getValue();
					break;
				case AC:
					slots[0] = GlucoseTimeSlot.AC.getValue();
					slots[1] = MeasureSlot.BeforeDinner.getValue();
					break;
				case PC:
					slots[0] = GlucoseTimeSlot.PC.getValue();
					slots[1] = MeasureSlot.AfterDinner.getValue();
					break;
				default:
					break;
				}
			}
		}

		// Reached by any time no window claims, such as the first minute after sleep time. It uses
		// the same mapping as the morning window.
		if (slots == null) {
			slots = new int[2];
			switch (meterRecordSlot) {
			case General:
				slots[0] = GlucoseTimeSlot.AM.getValue();
				slots[1] = MeasureSlot.Midnight.getValue();
				break;
			case AC:
				slots[0] = GlucoseTimeSlot.AC.getValue();
				slots[1] = MeasureSlot.BeforeBreakfast.getValue();
				break;
			case PC:
				slots[0] = GlucoseTimeSlot.PC.getValue();
				slots[1] = MeasureSlot.AfterBreakfast.getValue();
				break;
			default:
				break;
			}
		}

		// Holds the GlucoseTimeSlot value, then the MeasureSlot value; QC gets {-1, -1}.
		return slots;
	}

	/*
	 * According to the format of biologicalClockTime(such as 06:00) return the
	 * correct time after modifying format
	 */
	private static long getSetUpTime(String biologicalClockTime) {
		// "06:00" splits to "06" and "00", giving hour 6 and minute 0. These pass through the same
		// DateUtils call used for the measure time, so the results compare on one scale.
		String[] timeArray = biologicalClockTime
				.split(":");

		long timeInMillis = DateUtils.calculateTimeInMillis(
				Integer.parseInt(timeArray[0]), Integer.parseInt(timeArray[1]));

		return timeInMillis;
	}

	/*
	 * According to the format of biologicalClockTime(such as 06:00) return the
	 * correct time after modifying format
	 */
	public static long getSetUpTime(long time, String biologicalClockTime) {
		String[] timeArray = biologicalClockTime
				.split(":");

		// Keeps the date of time and replaces hour and minute, clearing seconds but not
		// milliseconds. The result is a real instant on that day in the default time zone.
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(time);
		cal.set(Calendar.HOUR_OF_DAY, Integer.parseInt(timeArray[0]));
		cal.set(Calendar.MINUTE, Integer.parseInt(timeArray[1]));
		cal.set(Calendar.SECOND, 0);
		long timeInMillis = cal.getTimeInMillis();

		return timeInMillis;
	}

	/*
	 * Get After Breakfast time range: Start Time:BreakfastTime +
	 * (BreakfastTime)High Meal Time End Time: LunchTime - 1 Hour
	 */
	private static boolean isAfterBreakfast(long measureTimeInMillis,
			long breakfastTimeInMillis, long lunchTimeInMillis,
			EatTime highMealTimeHrUnit) {
		boolean isAfterBreakfast = false;

		// The float product is cast to long, dropping any fractional millisecond. The start is
		// exclusive and the end inclusive, as in every window test below.
		long startInMillis = (long) (breakfastTimeInMillis + (3600000F * highMealTimeHrUnit
				.getValue()));
		long endInMillis = lunchTimeInMillis
				- 3600000L;

		if ((measureTimeInMillis > startInMillis)
				&& (measureTimeInMillis <= endInMillis))
			isAfterBreakfast = true;

		return isAfterBreakfast;
	}

	/*
	 * Get After Dinner time range: Start Time:DinnerTime + (DinnerTime)High
	 * Meal Time End Time: SleepTime - 1 Hour
	 */
	private static boolean isAfterDinner(long measureTimeInMillis,
			long dinnerTimeInMillis, long sleepTimeInMillis,
			EatTime highMealTimeHrUnit) {
		boolean isAfterDinner = false;

		long startInMillis = (long) (dinnerTimeInMillis + (3600000F * highMealTimeHrUnit
				.getValue()));
		long endInMillis = sleepTimeInMillis - 3600000L;

		if ((measureTimeInMillis > startInMillis)
				&& (measureTimeInMillis <= endInMillis))
			isAfterDinner = true;

		return isAfterDinner;
	}

	/*
	 * Get After Lunch time range: Start Time:LunchTime + (LunchTime)High Meal
	 * Time End Time: DinnerTime - 1 Hour
	 */
	private static boolean isAfterLunch(long measureTimeInMillis,
			long lunchTimeInMillis, long dinnerTimeInMillis,
			EatTime highMealTimeHrUnit) {
		boolean isAfterLunch = false;

		long startInMillis = (long) (lunchTimeInMillis + (3600000F * highMealTimeHrUnit
				.getValue()));
		long endInMillis = dinnerTimeInMillis
				- 3600000L;

		if ((measureTimeInMillis > startInMillis)
				&& (measureTimeInMillis <= endInMillis))
			isAfterLunch = true;

		return isAfterLunch;
	}

	/*
	 * Get Before Breakfast time range: Start Time:GetUpTime End Time:
	 * BreakfastTime + (BreakfastTime)High Meal Time
	 */
	private static boolean isBeforeBreakfast(long measureTimeInMillis,
			long getUpTimeInMillis, long breakfastTimeInMillis,
			EatTime highMealTimeHrUnit) {
		boolean isBeforeBreakfast = false;

		// The exclusive start at get-up time meets isMorning, which takes get-up time itself
		// inclusively.
		long startInMillis = getUpTimeInMillis;
		long endInMillis = (long) (breakfastTimeInMillis + (3600000F * highMealTimeHrUnit
				.getValue()));

		if ((measureTimeInMillis > startInMillis)
				&& (measureTimeInMillis <= endInMillis))

			isBeforeBreakfast = true;

		return isBeforeBreakfast;
	}

	/*
	 * Get Before Dinner time range: Start Time:DinnerTime - 1 Hour End Time:
	 * DinnerTime + (DinnerTime)High Meal Time
	 */
	private static boolean isBeforeDinner(long measureTimeInMillis,
			long dinnerTimeInMillis, EatTime highMealTimeHrUnit) {
		boolean isBeforeDinner = false;

		// The exclusive start at dinner minus one hour meets the inclusive end of isAfterLunch.
		long startInMillis = dinnerTimeInMillis
				- 3600000L;
		long endInMillis = (long) (dinnerTimeInMillis + (3600000F * highMealTimeHrUnit
				.getValue()));

		if ((measureTimeInMillis > startInMillis)
				&& (measureTimeInMillis <= endInMillis))
			isBeforeDinner = true;

		return isBeforeDinner;
	}

	/*
	 * Get Before Lunch time range: Start Time:LunchTime - 1 Hour End Time:
	 * LunchTime + (LunchTime)High Meal Time
	 */
	private static boolean isBeforeLunch(long measureTimeInMillis,
			long lunchTimeInMillis, EatTime highMealTimeHrUnit) {
		boolean isBeforeLunch = false;

		// The exclusive start at lunch minus one hour meets the inclusive end of isAfterBreakfast.
		long startInMillis = lunchTimeInMillis
				- 3600000L;
		long endInMillis = (long) (lunchTimeInMillis + (3600000F * highMealTimeHrUnit
				.getValue()));

		if ((measureTimeInMillis > startInMillis)
				&& (measureTimeInMillis <= endInMillis))
			isBeforeLunch = true;

		return isBeforeLunch;
	}

	/*
	 * Get Before Sleep time range: Start Time:SleepTime - 1 Hour End Time:
	 * SleepTime
	 */
	private static boolean isBeforeSleep(long measureTimeInMillis,
			long sleepTimeInMillis) {
		boolean isBeforeSleep = false;

		// Ends at sleep time inclusive; isMorning resumes one minute later.
		long startInMillis = sleepTimeInMillis - 3600000L ;
		long endInMillis = sleepTimeInMillis ;

		if ((measureTimeInMillis > startInMillis)
				&& (measureTimeInMillis <= endInMillis))
			isBeforeSleep = true;

		return isBeforeSleep;
	}

	/*
	 * Get Morning time range: after midnight up to Get Up Time, or from
	 * Sleep Time + 1 Min on
	 */
	private static boolean isMorning(long measureTimeInMillis,
			long getUpTimeInMillis, long sleepTimeInMillis) {
		boolean isMorning = false;

		// True for two ranges: above zero up to get-up time, or from one minute after sleep time
		// on. A measure value of exactly zero fails the first test.
		if (((measureTimeInMillis > 0) && (measureTimeInMillis <= getUpTimeInMillis))
				|| measureTimeInMillis >= (sleepTimeInMillis + 60000L))
			isMorning = true;

		return isMorning;
	}
	/*
	 * Early morning measurement
	 *	Start Time (exclusive): setting, default 06:00
	 * 	End Time (inclusive): setting, default 08:00
	 * */
	public static boolean isInMorning(Context c, long measureTimeInMillis) {		

		// Both bounds fall on the measure's own date and carry its milliseconds. With the
		// defaults, 07:30 is true and 06:00:00 is false because the start is exclusive. The range
		// does not wrap past midnight, so a start later than the end is false for every time.
		long startMorning = getSetUpTime(measureTimeInMillis,SharePreferencesUtils.getValueFromSharedPreferences(c, "MORNING_TIME_START", "06:00").toString());
		long endMorning = getSetUpTime(measureTimeInMillis,SharePreferencesUtils.getValueFromSharedPreferences(c, "MORNING_TIME_END", "08:00").toString());

		if (measureTimeInMillis > startMorning && measureTimeInMillis <=endMorning)			
			return true;

		return false;
	}
}
