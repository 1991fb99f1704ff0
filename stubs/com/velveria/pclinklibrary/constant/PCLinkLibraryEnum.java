/*
 * Stand-in for the meter library: its enums, with the values the app stores in its database.
 */
package com.velveria.pclinklibrary.constant;

public class PCLinkLibraryEnum {

	/** Kind of a measurement; getValue() is the m_type stored with a record. */
	public enum MeasurementType {
		BG(1), BP(2), Ear(4), BodyWeight(8), SpO2(16);

		private final int mValue;

		MeasurementType(int value) {
			mValue = value;
		}

		public int getValue() {
			return mValue;
		}
	}

	/** Meal marker of a blood glucose reading. */
	public enum BloodGlucoseType {
		General(0), AC(1), PC(2), QC(3);

		private final int mValue;

		BloodGlucoseType(int value) {
			mValue = value;
		}

		public int getValue() {
			return mValue;
		}
	}

	/** Whose memory a meter command reads. */
	public enum User {
		CurrentUser
	}

	/** Irregular heart beat flag of a blood pressure reading. */
	public enum IHB {
		Normal
	}
}
