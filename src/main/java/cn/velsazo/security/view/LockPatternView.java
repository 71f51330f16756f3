/*
 * Draws a 3x3 grid of rings as a square view and turns touches into an ordered list of cells. A
 * touch-down clears the old pattern, each down or move point (including batched historical points)
 * that lands near a free cell's centre appends that cell, and lifting the finger reports the
 * finished list; mChosen mirrors mPattern, so a cell is taken at most once. Listeners get copies
 * of the list, and patterns are stored as digit strings through patternToString and
 * stringToPattern. The display mode only sets the colour of chosen cells and of the joining line.
 */
package cn.velsazo.security.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A 3x3 gesture lock grid. The user draws a pattern by touching and dragging over the cells.
 */
public class LockPatternView extends View {

    private static final int COLOR_NORMAL = Color.LTGRAY;
    private static final int COLOR_CORRECT = Color.rgb(0x33, 0xB5, 0xE5);
    private static final int COLOR_WRONG = Color.RED;

    /** A cell of the grid, row and column in 0..2. */
    public static class Cell {
        private final int row;
        private final int column;

        /**
         * Out-of-range values throw, so every Cell maps to exactly one digit 0..8.
         */
        public Cell(int row, int column) {
            if (row < 0 || row > 2 || column < 0 || column > 2) {
                throw new IllegalArgumentException("row and column must be in 0..2");
            }
            this.row = row;
            this.column = column;
        }

        public int getRow() {
            return row;
        }

        public int getColumn() {
            return column;
        }

        @Override
        public boolean equals(Object o) {
            if (!(o instanceof Cell)) {
                return false;
            }
            Cell c = (Cell) o;
            return row == c.row && column == c.column;
        }

        @Override
        public int hashCode() {
            // Gives each of the nine cells its own value 0..8, the same number patternToString
            // writes.
            return row * 3 + column;
        }

        @Override
        public String toString() {
            return "(row=" + row + ",column=" + column + ")";
        }
    }

    public interface OnPatternListener {
        void onPatternStart();

        void onPatternCleared();

        /**
         * Each call gets a fresh copy, so a listener may keep or change it without affecting the
         * view.
         */
        void onPatternCellAdded(List<Cell> pattern);

        /**
         * Sent only on finger lift, and only when at least one cell was chosen.
         */
        void onPatternDetected(List<Cell> pattern);
    }

    public enum DisplayMode {
        Correct, Wrong
    }

    /**
     * Chosen cells in touch order; mChosen marks the same cells by row and column for quick lookup
     * while hit-testing and drawing.
     */
    private final List<Cell> mPattern = new ArrayList<Cell>();
    private final boolean[][] mChosen = new boolean[3][3];
    private OnPatternListener mListener;
    private DisplayMode mDisplayMode = DisplayMode.Correct;
    private boolean mInputEnabled = true;
    private boolean mDrawPath = true;
    private boolean mInProgress = false;
    /**
     * -1 means no finger position; onDraw then skips the line to the finger.
     */
    private float mTouchX = -1;
    private float mTouchY = -1;

    private final Paint mCirclePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mDotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mPathPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path mPath = new Path();
    private final float mDensity;

    public LockPatternView(Context context) {
        this(context, null);
    }

