/*
 * Draws a pie chart on the view's canvas with one filled arc per list item, where each slice's
 * sweep is its count's share of a given total, times 360 degrees. Slices start at the top and
 * continue clockwise. setGeometry must run before any drawing, because onDraw reshapes the oval it
 * creates; setData then moves the view out of the waiting state. With percentage text or shadow
 * enabled, the first three items are read as normal, low and high shares, and their whole-number
 * percentages are forced to sum to 100. Each label is placed by sweep-dependent rules that use
 * GetArcPoint for points on the oval's edge.
 */
package com.velveria.tdlink.po.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;

import com.velveria.tdlink.po.R;
import com.velveria.tdlink.po.util.GuiUtils;
import com.velveria.tdlink.po.util.MathUtils;

import java.util.List;

public class PieChartView extends View
{
	// [ Static ]
	private static final int WAIT				= 0;
	/**
	 * setData moves to this state; onDraw draws in this state and in IS_DRAW, to which it then
	 * switches, so a later redraw paints the same data again.
	 */
	private static final int IS_READY_TO_DRAW	= 1;
	private static final int IS_DRAW			= 2;
	
	/**
	 * Android measures arc angles clockwise from the 3 o'clock direction, so 270 puts the first
	 * slice's start at 12 o'clock.
	 */
	private static final float INIT_START_ANGLE	= 270f;

	// [ Member ]
	private int mWidth;
	/**
	 * Width, height and the four gaps are set only by setGeometry, not by layout, and define the
	 * chart's oval.
	 */
	private int mHeight;
	private int mGapLeft;
	private int mGapRight;
	private int mGapTop;
	private int mGapBottom;
	
	private int mBgColor;
	/**
	 * Running angle where the next slice begins; onDraw resets it and then adds each drawn slice's
	 * sweep.
	 */
	private float mStartAngle;
	private float mSweep;
	private Paint mBgPaints;
	/**
	 * Null until setGeometry runs, so a draw in any state other than WAIT before that call fails
	 * at mOvals.set.
	 */
	private RectF mOvals;
	
	private Paint mPaintText;
	private boolean mDrawPercentText;
	private boolean mDrawShadow;
	/**
	 * Holds WAIT, IS_READY_TO_DRAW or IS_DRAW, though setState accepts any int; every value other
	 * than WAIT makes onDraw paint.
	 */
	private int mState;
	
	private List<PieDetailsItem> mPieItems;
	/**
	 * Denominator for both sweeps and percentages; at zero or below, every sweep is 0.
	 */
	private double mMaxConnection;
	
	public PieChartView(Context context)
	{
		super(context);
		init();
	}
	
