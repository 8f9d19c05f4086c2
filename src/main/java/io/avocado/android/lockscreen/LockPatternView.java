/*
 * Turns touches on a square 3x3 grid of dots into an ordered list of shared Cell objects and draws
 * that list as dots joined by lines. A touch down clears any old pattern, moves add each newly hit
 * dot (plus a dot jumped over on a straight line), and lifting the finger hands the finished list
 * to the OnPatternListener. The pattern list and the drawLookup grid always change together, so
 * the grid answers "is this cell used?" without scanning the list. Callers show a stored or failed
 * pattern with setPattern, and compare attempts by the digit string from patternToString.
 */
package io.avocado.android.lockscreen;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * A 3x3 grid of dots the user drags a finger across. The cells touched, in order, are the pattern.
 * A pattern is stored as the string of its cell numbers (row * 3 + column), e.g. "0148".
 */
public class LockPatternView extends View
{
    private static final int GRID = 3;
    private static final long ANIMATE_CELL_MILLIS = 500;
    private static final int COLOR_DOT = 0xFFBBBBBB;
    private static final int COLOR_CORRECT = 0xFF6B9B37;
    private static final int COLOR_WRONG = 0xFFCC0000;

    /**
     * One dot of the grid. The nine cells are shared, so cells can be compared by reference.
     */
    public static class Cell
    {
        private static final Cell[][] sCells = new Cell[GRID][GRID];

        static {
            for (int row = 0; row < GRID; row++) {
                for (int column = 0; column < GRID; column++) {
                    sCells[row][column] = new Cell (row, column);
                }
            }
        }

        private final int row;
        private final int column;

        private Cell (int row, int column)
        {
            this.row = row;
            this.column = column;
        }

        /**
         * Row and column must each be 0 to 2, or the array lookup throws.
         */
        public static Cell of (int row, int column)
        {
            return sCells[row][column];
        }

        public int getRow ()
        {
            return row;
        }

        public int getColumn ()
        {
            return column;
        }

    }

    /**
     * How the current pattern is drawn: Correct while drawing, Animate replays it cell by cell,
     * Wrong shows a failed attempt.
     */
    public enum DisplayMode
    {
        Correct, Animate, Wrong
    }

    public interface OnPatternListener
    {
        void onPatternStart ();

        void onPatternCleared ();

        void onPatternCellAdded (List<Cell> pattern);

        void onPatternDetected (List<Cell> pattern);
    }

    private OnPatternListener onPatternListener;
    /**
     * The cells touched so far, in order; the same list object is passed to the listener on every
     * callback, so a listener that keeps it sees it cleared by the next touch down.
     */
    private final ArrayList<Cell> pattern = new ArrayList<Cell> (GRID * GRID);
    /**
     * True where a cell is in the pattern, so a cell is never added twice.
     */
    private final boolean[][] drawLookup = new boolean[GRID][GRID];
    private DisplayMode displayMode = DisplayMode.Correct;
    private boolean patternInProgress = false;
    /**
     * Time setPattern was called, the zero point of the Animate replay.
     */
    private long animateStart;
    /**
     * Negative means no finger is down; onDraw then draws no line to the finger.
     */
    private float touchX = -1;
    private float touchY = -1;

    private final Paint dotPaint = new Paint (Paint.ANTI_ALIAS_FLAG);
    private final Paint pathPaint = new Paint (Paint.ANTI_ALIAS_FLAG);


    public LockPatternView (Context context, AttributeSet attrs)
    {
        super (context, attrs);
        setClickable (true);
        dotPaint.setStyle (Paint.Style.FILL);
        pathPaint.setStyle (Paint.Style.STROKE);
        pathPaint.setStrokeCap (Paint.Cap.ROUND);
        pathPaint.setStrokeJoin (Paint.Join.ROUND);
    }


    public void setOnPatternListener (OnPatternListener onPatternListener)
    {
        this.onPatternListener = onPatternListener;
    }


    /**
     * Shows the given pattern in the given mode, replacing whatever is drawn.
     */
    public void setPattern (DisplayMode displayMode, List<Cell> pattern)
    {
        // The given list is copied, so later changes to the caller's list do not show here.
        this.pattern.clear ();
        this.pattern.addAll (pattern);
        clearDrawLookup ();
        for (Cell cell : pattern) {
            drawLookup[cell.getRow ()][cell.getColumn ()] = true;
        }
        this.displayMode = displayMode;
        // Restarting the clock makes an Animate replay begin again from an empty grid.
        animateStart = SystemClock.elapsedRealtime ();
        invalidate ();
    }


    public void clearPattern ()
    {
        resetPattern ();
    }


    private void resetPattern ()
    {
        pattern.clear ();
        clearDrawLookup ();
        // A touch down goes through here, so a Wrong display turns back to Correct as soon as the
        // user starts again.
        displayMode = DisplayMode.Correct;
        patternInProgress = false;
        invalidate ();
    }


    private void clearDrawLookup ()
    {
        for (int row = 0; row < GRID; row++) {
            for (int column = 0; column < GRID; column++) {
                drawLookup[row][column] = false;
            }
        }
    }