    public LockPatternView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Sizes below are in dp scaled by density, e.g. a 2 dp stroke is 6 px at density 3.
        mDensity = context.getResources().getDisplayMetrics().density;
        mCirclePaint.setStyle(Paint.Style.STROKE);
        mCirclePaint.setStrokeWidth(2 * mDensity);
        mDotPaint.setStyle(Paint.Style.FILL);
        mPathPaint.setStyle(Paint.Style.STROKE);
        mPathPaint.setStrokeWidth(4 * mDensity);
        mPathPaint.setStrokeCap(Paint.Cap.ROUND);
        mPathPaint.setStrokeJoin(Paint.Join.ROUND);
    }

    public void setOnPatternListener(OnPatternListener listener) {
        mListener = listener;
    }

    public void setDisplayMode(DisplayMode mode) {
        mDisplayMode = mode;
        invalidate();
    }

    public void clearPattern() {
        // Also resets the display mode to Correct.
        resetPattern();
        invalidate();
        if (mListener != null) {
            mListener.onPatternCleared();
        }
    }

    public void enableInput() {
        mInputEnabled = true;
    }

    public void disableInput() {
        mInputEnabled = false;
    }

    public void setDrawPath(boolean drawPath) {
        mDrawPath = drawPath;
        invalidate();
    }

    /** Encodes each cell as the digit row * 3 + column. */
    public static String patternToString(List<Cell> pattern) {
        // Null gives an empty string; e.g. cells (0,0), (1,1), (2,2) give "048".
        if (pattern == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder(pattern.size());
        for (Cell cell : pattern) {
            sb.append((char) ('0' + cell.getRow() * 3 + cell.getColumn()));
        }
        return sb.toString();
    }

    /** Inverse of {@link #patternToString(List)}; characters other than 0..8 are ignored. */
    public static List<Cell> stringToPattern(String string) {
        List<Cell> result = new ArrayList<Cell>();
        if (string == null) {
            return result;
        }
        for (int i = 0; i < string.length(); i++) {
            // '5' gives 5, which is cell (1,2); any other character gives a value outside 0..8 and
            // is skipped.
            int n = string.charAt(i) - '0';
            if (n >= 0 && n <= 8) {
                result.add(new Cell(n / 3, n % 3));
            }
        }
        return result;
    }

    private void resetPattern() {
        mPattern.clear();
        for (boolean[] row : mChosen) {
            Arrays.fill(row, false);
        }
        // A new pattern always starts in Correct mode, dropping any earlier Wrong.
        mDisplayMode = DisplayMode.Correct;
        mInProgress = false;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int wMode = MeasureSpec.getMode(widthMeasureSpec);
        int hMode = MeasureSpec.getMode(heightMeasureSpec);
        int w = MeasureSpec.getSize(widthMeasureSpec);
        int h = MeasureSpec.getSize(heightMeasureSpec);
        int size;
        // Always square: with no limits 240 dp, e.g. 480 px at density 2; with one limit, that
        // size; otherwise the smaller of the two.
        if (wMode == MeasureSpec.UNSPECIFIED && hMode == MeasureSpec.UNSPECIFIED) {
            size = (int) (240 * mDensity);
        } else if (wMode == MeasureSpec.UNSPECIFIED) {
            size = h;
        } else if (hMode == MeasureSpec.UNSPECIFIED) {
            size = w;
        } else {
            size = Math.min(w, h);
        }
        setMeasuredDimension(size, size);
    }

    private float cellWidth() {
        // Width of one of three columns inside the padding; zero or less before layout.
        return (getWidth() - getPaddingLeft() - getPaddingRight()) / 3f;
    }

    private float cellHeight() {
        return (getHeight() - getPaddingTop() - getPaddingBottom()) / 3f;
    }

    private float centerX(int column) {
        return getPaddingLeft() + cellWidth() * (column + 0.5f);
    }

    private float centerY(int row) {
        return getPaddingTop() + cellHeight() * (row + 0.5f);
    }

    /** Returns the cell whose centre lies within a third of the cell size of (x, y), or null. */
    private Cell hitCell(float x, float y) {
        float cw = cellWidth();
        float ch = cellHeight();
        // Before layout, or with padding larger than the view, there is no grid to hit.
        if (cw <= 0 || ch <= 0) {
            return null;
        }
        // floor rather than a cast, so a point left of or above the grid gives -1 and is rejected,
        // not rounded to 0.
        int column = (int) Math.floor((x - getPaddingLeft()) / cw);
        int row = (int) Math.floor((y - getPaddingTop()) / ch);
        if (row < 0 || row > 2 || column < 0 || column > 2) {
            return null;
        }
        float dx = x - centerX(column);
        float dy = y - centerY(row);
        // Example: 300 px wide with no padding gives cw 100 and a radius of about 33; x=160 sits
        // 10 px from column 1's centre at 150 and hits, while x=190 sits 40 px off and misses, so
        // gaps between rings pick nothing.
        float radius = Math.min(cw, ch) / 3f;
        return dx * dx + dy * dy <= radius * radius ? new Cell(row, column) : null;
    }

    /** Adds the cell under (x, y) if it is not chosen yet; starts the pattern if needed. */
    private void detectCell(float x, float y) {
        Cell cell = hitCell(x, y);
        // Already chosen cells are skipped, so passing over a cell again adds nothing.
        if (cell == null || mChosen[cell.row][cell.column]) {
            return;
        }
        // The first hit cell, not the touch-down, starts the pattern, so a press between cells
        // sends no onPatternStart.
        if (!mInProgress) {
            mInProgress = true;
            if (mListener != null) {
                mListener.onPatternStart();
            }
        }
        mChosen[cell.row][cell.column] = true;
        mPattern.add(cell);
        if (mListener != null) {
            mListener.onPatternCellAdded(new ArrayList<Cell>(mPattern));
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Touches are still consumed while input is off, so they do not reach views underneath.
        if (!mInputEnabled || !isEnabled()) {
            return true;
        }
        float x = event.getX();
        float y = event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Each new press discards any pattern still shown.
                resetPattern();
                detectCell(x, y);
                break;
            case MotionEvent.ACTION_MOVE:
                // Batched points between events are checked in order, so a fast swipe does not
                // skip the cells it crossed.
                for (int i = 0; i < event.getHistorySize(); i++) {
                    detectCell(event.getHistoricalX(i), event.getHistoricalY(i));
                }
                detectCell(x, y);
                break;
            case MotionEvent.ACTION_UP:
                // Clears the finger position so no trailing line is drawn after lift.
                x = y = -1;
                if (mInProgress) {
                    mInProgress = false;
                    // The pattern stays shown after lift until the next press or clearPattern.
                    if (!mPattern.isEmpty() && mListener != null) {
                        mListener.onPatternDetected(new ArrayList<Cell>(mPattern));
                    }
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                x = y = -1;
                // A cancelled gesture is dropped and reported as cleared, not detected.
                if (mInProgress) {
                    clearPattern();
                }
                break;
            default:
                break;
        }
        mTouchX = x;
        mTouchY = y;
        invalidate();
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cw = cellWidth();
        float ch = cellHeight();
        if (cw <= 0 || ch <= 0) {
            return;
        }
        float radius = Math.min(cw, ch) / 3f;
        // Chosen cells and the line share one colour: COLOR_WRONG in Wrong mode, COLOR_CORRECT
        // otherwise.
        int color = mDisplayMode == DisplayMode.Wrong ? COLOR_WRONG : COLOR_CORRECT;

        // Line between chosen cells, following the finger while drawing.
        if (mDrawPath && !mPattern.isEmpty()) {
            mPath.rewind();
            for (int i = 0; i < mPattern.size(); i++) {
                Cell c = mPattern.get(i);
                if (i == 0) {
                    mPath.moveTo(centerX(c.column), centerY(c.row));
                } else {
                    mPath.lineTo(centerX(c.column), centerY(c.row));
                }
            }
            // The line runs on to the finger only during a gesture and while a position is known.
            if (mInProgress && mTouchX >= 0 && mTouchY >= 0) {
                mPath.lineTo(mTouchX, mTouchY);
            }
            mPathPaint.setColor(color);
            // Alpha 160 of 255 keeps the line partly see-through, so the rings show beneath it.
            mPathPaint.setAlpha(160);
            canvas.drawPath(mPath, mPathPaint);
        }

        // Cells: grey ring when idle, coloured ring with a filled dot when chosen.
        for (int row = 0; row < 3; row++) {
            for (int column = 0; column < 3; column++) {
                float cx = centerX(column);
                float cy = centerY(row);
                boolean chosen = mChosen[row][column];
                mCirclePaint.setColor(chosen ? color : COLOR_NORMAL);
                canvas.drawCircle(cx, cy, radius, mCirclePaint);
                mDotPaint.setColor(chosen ? color : COLOR_NORMAL);
                // Chosen dots are a third of the ring radius, idle ones a sixth.
                canvas.drawCircle(cx, cy, chosen ? radius / 3f : radius / 6f, mDotPaint);
            }
        }
    }
}
