package com.velveria.tdlink.po.view;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.view.View;

import com.velveria.tdlink.po.R;
import com.velveria.tdlink.po.constant.TDLinkConst;
import com.velveria.tdlink.po.service.AnalysisService;
import com.velveria.tdlink.po.util.DbHelper;
import com.velveria.tdlink.po.util.SharePreferencesUtils;
import com.velveria.tdlink.po.vo.SPO2RecordVO;
import com.velveria.tdlink.po.vo.SPO2TrendChartVO;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * The SpO2 trend chart: a line through the readings (oldest at the left, newest at the right) with
 * a circle on each. It is as wide as its points need, at least one page of the scroll view.
 */
public class TMChart extends View {
	/** readings shown in one page */
	private static final int POINTS_IN_ONE_PAGE = 4;

	/** records from the database, newest first */
	private List<SPO2TrendChartVO> mMeasureData = new ArrayList<SPO2TrendChartVO>();
	// the readings drawn, oldest first: value, date, position and whether it came from the database
	private List<Integer> mMeasureRecords = new ArrayList<Integer>();
	private List<Date> mDates = new ArrayList<Date>();
	private List<PointF> mMeasurePoints = new ArrayList<PointF>();
	/**
	 * Kept the same length as mMeasureRecords, because onDraw reads it by the index of each point.
	 */
	private List<Boolean> mIsImportedRecords = new ArrayList<Boolean>();
	/** y positions of the axis labels, index 0 for TDLinkConst.SPO2[0] */
	private List<Float> mAxisList;
	private int mWidthInOnePage;
	private Paint mLinePaint, mCirclePaint;
	private float mRadius;

	public TMChart(Context context, AttributeSet attrs) {
		super(context, attrs);
		float density = getResources().getDisplayMetrics().density;
		mRadius = 4 * density;
		mLinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		mLinePaint.setColor(getResources().getColor(R.color.chart));
		mLinePaint.setStrokeWidth(2 * density);
		mCirclePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	}

	/**
	 * Width of one page of the scroll view
	 */
	public void setWidthInOnePage(int widthInOnePage) {
		// Must be set before the data, since points are placed with this width; with 0, every
		// point gets x 0.
		mWidthInOnePage = widthInOnePage;
	}

	public void setAxisList(List<Float> axisList) {
		// Needs one entry per TDLinkConst.SPO2 label, 6 in all, before any reading is placed,
		// since getY reads it.
		mAxisList = axisList;
	}

	/**
	 * Reads the SpO2 records of the current mode (demo or not) from the database and places them
	 */
	public void setMeasureData() {
		boolean isDemo = Boolean.valueOf(SharePreferencesUtils.getValueFromSharedPreferences(getContext(), "DEMO_MODE", false).toString());
		SQLiteDatabase db = DbHelper.getDbHelper(getContext()).openDb();
		List<SPO2RecordVO> records = new AnalysisService(db, isDemo).findSPO2Records(null, null, isDemo);

		// A new list rather than a clear, so a list taken earlier from getMeasureData keeps the
		// old records.
		mMeasureData = new ArrayList<SPO2TrendChartVO>();
		mMeasureRecords.clear();
		mDates.clear();
		mIsImportedRecords.clear();
		for (SPO2RecordVO record : records) {
			SPO2TrendChartVO vo = new SPO2TrendChartVO();
			vo.setSPO2RecordVO(record);
			mMeasureData.add(vo);
			// records come newest first, the chart runs oldest first
			mMeasureRecords.add(0, record.getSpO2());
			mDates.add(0, record.getMeasureDate());
			mIsImportedRecords.add(0, true);
		}
		setMeasurePoints();
	}

	/**
	 * Appends a live reading at the right
	 */
	public void updateMeasureRecord(int value, Date date) {
		// A live reading is not added to mMeasureData, so getMeasureData still holds only database
		// records.
		mMeasureRecords.add(value);
		mDates.add(date);
		mIsImportedRecords.add(false);
		setMeasurePoints();
	}

