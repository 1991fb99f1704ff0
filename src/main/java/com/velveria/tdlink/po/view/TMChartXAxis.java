package com.velveria.tdlink.po.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.text.format.DateFormat;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import com.velveria.tdlink.po.vo.SPO2TrendChartVO;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * The x-axis under {@link TMChart}: the date and time of each reading at the x of its point. It is
 * as wide as the chart.
 */
public class TMChartXAxis extends View {
	private List<Date> mDates = new ArrayList<Date>();
	private List<PointF> mMeasurePoints = new ArrayList<PointF>();
	private int mWidthInOnePage;
	private Paint mTextPaint;

	public TMChartXAxis(Context context, AttributeSet attrs) {
		super(context, attrs);
		mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		mTextPaint.setColor(0xFF212121);
		mTextPaint.setTextAlign(Paint.Align.CENTER);
		mTextPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 11, getResources().getDisplayMetrics()));
	}

	/**
	 * Width of one page of the scroll view, the same as the chart's
	 */
	public void setWidthInOnePage(int widthInOnePage) {
		mWidthInOnePage = widthInOnePage;
	}

	/**
	 * Takes the readings of the chart (as {@link TMChart} returns them); the dates are drawn at the x
	 * of the points.
	 */
	public void setMeasureRecords(List<SPO2TrendChartVO> vos, List<Integer> values, List<Date> dates, List<PointF> points, List<Boolean> isImportedRecords) {
		mDates = dates;
		mMeasurePoints = points;
		// A layout pass is needed because the width depends on the number of points. invalidate
		// alone would keep the old width.
		requestLayout();
		invalidate();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// The width is the chart's width for the same page width and number of points, so each
		// label sits under its point. The right padding is added on top of that.
		int width = TMChart.getChartWidth(TMChart.getPageWidth(this, mWidthInOnePage), mMeasurePoints.size()) + getPaddingRight();
		setMeasuredDimension(width, getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		java.text.DateFormat dateFormat = DateFormat.getDateFormat(getContext());
		java.text.DateFormat timeFormat = DateFormat.getTimeFormat(getContext());
		float lineHeight = mTextPaint.getFontSpacing();
		for (int i = 0; i < mMeasurePoints.size(); i++) {
			float x = mMeasurePoints.get(i).x;
			// mDates must hold at least as many entries as mMeasurePoints, because both are read
			// with the same index.
			Date date = mDates.get(i);
			// The date's baseline is one font spacing down and the time's is two. The view's
			// height must leave room for both lines.
			canvas.drawText(dateFormat.format(date), x, lineHeight, mTextPaint);
			canvas.drawText(timeFormat.format(date), x, 2 * lineHeight, mTextPaint);
		}
	}
}