    public static String patternToString (List<Cell> pattern)
    {
        // A null pattern gives an empty string, the same as an empty pattern.
        if (pattern == null) {
            return "";
        }
        // Each cell is one digit from 0 to 8, so the string has one character per cell.
        StringBuilder builder = new StringBuilder (pattern.size ());
        for (Cell cell : pattern) {
            builder.append (cell.getRow () * GRID + cell.getColumn ());
        }
        return builder.toString ();
    }


    public static boolean patternMatchesString (List<Cell> pattern, String string)
    {
        // An empty pattern matches an empty string and returns true.
        if (pattern == null || string == null) {
            return false;
        }
        return patternToString (pattern).equals (string);
    }


    // ---------------------------------------------------------------- geometry

    private float cellWidth ()
    {
        // Padding is taken off before dividing into three equal columns.
        return (getWidth () - getPaddingLeft () - getPaddingRight ()) / (float) GRID;
    }


    private float cellHeight ()
    {
        return (getHeight () - getPaddingTop () - getPaddingBottom ()) / (float) GRID;
    }


    private float centerXForColumn (int column)
    {
        return getPaddingLeft () + column * cellWidth () + cellWidth () / 2f;
    }


    private float centerYForRow (int row)
    {
        return getPaddingTop () + row * cellHeight () + cellHeight () / 2f;
    }


    /**
     * The cell whose dot area (a circle of 0.35 of the cell size) holds the point, or null.
     */
    private Cell cellAt (float x, float y)
    {
        // With 90 px cells the radius is 31.5 px, leaving gaps between dots so a drag can pass
        // between them without hitting them.
        float hitRadius = Math.min (cellWidth (), cellHeight ()) * 0.35f;
        for (int row = 0; row < GRID; row++) {
            for (int column = 0; column < GRID; column++) {
                float dx = x - centerXForColumn (column);
                float dy = y - centerYForRow (row);
                if (dx * dx + dy * dy <= hitRadius * hitRadius) {
                    return Cell.of (row, column);
                }
            }
        }
        return null;
    }


    /**
     * Adds the cell under the point if it is not in the pattern yet. A cell jumped over on a
     * straight line (e.g. from the top left to the top right) is added first, as a finger must
     * have crossed it.
     */
    private Cell detectAndAddHit (float x, float y)
    {
        Cell cell = cellAt (x, y);
        if (cell == null || drawLookup[cell.getRow ()][cell.getColumn ()]) {
            return null;
        }
        // The first cell of a pattern has no predecessor, so nothing can have been jumped.
        if (!pattern.isEmpty ()) {
            Cell last = pattern.get (pattern.size () - 1);
            int dRow = cell.getRow () - last.getRow ();
            int dColumn = cell.getColumn () - last.getColumn ();
            // A step of one row or one column is never a jump; this leaves moves of zero or two in
            // each direction.
            if (Math.abs (dRow) != 1 && Math.abs (dColumn) != 1) {
                int middleRow = last.getRow () + dRow / 2;
                int middleColumn = last.getColumn () + dColumn / 2;
                // Both steps must be even for a cell to lie exactly halfway, e.g. (0,0) to (2,2)
                // adds (1,1); a knight's move such as (0,0) to (2,1) fails this test and adds
                // nothing. An already used middle cell is not added again.
                if ((dRow % 2 == 0) && (dColumn % 2 == 0) && !drawLookup[middleRow][middleColumn]) {
                    addCellToPattern (Cell.of (middleRow, middleColumn));
                }
            }
        }
        addCellToPattern (cell);
        return cell;
    }


    private void addCellToPattern (Cell cell)
    {
        drawLookup[cell.getRow ()][cell.getColumn ()] = true;
        pattern.add (cell);
        if (onPatternListener != null) {
            onPatternListener.onPatternCellAdded (pattern);
        }
    }


    // ---------------------------------------------------------------- touch

    @Override
    public boolean onTouchEvent (MotionEvent event)
    {
        if (!isEnabled ()) {
            return false;
        }

        switch (event.getAction ()) {
            case MotionEvent.ACTION_DOWN:
                // Every new touch starts a fresh pattern, clearing what was drawn before.
                resetPattern ();
                touchX = event.getX ();
                touchY = event.getY ();
                if (detectAndAddHit (touchX, touchY) != null) {
                    patternInProgress = true;
                    if (onPatternListener != null) {
                        onPatternListener.onPatternStart ();
                    }
                }
                invalidate ();
                return true;

            case MotionEvent.ACTION_MOVE:
                // Batched points between move events are fed in order first, so a fast drag still
                // hits every dot it passes over.
                for (int i = 0; i < event.getHistorySize (); i++) {
                    moveTo (event.getHistoricalX (i), event.getHistoricalY (i));
                }
                moveTo (event.getX (), event.getY ());
                invalidate ();
                return true;

            case MotionEvent.ACTION_UP:
                // Clearing the touch point stops the trailing line to the finger on the next draw.
                patternInProgress = false;
                touchX = -1;
                touchY = -1;
                if (!pattern.isEmpty ()) {
                    if (onPatternListener != null) {
                        // Only called when at least one cell was hit; a tap that missed every dot
                        // reports nothing.
                        onPatternListener.onPatternDetected (pattern);
                    }
                }
                invalidate ();
                return true;

            case MotionEvent.ACTION_CANCEL:
                resetPattern ();
                if (onPatternListener != null) {
                    onPatternListener.onPatternCleared ();
                }
                return true;

            default:
                // Any action not listed, including one carrying a pointer index, is not handled
                // here.
                return false;
        }
    }


