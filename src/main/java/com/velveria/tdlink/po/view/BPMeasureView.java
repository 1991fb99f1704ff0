package com.velveria.tdlink.po.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.velveria.tdlink.po.R;

import java.util.ArrayList;
import java.util.List;

/**
 * A scrolling line graph of the most recent readings, drawn on top of the ImageView content.
 */
public class BPMeasureView extends ImageView {
    private Paint mMeasurePaint;
    private float mMeasureLineWidth;
    private int mMeasureMin;
    private int mMeasureMax;
    private int mMeasureLineColor;
    private int mMeasurePointCount;
    private List<Integer> mRecords;
    
    
    public BPMeasureView(Context context) {
        super(context);
        initAttrs(context, null);
        init();
    }
    
    public BPMeasureView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initAttrs(context, attrs);
        init();
    }
    
    public BPMeasureView(Context context, AttributeSet attrs, int defStyle) {
    	super(context, attrs, defStyle);
    	initAttrs(context, attrs);
    	init();
    }

    private void init(){
        // The paint reads the color and width fields, so initAttrs runs first. The one-argument
        // constructor passes no attributes and gets the defaults.
        initMeasurePaint();
        mRecords = new ArrayList<Integer>();
    }
    

    private void initAttrs(Context context, AttributeSet attrs) {
    	TypedArray at =  context.getTheme().obtainStyledAttributes(attrs, R.styleable.BPMeasureView, 0, 0);
    	try {
	    	// The defaults apply when an attribute is absent from the layout.
	    	mMeasureLineWidth = at.getDimension(R.styleable.BPMeasureView_measureLineWidth, 2);
	    	mMeasureLineColor = at.getColor(R.styleable.BPMeasureView_measureLineColor, context.getResources().getColor(R.color.white));
	    	mMeasureMin = at.getInt(R.styleable.BPMeasureView_measureMin, 0);
	    	mMeasureMax = at.getInt(R.styleable.BPMeasureView_measureMax, 300);  //TODO Hardcode
	    	mMeasurePointCount = at.getInt(R.styleable.BPMeasureView_measurePointCount, 300);  //TODO Hardcode
    	}
    	finally {
    		// The TypedArray must be recycled even if a read throws.
    		at.recycle();
    	}
    }
    

    private void initMeasurePaint() {
        mMeasurePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mMeasurePaint.setStyle(Paint.Style.FILL_AND_STROKE);
        mMeasurePaint.setColor(mMeasureLineColor);
        mMeasurePaint.setStrokeWidth(mMeasureLineWidth);
    }
    

    public void updateMeasureRecord(int value) {
        // Once the buffer holds mMeasurePointCount values, the oldest (last) entry is dropped
        // before the new one is prepended. Index 0 is always the newest reading.
        if(mRecords.size() == mMeasurePointCount){
            mRecords.remove(mMeasurePointCount-1);
        }
        mRecords.add(0, value);
        
        // redraw the graph
        invalidate();
    }
    

    @Override
    protected void onDraw( Canvas canvas ) {
        super.onDraw( canvas );
        
        // is there any data to show?
        if(mRecords != null)
        {
            // how 'wide' is a single data point?
            float pointWidth = (float)getWidth() / mMeasurePointCount;
            
            // how 'high' is a single data point?
            float pointHeight = (float)getHeight() / (mMeasureMax - mMeasureMin);            
            
            // draw all the lines
            int finalPointIndex = mRecords.size() - 2;
            for( int i = 0; i < mRecords.size(); i++ )
            {
                // Each segment joins point i to point i+1, so the last index that starts a line is
                // size-2. With fewer than two records nothing is drawn.
                if(mRecords.size() >= 2 && i <= finalPointIndex){                    
                    // draw a line between the two points
                    float startX = getWidth() - (i * pointWidth);
                    // Index 0 is drawn at the right edge and older values step left by pointWidth.
                    // For example, a 600px-wide view with 300 points gives 2px per step.
                    float startY = getHeight() - ((mRecords.get(i) - mMeasureMin) * pointHeight);
                    float stopX = getWidth() - ((i + 1) * pointWidth);
                    float stopY = getHeight() - ((mRecords.get(i + 1) - mMeasureMin) * pointHeight);
                    canvas.drawLine(startX, startY, stopX, stopY, mMeasurePaint);
                }
            }
        }
    }
}
