/*
 * Draws a square five-by-five grid with two chains of segments over it, one from the reference
 * angles and one from the live data angles of a DataChar. Each chain starts at the bottom centre
 * of the grid and adds one cell-length segment per angle, with 0 degrees pointing up, and
 * buildPath smooths the points into quadratic curves. SetDataSource stores the source and
 * recomputes the reference chain only when CompareRef reports a change, while onDraw rebuilds
 * sizes and the data chain every frame. SendAlarm sets a level from 1 to 5 that opens a red-backed
 * gap in the data curve.
 */
package com.privizo.TruPosture;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;

import com.privizo.TruPosture.Bluetooth.Profiles.Truposture.DataChar;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public class TruPostureView extends View {
	
	
	public static class ADPoint {
	    public float x, y;

	    /**
	     * Orders by x scaled by 1000 and truncated, so points closer than 0.001 in x compare as
	     * equal; e.g. 1.0005 vs 1.0 gives (int)0.5 = 0.
	     */
	    public static final Comparator<ADPoint> X_COMPARATOR = new Comparator<ADPoint>()
	    {
	        public int compare(ADPoint lhs, ADPoint rhs) {
	            return (int)(1000*lhs.x - 1000*rhs.x);
	        }
	    };

	    public ADPoint(float x, float y) {
	        this.x = x;
	        this.y = y;
	    }

	    public ADPoint()
	    {

	    }

	    @Override
	    public String toString() {
	        return "(" + x + ", " + y + ")";
	    }
	}
	
	/**
	 * Becomes true once InitializeDrawables has sized the paints and grid; UpdateData invalidates
	 * only after that.
	 */
	private boolean initialized;
	/**
	 * Shorter side of the view, set in onSizeChanged so the square grid fits; viewHeight holds the
	 * longer side and scales the alarm dash.
	 */
	private int viewWidth;
	private int viewHeight;
	
	/**
	 * Grid side in px: width less a 10 px margin on each side, rounded down to a multiple of 5,
	 * e.g. 1083 gives 1063 - 3 = 1060.
	 */
	private int bgWidth;
	
	/**
	 * One grid cell and also the length of every curve segment, e.g. 1060 / 5 = 212.
	 */
	private int segmentWidth;
	
	private Paint RefPaint;
	private Paint DataPaint;
	private Paint AlarmPaint;
    private Paint GridPaint;

    private Paint RefTextPaint;
    private Paint DataTextPaint;
    private Paint StatusTextPaint;
	
	/**
	 * Bottom centre of the grid where the reference chain starts, e.g. (540, 1070) for bgWidth
	 * 1060.
	 */
	int StartRefX;
	int StartRefY;
	
	int StartDataX;
	int StartDataY;
	
	
	private boolean connectStatus;
	
	private DataChar mySource;
	
	List<ADPoint> pointsData = new ArrayList<ADPoint>();
	List<ADPoint> pointsRef = new ArrayList<ADPoint>();
	
	/**
	 * Previous source, compared in SetDataSource to decide whether the reference points need
	 * recomputing.
	 */
	DataChar oldDataChar = new DataChar(new byte[] {0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0});

    byte mCurrentAlarm = 0;

	private Path curvePath = new Path();
	private Path curveAlarmPath = new Path();

	public TruPostureView(Context context, AttributeSet attrs) {
		super(context, attrs);
		CreateDrawables(context, attrs);
	}

	public TruPostureView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		CreateDrawables(context, attrs);
	}

	public void SetConnected(boolean status) {
		connectStatus = status;
	}
	
	@Override
	protected void onSizeChanged(int xNew, int yNew, int xOld, int yOld) {
		super.onSizeChanged(xNew, yNew, xOld, yOld);

		if (viewWidth != xNew) {
            viewWidth = (xNew > yNew)?yNew:xNew;
            viewHeight = (xNew > yNew)?xNew:yNew;
            InitializeDrawables();
		}
	}

    @Override
    protected void onMeasure (int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(widthMeasureSpec, MeasureSpec.AT_MOST));
    }
	
	/**
	 * Only allocates the paints; their colours and sizes depend on viewWidth and are set in
	 * InitializeDrawables.
	 */
	private void CreateDrawables(Context context, AttributeSet attrs) {
		
		initialized = false;
		
		GridPaint = new Paint();	
		
		RefPaint = new Paint();	
		
		DataPaint = new Paint();
		
		AlarmPaint = new Paint();
		
		StatusTextPaint = new Paint();
		
		RefTextPaint = new Paint();
		
		DataTextPaint = new Paint();
		
		
		
	}
	
	private void InitializeDrawables() {

		bgWidth = (viewWidth-20) - (viewWidth%5);
		
		StartRefX = (bgWidth/2)+10;
		StartRefY = bgWidth+10;
		
		StartDataX = (bgWidth/2)+10;
		StartDataY = bgWidth+10;
		
		// Text is 1/25 of the width but never under 10 px, e.g. 1080 gives 43.
		int textSize = max(viewWidth/25, 10);
		
		GridPaint.setColor(0xFF7F7F7F);
		// Stroke widths use integer division, e.g. 1080 / 200 = 5 px for the grid and 1080 / 40 =
		// 27 px for the curves.
		GridPaint.setStrokeWidth(viewWidth/200);
		GridPaint.setFlags(Paint.ANTI_ALIAS_FLAG);

		DataPaint.setColor(0xFFEA9800);
		DataPaint.setStrokeWidth(viewWidth/40);
		DataPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
		DataPaint.setStrokeCap(Paint.Cap.ROUND);
		DataPaint.setStyle(Paint.Style.STROKE);
		DataPaint.setAntiAlias(true);
        DataPaint.setAlpha(200);

		RefPaint.setColor(0xFF007CC3);
		RefPaint.setStrokeWidth(viewWidth/40);
		RefPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
		RefPaint.setStrokeCap(Paint.Cap.ROUND);
		RefPaint.setStyle(Paint.Style.STROKE);
		RefPaint.setAntiAlias(true);
        RefPaint.setAlpha(200);

		AlarmPaint.setColor(0xFFFF0000);
		AlarmPaint.setStrokeWidth(viewWidth/40);
		AlarmPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
		AlarmPaint.setStrokeCap(Paint.Cap.ROUND);
		AlarmPaint.setStyle(Paint.Style.STROKE);
		AlarmPaint.setAntiAlias(true);
        AlarmPaint.setAlpha(200);
		
		RefTextPaint.setColor(0xFF60B0FF);
		RefTextPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
		RefTextPaint.setTextAlign(Paint.Align.RIGHT);
		RefTextPaint.setTextSize(textSize);
		RefTextPaint.setTypeface(Typeface.DEFAULT_BOLD);
		
		DataTextPaint.setColor(0xFFEA9800);
		DataTextPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
		DataTextPaint.setTextAlign(Paint.Align.RIGHT);
		DataTextPaint.setTextSize(textSize);
		DataTextPaint.setTypeface(Typeface.DEFAULT_BOLD);
		
		StatusTextPaint.setColor(0xBF70FF70);
		StatusTextPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
		StatusTextPaint.setTextAlign(Paint.Align.LEFT);
		StatusTextPaint.setTextSize(textSize);
		StatusTextPaint.setTypeface(Typeface.DEFAULT_BOLD);
		
		segmentWidth = bgWidth/5;
		
		initialized = true;
		
		return;
	}
	
	public void UpdateData() {
		connectStatus = true;
		if (initialized) invalidate();
	}

    /**
     * Reference points use the start point and segment width current at this call; onDraw does not
     * recompute them, unlike the data points.
     */
    public void SetDataSource(DataChar Source) {
		mySource = Source;
		if (!mySource.CompareRef(oldDataChar))	CalculateRefPoints();
		oldDataChar = mySource;
	}

    // Alarm codes 0xA0-0xA4 and 0x80-0x84 map to levels 1-5; anything else clears the alarm
    public void SendAlarm(byte alarm) {
        if (alarm==(byte)0xA0 || alarm==(byte)0xA1||alarm==(byte)0xA2||alarm==(byte)0xA3 || alarm==(byte)0xA4 ) {
            // 0xA0 + 0x60 wraps to 0 in a byte, so 0xA0 gives 1 and 0xA4 gives 5; 0x80 to 0x84
            // likewise give 1 to 5 below.
            mCurrentAlarm = (byte)(alarm + 0x60 + 1);
        } else if (alarm==(byte)0x80 || alarm==(byte)0x81||alarm==(byte)0x82||alarm==(byte)0x83 || alarm==(byte)0x84 ) {
            mCurrentAlarm = (byte)(alarm - 0x80 + 1);
        } else
            mCurrentAlarm = 0;
        invalidate();
    }
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

        Rect ourRect = new Rect();
        ourRect.set(0, 0, canvas.getWidth(), canvas.getWidth());
        Paint ourPaint = new Paint();
        ourPaint.setColor(0xFFEEEEEE);
        ourPaint.setStyle(Paint.Style.FILL);
        canvas.drawRect(ourRect, ourPaint);
        InitializeDrawables();


		DrawGrid(canvas);

		// Curves need both a connection and a source; the reference curve is drawn first so the
		// data curve lies on top.
		if (connectStatus && mySource != null){
			CalculateDataPoints();
			drawCurve(pointsRef,canvas,RefPaint,false);
			drawCurve(pointsData,canvas,DataPaint,true);
			DrawAngles(canvas);
		}
		
		// Drawn last so the dark frame covers any part of a curve that runs past the grid.
		DrawBorder(canvas);
	}
	
	private void DrawGrid(Canvas canvas) {
		
		// Six lines each way at 10 + k * segmentWidth make the five cells; the last sits at
		// bgWidth + 10.
		for (int gridIndex = 0; gridIndex < 6;gridIndex++)
		{
			canvas.drawLine(10, (segmentWidth * gridIndex)+10, viewWidth-10, (segmentWidth * gridIndex)+10, GridPaint);
			canvas.drawLine((segmentWidth * gridIndex)+10, 10, (segmentWidth * gridIndex)+10, viewWidth-10, GridPaint);
		}
		return;
	}
	
	private void CalculateDataPoints()
	{
		int currentDataX;
		int currentDataY;
		
		int newDataX;
		int newDataY;
		
		currentDataX = StartDataX;
		currentDataY = StartDataY;
		
		pointsData.clear();
		pointsData.add(new ADPoint(currentDataX, currentDataY));

		// Yields getPoints() + 1 points; each step truncates to int, so rounding error builds up
		// along the chain.
		for (int Index = 0; Index < mySource.getPoints();Index++)
		{
			// Sine moves x and cosine is subtracted from y because screen y grows downward, so 0
			// points up and 90 right; e.g. 30 degrees with segment 212 from (540, 1070) gives
			// (646, 887).
			newDataX = currentDataX+(int)(segmentWidth*Math.sin((mySource.GetDataAngle(Index) * ((Math.PI*2)/360))));
			newDataY = currentDataY-(int)(segmentWidth*Math.cos((mySource.GetDataAngle(Index) * ((Math.PI*2)/360))));
			pointsData.add(new ADPoint(newDataX,newDataY));
			currentDataX = newDataX;
			currentDataY = newDataY;
        }
	}
	
	public void CalculateRefPoints()
	{
		int currentRefX;
		int currentRefY;
		
		int newRefX;
		int newRefY;
		
		currentRefX = StartRefX;
		currentRefY = StartRefY;
		
		pointsRef.clear();
		pointsRef.add(new ADPoint(currentRefX, currentRefY));

		for (int Index = 0; Index < mySource.getPoints();Index++)
		{
			newRefX = currentRefX+(int)(segmentWidth*Math.sin((mySource.GetRefAngle(Index) * ((Math.PI*2)/360))));
			newRefY = currentRefY-(int)(segmentWidth*Math.cos((mySource.GetRefAngle(Index) * ((Math.PI*2)/360))));
			pointsRef.add(new ADPoint(newRefX,newRefY));
			currentRefX = newRefX;
			currentRefY = newRefY;
        }
	}
	
	private void DrawBorder(Canvas canvas) {
		
		Paint cornerPaint = new Paint();
		cornerPaint.setStyle(Paint.Style.FILL);
		cornerPaint.setColor(0xFF202020);
		
		RectF rect = new RectF(0,0,viewWidth,9);
		canvas.drawRect(rect, cornerPaint);
		
		RectF rect2 = new RectF(0,0,9,viewWidth);
		canvas.drawRect(rect2, cornerPaint);
		
		RectF rect3 = new RectF((bgWidth+11),0,viewWidth,viewWidth);
		canvas.drawRect(rect3, cornerPaint);

        RectF rect4 = new RectF(0,(bgWidth+11),viewWidth,viewWidth);
        canvas.drawRect(rect4, cornerPaint);
		
	}
	
	private void DrawAngles(Canvas canvas) {
		int x;
		int y;
		
		String number;

		// Row Index shows angle 4 - Index, so the top row prints the angle at index 4 and the
		// bottom row the first one.
		for (int Index = mySource.getPoints()-1; Index >=0;Index--)
		{
			x = (segmentWidth/2)+10;
			y = (segmentWidth * Index)+10+(int)(segmentWidth * 0.6);
			
			number = String.valueOf((int)(mySource.GetDataAngle(4-Index)));
			
			canvas.drawText(number, x, y, DataTextPaint);
		}
		
		for (int Index = mySource.getPoints()-1; Index >=0;Index--)
		{
			// Reference labels end a third of a cell in from the right edge; data labels end half
			// a cell in from the left.
			x = (viewWidth-10)-(segmentWidth/3);
			y = (segmentWidth * Index)+10+(int)(segmentWidth * 0.6);
			
			number = String.valueOf((int)(mySource.GetRefAngle(4-Index)));
			
			canvas.drawText(number, x, y, RefTextPaint);
		}
	}

	private int max(int a, int b) {
		if (a > b) return a;
		else return b;
	}
	
	/**
	 * Uses each point as a quadratic control point ending at the midpoint to the next, then a
	 * final segment to the last point; for A, B, C that is moveTo A, mid AB, mid BC, then C.
	 */
	private void buildPath(List<ADPoint> points, Path path) {

		path.reset();        
		if (points.size() >= 1) {
			path.moveTo(points.get(0).x, points.get(0).y);
			
			int pointSize = points.size();
			
			for (int i = 0; i < points.size() - 1; i++)
			{
				path.quadTo(points.get(i).x, points.get(i).y, 
						(points.get(i).x + points.get(i+1).x) / 2.0f,
								(points.get(i).y + points.get(i+1).y) / 2.0f);
			}

			path.quadTo(points.get(pointSize - 1).x, points.get(pointSize - 1).y, points.get(pointSize - 1).x, points.get(pointSize - 1).y);
		}	
	}
	
	/**
	 * Builds just the piece around point section: starts at point section-1 and adds two smoothed
	 * segments ending midway between section and section+1, so section must be at least 1 and
	 * section+1 a valid index.
	 */
	private void buildPath(List<ADPoint> points, Path path, int section) {

		path.reset();        
		if (points.size() >= 1) {
			path.moveTo(points.get((section-1)).x, points.get((section-1)).y);
			
			int pointSize = points.size();
			
			for (int k = ((section-1)); k < (section+1); k++)
			{
				path.quadTo(points.get(k).x, points.get(k).y, 
						(points.get(k).x + points.get(k+1).x) / 2.0f,
								(points.get(k).y + points.get(k+1).y) / 2.0f);
			}
		}	
	}

    private void drawCurve(List<ADPoint> points, Canvas canvas, Paint paint, boolean showAlarm) {
        buildPath(points, curvePath);
        buildPath(points, curveAlarmPath);
        if (mCurrentAlarm != 0 && showAlarm) {
            // Solid for viewHeight/5 * (5 - level), a gap of viewHeight/5, then 2000 solid; e.g.
            // height 1920 at level 2 gives 1152 solid then a 384 gap, so higher levels move the
            // gap toward the chain's start.
            float[] intervals = new float[]{viewHeight/5*(5-mCurrentAlarm), viewHeight/5, 2000, 0};

            DashPathEffect dp = new DashPathEffect(intervals, 0);
            paint.setPathEffect(dp);
        } else {
            // Outside an alarm a 2000-on, 0-off pattern replaces any alarm dash left on the paint.
            DashPathEffect dp = new DashPathEffect(new float[]{2000,0}, 0);
            paint.setPathEffect(dp);
        }
        // The alarm path goes first, and only under the data curve during an alarm, so the main
        // curve hides it everywhere except inside the dash gap.
        if (mCurrentAlarm != 0 && showAlarm)
            canvas.drawPath(curveAlarmPath, AlarmPaint);
        canvas.drawPath(curvePath, paint);
    }

    public  void InitializePointList(ADPoint[] points,List<ADPoint> originalList) {
        ADPoint[] pointsArray = new ADPoint[originalList.size()];
    }
}