	public PieChartView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		init();
	}
	
	public void setDrawPercentText(boolean value)
	{
		mDrawPercentText = value;
	}
	
	public void setDrawShadow(boolean value)
	{
		mDrawShadow = value;
	}
	
	public int getColorValue(int i)
	{
		// Clamps the index into the list: a negative index gives the first color, and one past the
		// end gives the last; a non-null empty list makes get throw, and no data at all returns 0.
		if (null != mPieItems)
		{
			if (i < 0)
			{
				return mPieItems.get(0).color;
			}
			else if (i >= mPieItems.size())
			{
				return mPieItems.get(mPieItems.size() - 1).color;
			}
			else
			{
				return mPieItems.get(i).color;
			}
		}
		return 0;
	}
	
	/**
	 * The list is kept by reference, not copied; percentage text and the shadow assume it holds at
	 * least three items.
	 */
	public void setData(List<PieDetailsItem> pieItems, double maxConnection)
	{
		mPieItems = pieItems;
		mMaxConnection = maxConnection;
		mState = IS_READY_TO_DRAW;
	}
	
	public void setGeometry(int width, int height, int gapLeft, int gapRight, int gapTop, int gapBottom)
	{
		mWidth		= width;
		mHeight		= height;
		mGapLeft	= gapLeft;
		mGapRight	= gapRight;
		mGapTop		= gapTop;
		mGapBottom	= gapBottom;
		// Oval inset from the given size by the gaps; for example, 200x200 with all gaps 10 gives
		// RectF(10, 10, 190, 190). Nothing here requests a redraw.
		mOvals		= new RectF(mGapLeft, mGapTop, mWidth - mGapRight, mHeight - mGapBottom);
	}
	
	public void setSkinParams(int bgColor)
	{
		mBgColor	= bgColor;
	}
	
	public void setState(int state)
	{
		mState	= state;
	}
	
	// [ Private methods ]
	private void init()
	{
		mBgPaints	= new Paint(Paint.ANTI_ALIAS_FLAG);
		mBgPaints.setStyle(Paint.Style.FILL_AND_STROKE);
		
		mPaintText = new Paint(Paint.ANTI_ALIAS_FLAG);
	    mPaintText.setStyle(Paint.Style.FILL_AND_STROKE);
	    mPaintText.setTypeface(Typeface.DEFAULT_BOLD);
	    mPaintText.setColor(Color.BLACK);
	    // Text size comes from a dimension resource, so the view needs its resources when it is
	    // constructed.
	    mPaintText.setTextSize(getResources().getDimension(R.dimen.PieChartView_paint_text_size));
		
		mStartAngle	= INIT_START_ANGLE;
		mState		= WAIT;
	}
	
	protected void onDraw(Canvas canvas)
	{
		super.onDraw(canvas);
		// In WAIT nothing is painted, not even the background colour.
		if (mState!=WAIT)
		{
			canvas.drawColor(mBgColor);
			int normalPer = 0, highPer = 0, lowPer = 0;
			if (mDrawPercentText == true || mDrawShadow == true)
			{
				// Items 0, 1 and 2 are taken as the normal, low and high shares, so either option
				// needs at least three items.
				normalPer = MathUtils.convertPercentToInt(MathUtils.calcPercent(mPieItems.get(0).count, mMaxConnection), 0);		// (1) 計算三色比例

				lowPer = MathUtils.convertPercentToInt(MathUtils.calcPercent(mPieItems.get(1).count, mMaxConnection), 0);
				highPer = MathUtils.convertPercentToInt(MathUtils.calcPercent(mPieItems.get(2).count, mMaxConnection), 0);
				// Makes the three values total 100: with low at 0, normal takes the remainder, and
				// with low positive, low does; for example, 33/33/33 becomes low = 100 - 33 - 33 =
				// 34.
				if (lowPer == 0)
					normalPer = 100 - highPer;
				else if (lowPer > 0)
					lowPer = 100 - normalPer - highPer;									// (2) Trace data percentage(Total)
			}
			// Reset on every draw because the loop accumulates the angle across slices and the
			// shadow moves the oval.
			mStartAngle				= INIT_START_ANGLE;
			// The shadow branch can shrink or shift this oval, so it is rebuilt from the gaps on
			// every draw.
			mOvals.set(mGapLeft, mGapTop, mWidth - mGapRight, mHeight - mGapBottom);
			Point greenStartPoint	= new Point();
			Point greenEndPoint		= new Point();
			Point yellowEndPoint	= new Point();
			Point redEndPoint		= new Point();
			Point centerGreenPoint	= new Point();
			Point centerYellowPoint	= new Point();
			Point centerRedPoint	= new Point();
			String valueGreen		= "";
			String valueYellow		= "";
			String valueRed			= "";
			// Half the oval's own width and height, not offset by the gaps; the label rules mix
			// these with canvas-coordinate points from GetArcPoint.
			int x					= (int)mOvals.width() / 2;
			int y					= (int)mOvals.height() / 2;
			
			for (PieDetailsItem item : mPieItems)
			{
				mBgPaints.setColor(item.color);																	// (3) 取得顏色
				// For example, count 25 with total 100 gives a sweep of 360 * 0.25 = 90 degrees.
				if (mMaxConnection > 0)
					mSweep = 360 * ((float)item.count / (float)mMaxConnection);							// (4) 計算每段圓餅圖 sweep
				else
					mSweep = 0;
				if (mDrawShadow == true && mPieItems.indexOf(item) == 0)						// (5) 畫圓餅圖&&取得盡量置中心點
				{
					// A zero normal percentage skips both drawing the first slice and adding its
					// sweep to the angle, and shifts the oval 6 px right for every later slice and
					// label.
					if (normalPer == 0)
					{
						mOvals.offset(6,0);
						continue;
					}
					
					// The shadow layer is set on a copy, so mBgPaints draws the later slices
					// without it.
					Paint tempPaint	= new Paint( mBgPaints );
					Point offsetPunt= new Point();
					RectF offsetRect= new RectF( mOvals );
					// Shadow offsets are chosen by which band of the circle the first slice fills
					// (38, 50, 63, 75 and 88 percent); the arc rectangle and the shadow are
					// usually moved in opposite directions.
					if (normalPer < 38)
					{
						if (mDrawShadow == true)
						{
							// This shrinks mOvals itself, so every later slice and every label
							// point computed from mOvals uses the smaller oval too.
							mOvals.left += 12;
							mOvals.top += 12;
							offsetRect	= new RectF(mOvals);
						}

						if (normalPer < 10)
						{
							offsetRect.offset(3,-10);
							offsetPunt.set(-10,10);
						}
						else
						{
							offsetRect.offset(5,-10);
							offsetPunt.set(-10,10);
						}
					}
					else if ((normalPer >= 38) && (normalPer < 50))
					{
						offsetRect.offset(10,0);
						offsetPunt.set(-10,0);
					}
					else if ((normalPer >= 50) && (normalPer < 63))
					{
						offsetRect.offset(10,0);
						offsetPunt.set(-10,0);
					}
					else if ((normalPer >= 63) && (normalPer < 75))
					{
						offsetRect.offset(10,10);
						offsetPunt.set(-10,-10);
					}
					else if ((normalPer >= 75) && (normalPer < 88))
					{
						offsetRect.offset(5,10);
						offsetPunt.set(-5,-10);
					}
					else
					{
						offsetPunt.set(0,10);
					}
					// A grey blur of radius 5, displaced by offsetPunt, is drawn under the first
					// slice.
					tempPaint.setShadowLayer(5, offsetPunt.x, offsetPunt.y, Color.GRAY);
					canvas.drawArc(offsetRect, mStartAngle, mSweep, true, tempPaint);
				}
				else
				{
					canvas.drawArc(mOvals, mStartAngle, mSweep, true, mBgPaints);
				}
					

				// endAngle - mStartAngle equals mSweep, so the label branches below test the
				// slice's own sweep against fixed angles.
				float endAngle = mStartAngle + mSweep;
				if (mDrawPercentText == true && mSweep != 0)												// (6) 背景&顏色&文字
				{
					if (mPieItems.indexOf(item) == 0)
					{
						// The first slice's label point depends on its sweep range; for example, a
						// full 360 sweep puts it at (x, y).
						valueGreen		= String.valueOf(normalPer);
						greenStartPoint	= GetArcPoint(mOvals, mStartAngle);
						greenEndPoint	= GetArcPoint(mOvals, mStartAngle + mSweep);
						if (endAngle - mStartAngle < 30)
							centerGreenPoint.set((int)((greenStartPoint.x + x + greenEndPoint.x)/2.7), (int)((greenStartPoint.y + y + greenEndPoint.y)/1.5));
						else if (endAngle - mStartAngle == 360)
							centerGreenPoint.set(x, y);
						else if (endAngle - mStartAngle > 180)
							centerGreenPoint.set((x+x+x)/2, (y+y+y)/2);
						else if (endAngle - mStartAngle == 180)
							centerGreenPoint.set((x+x+x)/2, (y+y+y)/3);
						else if (endAngle - mStartAngle > 90)
							centerGreenPoint.set((x+x+x)/2, (greenStartPoint.y+greenEndPoint.y+y)/3);
						else if (endAngle - mStartAngle == 90)
							centerGreenPoint.set((greenStartPoint.x+greenEndPoint.x+x)/3, (greenStartPoint.y+greenEndPoint.y+y)/3);
						else
							centerGreenPoint.set((int)((greenStartPoint.x+greenEndPoint.x+x)/2.6), (greenStartPoint.y+greenEndPoint.y+y)/3);
					}
					else if (mPieItems.indexOf(item) == 1)
					{
						// The low label's point is built from the first slice's edge points, which
						// stay (0, 0) when the first slice got no label.
						valueYellow		= String.valueOf(lowPer);
						yellowEndPoint	= GetArcPoint(mOvals, mStartAngle + mSweep);
						if (normalPer == 0)
						{
							if (endAngle - mStartAngle < 90)
								centerYellowPoint.set((int)((yellowEndPoint.x+x)/2.1), (yellowEndPoint.y+y)/3);
							else if (endAngle - mStartAngle == 360)
								centerYellowPoint.set(x, y);
							else if (endAngle - mStartAngle > 180)
								centerYellowPoint.set((x+x+x)/2, (y+y+y)/2);
							else if (endAngle - mStartAngle == 180)
								centerYellowPoint.set((x+x+x)/2, (y+y+y)/3);
							else if (endAngle - mStartAngle > 90)
								centerYellowPoint.set((x+x+x)/2, (greenStartPoint.y+yellowEndPoint.y+y)/3);
							else if (endAngle - mStartAngle == 90)
								centerYellowPoint.set((int)((greenStartPoint.x+yellowEndPoint.x+x)/2.4), (greenStartPoint.y+yellowEndPoint.y+y)/3);
							else
								centerYellowPoint.set((int)((greenStartPoint.x+yellowEndPoint.x+x)/2.6), (greenStartPoint.y+yellowEndPoint.y+y)/3);
						}
						else
						{
							if (endAngle - mStartAngle >= 180)
							{
								if (endAngle - mStartAngle == 360)
									centerYellowPoint.set(x, y);
								else if (endAngle - mStartAngle >= 180)
								{
									if (normalPer < 90)
									{
										if (normalPer == 50)
											centerYellowPoint.set((int)(x*.7), (y+y)/2);
										else
											centerYellowPoint.set(x, (y+y+y)/2);
									}
									else
										centerYellowPoint.set((int)(x/1.5), (y+y+y)/2);
								}
								else if (endAngle - mStartAngle >= 90)
									centerYellowPoint.set((int)((greenEndPoint.x+x+yellowEndPoint.x)/3.4), (greenEndPoint.y+y+yellowEndPoint.y)/3);
								else
									centerYellowPoint.set((int)((greenEndPoint.x+x+yellowEndPoint.x)/2.7), (greenEndPoint.y+y+yellowEndPoint.y)/3);
							}
							else if (endAngle - mStartAngle >= 90)
							{
								if (endAngle - mStartAngle == 360)
									centerYellowPoint.set(x, y);
								else if (endAngle - mStartAngle > 180)
									centerYellowPoint.set(x/2, (int)((greenEndPoint.y+y+yellowEndPoint.y)/2.3));
								else if (endAngle - mStartAngle == 180)
									centerYellowPoint.set((greenEndPoint.x+x+yellowEndPoint.x)/3, (greenEndPoint.y+y+yellowEndPoint.y)/3+20);
								else if (endAngle - mStartAngle > 90)
									centerYellowPoint.set((int)((greenEndPoint.x+x+yellowEndPoint.x)/2.5), (int)((greenEndPoint.y+y+yellowEndPoint.y)/2.6));
								else if (endAngle - mStartAngle == 90)
									centerYellowPoint.set((int)((greenEndPoint.x+x+yellowEndPoint.x)/2.8), (int)((greenEndPoint.y+y+yellowEndPoint.y)/2.6));
								else
									centerYellowPoint.set((greenEndPoint.x+x+yellowEndPoint.x+10)/3, (greenEndPoint.y+y+yellowEndPoint.y)/3);
							}
							else if (endAngle - mStartAngle == 0)
							{
								if (endAngle - mStartAngle == 360)
									centerYellowPoint.set(x, y);
								else if (endAngle - mStartAngle > 180)
									centerYellowPoint.set((x+x+x)/2, (y+y+y)/2);
								else if (endAngle - mStartAngle == 180)
									centerYellowPoint.set((x+x+x)/2, (y+y+y)/3);
								else if (endAngle - mStartAngle > 90)
									centerYellowPoint.set((x+x+x)/2, (greenEndPoint.y/yellowEndPoint.y+y)/3);
								else if (endAngle - mStartAngle == 90)
									centerYellowPoint.set((int)((greenEndPoint.x+x+yellowEndPoint.x)/2.4), (greenEndPoint.y/yellowEndPoint.y+y)/3);
								else
									centerYellowPoint.set((int)((greenEndPoint.x+x+yellowEndPoint.x)/2.6), (greenEndPoint.y/yellowEndPoint.y+y)/3);
							}
							else
							{
								if (endAngle - mStartAngle == 360)
									centerYellowPoint.set(x, y);
								else if (endAngle - mStartAngle > 270)
									centerYellowPoint.set((greenEndPoint.x+x+yellowEndPoint.x)/3, (y+y+y)/2);
								else if (endAngle - mStartAngle > 180)
									centerYellowPoint.set((int)((greenEndPoint.x+x+yellowEndPoint.x)/2.5), (int)((greenEndPoint.y+y+yellowEndPoint.y)/1.5));
								else if (endAngle - mStartAngle == 180)
									centerYellowPoint.set((greenEndPoint.x+x+yellowEndPoint.x)/2, (int)((greenEndPoint.y+y+yellowEndPoint.y)/2.6));
								else if (endAngle - mStartAngle >= 90)
									centerYellowPoint.set((int)((greenEndPoint.x+x+yellowEndPoint.x)/1.5), (int)((greenEndPoint.y+y+yellowEndPoint.y)/2.2));
								else
									centerYellowPoint.set((int)((greenEndPoint.x+x+yellowEndPoint.x)/2.8), (greenEndPoint.y+y+yellowEndPoint.y)/3);
							}
						}
					}
					else if (mPieItems.indexOf(item) == 2)
					{
						// The high label's point is built from yellowEndPoint, the end of the
						// second slice.
						valueRed = String.valueOf(highPer);													// (7) 取得百分比
						redEndPoint = GetArcPoint(mOvals, mStartAngle + mSweep);
						if (endAngle - mStartAngle >= 320)
							centerRedPoint.set((int)((yellowEndPoint.x + x + redEndPoint.x)/2.3), (int)((yellowEndPoint.y + y + redEndPoint.y)/1.5));
						else if (endAngle - mStartAngle == 360)
							centerRedPoint.set(x, y);
						else if (endAngle - mStartAngle > 180)
							centerRedPoint.set(x/2, (y+y+y)/3);
						else if (endAngle - mStartAngle == 180)
							centerRedPoint.set((x+x)/3, (y+0+(y+y))/3);
						else if (endAngle - mStartAngle > 90)
							centerRedPoint.set((yellowEndPoint.x + x + redEndPoint.x)/4, (int)((yellowEndPoint.y + y + redEndPoint.y)/2.5));
						else if (endAngle - mStartAngle == 90)
							centerRedPoint.set((int)((yellowEndPoint.x + x + redEndPoint.x)/3.4), (yellowEndPoint.y + y + redEndPoint.y)/3);
						else
							centerRedPoint.set((yellowEndPoint.x + x + redEndPoint.x)/3, (int)((yellowEndPoint.y + y + redEndPoint.y)/2.7));
					}
				}
				// Advances the start angle even for a zero sweep, so the next slice begins where
				// this one ended.
				mStartAngle += mSweep;														// (8) 繪圖角度
			}
			// The width is measured for "99%", so every label is shifted left by the same
			// half-width whatever its digits.
			float textWidth = GuiUtils.calTextWidth("99%", mPaintText);
			float textHeight= GuiUtils.calTextHeight(mPaintText);
			if (valueGreen.length() > 0)
			{
				// The normal label uses its point's y as the baseline, while the low and high
				// labels are pushed down by half the text height.
				canvas.drawText(valueGreen + "%", centerGreenPoint.x -textWidth/2, centerGreenPoint.y, mPaintText);		// (9) 畫 Normal 百分比
			}
			
			if (valueYellow.length() > 0)
			{
				canvas.drawText(valueYellow + "%", centerYellowPoint.x -textWidth/2, centerYellowPoint.y+textHeight/2, mPaintText);	// (10) 畫 Low 百分比
			}
			
			if (valueRed.length() > 0)
			{
				canvas.drawText(valueRed + "%", centerRedPoint.x -textWidth/2, centerRedPoint.y+textHeight/2, mPaintText);				// (11) 畫 High 百分比
			}
			
			// Marks the data as drawn; later invalidations draw it again.
			mState	= IS_DRAW;
		}
	}
	
	//***********************************************************
	// Point on the edge of the oval at the given angle (degrees)
	//***********************************************************
	private Point GetArcPoint(RectF oval, double angle)
	{
		Point pt		= new Point();
		// Semi-axes are truncated to whole pixels before the ellipse radius is computed.
		long lRadiusX	= (long)Math.abs((oval.right - oval.left) / 2f);
		long lRadiusY	= (long)Math.abs((oval.bottom - oval.top) / 2f);
		
		// The ellipse's radius at the angle; sin and cos take the angle in radians.
		double dRadius = lRadiusX*lRadiusY*1.0/Math.sqrt(Math.sin(Math.PI/180*angle)*Math.sin(Math.PI/180*angle)*(lRadiusX*lRadiusX)+Math.cos(Math.PI/180*angle)*Math.cos(Math.PI/180*angle)*(lRadiusY*lRadiusY));
		
		double dRadioX	= Math.cos(Math.PI/180*angle);
		double dRadioY	= Math.sin(Math.PI/180*angle);
		// Casting to long truncates toward zero; in the example, 90 * cos(270 degrees) becomes 0
		// and 90 * sin gives -90, so the point is (100, 10), the top of the oval.
		long lOffsetX	= (long)(dRadius*dRadioX);
		long lOffsetY	= (long)(dRadius*dRadioY);
		pt.x = (int)(oval.left + lRadiusX + lOffsetX);
		pt.y = (int)(oval.top + lRadiusY + lOffsetY);
		
		return pt;
	}
}