    private void moveTo (float x, float y)
    {
        touchX = x;
        touchY = y;
        // A drag that began outside every dot starts the pattern on its first hit, and
        // onPatternStart fires only for that first cell.
        boolean wasEmpty = pattern.isEmpty ();
        if (detectAndAddHit (x, y) != null && wasEmpty) {
            patternInProgress = true;
            if (onPatternListener != null) {
                onPatternListener.onPatternStart ();
            }
        }
    }


    // ---------------------------------------------------------------- drawing

    @Override
    protected void onMeasure (int widthMeasureSpec, int heightMeasureSpec)
    {
        int width = getDefaultSize (getSuggestedMinimumWidth (), widthMeasureSpec);
        int height = getDefaultSize (getSuggestedMinimumHeight (), heightMeasureSpec);
        // Square, as large as both directions allow.
        int side = Math.min (width, height);
        // With no limit across, the height decides the side; with no limit down, e.g. inside a
        // vertical scroll, the width does, so the view stays square rather than taking a zero or
        // unbounded size.
        if (MeasureSpec.getMode (widthMeasureSpec) == MeasureSpec.UNSPECIFIED) {
            side = height;
        }
        else if (MeasureSpec.getMode (heightMeasureSpec) == MeasureSpec.UNSPECIFIED) {
            side = width;
        }
        setMeasuredDimension (side, side);
    }


    @Override
    protected void onDraw (Canvas canvas)
    {
        float cellSize = Math.min (cellWidth (), cellHeight ());
        float dotRadius = cellSize * 0.08f;
        float selectedRadius = cellSize * 0.18f;
        int color = displayMode == DisplayMode.Wrong ? COLOR_WRONG : COLOR_CORRECT;

        // In Animate mode the pattern is replayed one cell at a time, over and over.
        int shownCells = pattern.size ();
        if (displayMode == DisplayMode.Animate && shownCells > 0) {
            long elapsed = SystemClock.elapsedRealtime () - animateStart;
            // The count runs from 0 to the pattern's size and wraps, so each cycle ends with one
            // empty frame; with four cells and 1700 ms elapsed, 1700 / 500 = 3 and 3 % 5 = 3 cells
            // are shown.
            shownCells = (int) ((elapsed / ANIMATE_CELL_MILLIS) % (pattern.size () + 1));
            // Redrawing every 100 ms keeps the replay moving; it stops once the mode leaves
            // Animate or the pattern empties.
            postInvalidateDelayed (ANIMATE_CELL_MILLIS / 5);
        }

        // lines between the touched cells, then to the finger while drawing
        pathPaint.setColor (color);
        // Alpha is set after the colour because setColor also replaces the alpha; the stroke is as
        // wide as an unselected dot.
        pathPaint.setAlpha (128);
        pathPaint.setStrokeWidth (dotRadius * 2f);
        for (int i = 1; i < shownCells; i++) {
            Cell a = pattern.get (i - 1);
            Cell b = pattern.get (i);
            canvas.drawLine (centerXForColumn (a.getColumn ()), centerYForRow (a.getRow ()),
                    centerXForColumn (b.getColumn ()), centerYForRow (b.getRow ()), pathPaint);
        }
        // The line from the last shown cell to the finger is drawn only while a drag is active.
        if (patternInProgress && shownCells > 0 && touchX >= 0) {
            Cell last = pattern.get (shownCells - 1);
            canvas.drawLine (centerXForColumn (last.getColumn ()), centerYForRow (last.getRow ()), touchX, touchY, pathPaint);
        }

        // the dots
        boolean[][] shown = new boolean[GRID][GRID];
        // Only the cells shown so far are marked, so Animate grows the highlighted dots in step
        // with the lines.
        for (int i = 0; i < shownCells; i++) {
            Cell cell = pattern.get (i);
            shown[cell.getRow ()][cell.getColumn ()] = true;
        }
        for (int row = 0; row < GRID; row++) {
            for (int column = 0; column < GRID; column++) {
                float cx = centerXForColumn (column);
                float cy = centerYForRow (row);
                if (shown[row][column]) {
                    dotPaint.setColor (color);
                    canvas.drawCircle (cx, cy, selectedRadius, dotPaint);
                }
                else {
                    dotPaint.setColor (COLOR_DOT);
                    canvas.drawCircle (cx, cy, dotRadius, dotPaint);
                }
            }
        }
    }
}
