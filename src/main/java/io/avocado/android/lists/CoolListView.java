/*
 * A ListView that turns a touch gesture into drag callbacks once a caller flags a long click with
 * setExecutingLongClick. onInterceptTouchEvent records the Y position of each ACTION_DOWN, and
 * onTouchEvent compares later move positions with it to call onMoveUp or onMoveDown. An up or
 * cancel event in either method clears the flag and calls onDrop. While the flag is set, touch
 * events are consumed so the list does not scroll. A listener has to be set before a long click is
 * flagged, because the callbacks call it directly.
 */
package io.avocado.android.lists;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ListView;

public class CoolListView extends ListView{

    /**
     * Moves are measured from the last down point, and distanceY comes out negative for both
     * directions.
     */
    public interface DragEventListener{
         void onMoveUp(float x, float y,float distanceY);
         void onMoveDown(float x, float y,float distanceY);
         void onDrop();
    }

    private boolean executingLongClick = false;
    private float lastDownYPosition;
    private boolean enabled  = true;
    private final String LOG_TAG = "AvocadoList";

    private DragEventListener dragListener;

    public CoolListView(Context context){
        super(context);
    }

    public CoolListView(Context context, AttributeSet attributeSet){
        super(context, attributeSet);
    }

    public CoolListView(Context context, AttributeSet attributeSet, int defStyle){
        super(context, attributeSet, defStyle);
    }

    @Override
    public void setEnabled(boolean flag){
        super.setEnabled(flag);
        // Kept in a field so onInterceptTouchEvent can check it.
        enabled = flag;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event){
        switch(event.getAction()){

            case MotionEvent.ACTION_DOWN:
                break;

            case MotionEvent.ACTION_MOVE:
                if (executingLongClick){
                    // Distance is taken from the original down point, not from the previous move.
                    // For example, after a down at Y=100, a move to 130 calls onMoveDown with
                    // distanceY -30 and a move to 70 calls onMoveUp with distanceY -30. A move
                    // back to exactly 100 calls neither.
                    if ((event.getY()-lastDownYPosition)>0){
                        dragListener.onMoveDown(event.getX(), event.getY(), lastDownYPosition-event.getY());
                    }
                    else if ( (event.getY()-lastDownYPosition)<0){
                        dragListener.onMoveUp(event.getX(), event.getY(),event.getY()- lastDownYPosition);
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
                if (executingLongClick) {
                    // The flag is cleared before onDrop, so the same gesture cannot trigger a
                    // second drop from onInterceptTouchEvent.
                    executingLongClick = false;
                    dragListener.onDrop();
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                if (executingLongClick) {
                    executingLongClick = false;
                    dragListener.onDrop();
                }
                break;
            case MotionEvent.ACTION_OUTSIDE:
            break;
            default:
        }
        // Consuming events while dragging keeps the ListView from scrolling or selecting rows.
        if (executingLongClick){
            return true;
        }
        else{
            return super.onTouchEvent(event);
        }

    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event){

        boolean result;
        result = super.onInterceptTouchEvent(event);

        // When the view is disabled, every event is intercepted, so child rows get no touches.
        if (!enabled)
            result = true;
        else{
            switch (event.getAction()){

                case MotionEvent.ACTION_DOWN:
                    // Recorded at the start of each gesture; it is the reference point for move
                    // distances and for getLastYPosition.
                    lastDownYPosition = event.getY();
                    break;
                case MotionEvent.ACTION_UP:
                    if (executingLongClick){
                        executingLongClick = false;
                        dragListener.onDrop();
                    }
                    break;
                case MotionEvent.ACTION_CANCEL:
                    if (executingLongClick){
                        executingLongClick = false;
                        dragListener.onDrop();
                    }
                    break;
                default:
            }
        }
        return result;
    }


    public int getLastYPosition(){
        // The cast truncates toward zero, so 120.7 becomes 120.
        return (int )lastDownYPosition;
    }

    public void setExecutingLongClick(boolean executeLongClick){
        this.executingLongClick = executeLongClick;
    }

    public void setDragEventListener(DragEventListener dragListener){
        this.dragListener = dragListener;
    }

}