	/**
	 * records from the database, newest first
	 */
	public List<SPO2TrendChartVO> getMeasureData() {
		return mMeasureData;
	}

	/**
	 * positions of the readings, oldest first
	 */
	public List<PointF> getMeasurePoints() {
		return mMeasurePoints;
	}

	/**
	 * SpO2 values of the readings, oldest first
	 */
	public List<Integer> getMeasureRecords() {
		return mMeasureRecords;
	}

	/**
	 * dates of the readings, oldest first
	 */
	public List<Date> getDates() {
		return mDates;
	}

	/**
	 * true for a reading from the database, false for a live one; oldest first
	 */
	public List<Boolean> getIsImportedRecords() {
		return mIsImportedRecords;
	}

	/**
	 * Width needed by count readings, at least one page
	 */
	static int getChartWidth(int widthInOnePage, int count) {
		// Multiplying before dividing keeps integer precision. For example, a 400 px page with 10
		// readings gives 1000, and with 3 readings gives 300, raised to 400.
		return Math.max(widthInOnePage, count * widthInOnePage / POINTS_IN_ONE_PAGE);
	}

	/**
	 * Page width; the screen width until the page width is known
	 */
	static int getPageWidth(View view, int widthInOnePage) {
		return widthInOnePage > 0 ? widthInOnePage : view.getResources().getDisplayMetrics().widthPixels;
	}

	private void setMeasurePoints() {
		// Four points per page, each centred in its quarter: a 400 px page gives step 100 and x at
		// 50, 150, 250 and so on.
		float step = (float) mWidthInOnePage / POINTS_IN_ONE_PAGE;
		mMeasurePoints.clear();
		for (int i = 0; i < mMeasureRecords.size(); i++)
			mMeasurePoints.add(new PointF(step / 2 + i * step, getY(mMeasureRecords.get(i))));
		// requestLayout is needed because the width grows with the point count.
		requestLayout();
		invalidate();
	}

	/**
	 * y of a value, interpolated between the positions of the axis labels (clamped to the axis)
	 */
	private float getY(int value) {
		String[] axis = TDLinkConst.SPO2;
		int last = axis.length - 1;
		// Values outside 75..100 are drawn at the nearest end; for example, 70 is drawn at the 75
		// label.
		float v = Math.max(Float.valueOf(axis[0]), Math.min(Float.valueOf(axis[last]), value));
		int i = 1;
		// Finds the first label at or above v. For example, 92 stops at 95 with low 90, and lies
		// 0.4 of the way from 90 to 95.
		while (i < last && v > Float.valueOf(axis[i]))
			i++;
		float low = Float.valueOf(axis[i - 1]);
		float high = Float.valueOf(axis[i]);
		// The labels must ascend with no two equal, or high - low is 0.
		return mAxisList.get(i - 1) + (mAxisList.get(i) - mAxisList.get(i - 1)) * (v - low) / (high - low);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// The width follows the point count plus right padding. The height is the spec's size, or
		// the minimum height when unspecified.
		int width = getChartWidth(getPageWidth(this, mWidthInOnePage), mMeasurePoints.size()) + getPaddingRight();
		setMeasuredDimension(width, getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// Lines are drawn before circles, so the circles sit over the line.
		for (int i = 1; i < mMeasurePoints.size(); i++) {
			PointF from = mMeasurePoints.get(i - 1);
			PointF to = mMeasurePoints.get(i);
			canvas.drawLine(from.x, from.y, to.x, to.y, mLinePaint);
		}
		// circles of live readings in the bar colour
		int imported = getResources().getColor(R.color.chart);
		int live = getResources().getColor(R.color.bar);
		for (int i = 0; i < mMeasurePoints.size(); i++) {
			PointF point = mMeasurePoints.get(i);
			mCirclePaint.setColor(mIsImportedRecords.get(i) ? imported : live);
			canvas.drawCircle(point.x, point.y, mRadius, mCirclePaint);
		}
	}
}
