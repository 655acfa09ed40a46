/*
 * Provides a floating action button that the user can drag after a long press, with positions
 * stored per name and orientation in AppState. On touch-down, a background thread waits 500 ms and
 * sets dragging if the button is still pressed. Moves then shift the button by the finger's
 * offset, and release saves the position. loadPosition reads keys built as "FAB" + name +
 * "_landscapeX" and similar. A zero or off-screen position falls back to a bottom-right placement,
 * and resetPositions zeroes the MAIN and NOTE keys to force that fallback.
 */
package com.LANDERA.vipnotes;

import android.content.Context;
import android.content.res.Configuration;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

public class MyFab extends FloatingActionButton {


    /**
     * The last dragged position in pixels, which savePosition writes out.
     */
    int posX = 0;
    int posY = 0;
    /**
     * Forms part of each preference key; loadPosition replaces it.
     */
    String name = "FAB";
    boolean visible = false;
    boolean draggable = true;
    /**
     * Volatile because the timer thread writes it while the UI thread reads it.
     */
    volatile boolean dragging = false;
    float downX = 0;
    float downY = 0;
    BaseActivity activity;


    public MyFab(Context context, AttributeSet attrs) {
        super(context, attrs);
        activity = (BaseActivity) context;		
        }

    /**
     * Writing 0 makes the next loadPosition use the default placement for both names and both
     * orientations.
     */
    public static void resetPositions(Context context)
    {
        Context appCtx = context.getApplicationContext();
        int mode = AppCore.pendingMode;

        AppState.putInt(appCtx, "FABMAIN_landscapeX", 0);
        AppState.putInt(appCtx, "FABMAIN_landscapeY", 0);
        AppState.putInt(appCtx, "FABMAIN_portraitX", 0);
        AppState.putInt(appCtx, "FABMAIN_portraitY", 0);
        AppState.putInt(appCtx, "FABNOTE_landscapeX", 0);
        AppState.putInt(appCtx, "FABNOTE_landscapeY", 0);
        AppState.putInt(appCtx, "FABNOTE_portraitX", 0);
        AppState.putInt(appCtx, "FABNOTE_portraitY", 0);

    }

    @Override
    public boolean onTouchEvent(MotionEvent e)
    {
        float x = e.getX();
        float y = e.getY();

        int action = e.getAction();
        switch(action)
        {
        case MotionEvent.ACTION_DOWN:
            downX = x;
            downY = y;

            if (draggable)
            {
                //long press to drag
                new Thread(new Runnable()  
                {
                    public void run()
                    {
                        try
                        {
                            Thread.sleep(500);
                        } catch (InterruptedException e1) {}

                        if (isPressed()) dragging = true;
                    }
                }).start();
            }
            break;
        case MotionEvent.ACTION_UP:
            if (draggable)
            {
                downX = 0;
                downY = 0;

                // The position is saved only when a drag actually happened.
                if (dragging)
                {
                    //save pos
                    savePosition();
                }

                //stop dragging
                dragging = false;
            }
        break;
        case MotionEvent.ACTION_MOVE:

            if (draggable)
            {
                if (dragging)
                {
                    // getX on the event is relative to the button, so the offset from the
                    // touch-down point keeps the grab point under the finger. For example, a press
                    // at 20 that moves to 30 shifts the button 10 pixels right.
                    int dx = Math.round(x - downX);
                    int dy = Math.round(y - downY);

                    posX = Math.round(getX() + dx);
                    posY = Math.round(getY() + dy);

                    setX(posX);
                    setY(posY);
                    invalidate();
                }
            }

        break;
        }
    	
        // Every event still goes to FloatingActionButton, so press and click handling continue
        // alongside dragging.
        return super.onTouchEvent(e);
    }

    public void showMain()
    {
        //Show
        loadPosition("MAIN");

        FabMenu.setupItems(activity);

    }

    /**
     * Reads the stored position for the current orientation under the given name.
     */
    public void loadPosition(String index)
    {
        this.name = index;
        if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
        {
            int mode = AppCore.pendingMode;
            posX = AppState.getPrefInt(this.getContext().getApplicationContext(), "FAB" + this.name + "_landscapeX", 0);
            posY = AppState.getPrefInt(this.getContext().getApplicationContext(), "FAB" + this.name + "_landscapeY", 0);
        }
        else
        {
            int mode = AppCore.pendingMode;
            posX = AppState.getPrefInt(this.getContext().getApplicationContext(), "FAB" + this.name + "_portraitX", 0);
            posY = AppState.getPrefInt(this.getContext().getApplicationContext(), "FAB" + this.name + "_portraitY", 0);
        }

        //Check bounds
        if ((posX > this.getContext().getResources().getDisplayMetrics().widthPixels ||
             posY > this.getContext().getResources().getDisplayMetrics().heightPixels)
        )
        {
            //Reset
            posX = 0;
            posY = 0;
        }

        //Set view
        if (posX != 0 && posY !=0)
        {
            //Use stored position
            this.setX(posX);
            this.setY(posY);
            return;
        }

        //Set defaults
        int fabSize = Math.round(50 * this.getContext().getResources().getDisplayMetrics().density);
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) this.getLayoutParams();
        layoutParams.setMargins(0, 0, fabSize, fabSize);
        layoutParams.gravity = Gravity.RIGHT | Gravity.BOTTOM;
        this.setLayoutParams(layoutParams);
        requestLayout();

    }

    /**
     * Writes posX and posY under the key for the current name and orientation.
     */
    public void savePosition()
    {
        if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
        {
            int mode = AppCore.pendingMode;
            AppState.putInt(this.getContext().getApplicationContext(), "FAB" + this.name + "_landscapeX", posX);
            AppState.putInt(this.getContext().getApplicationContext(), "FAB" + this.name + "_landscapeY", posY);
        }
        else
        {
            int mode = AppCore.pendingMode;
            AppState.putInt(this.getContext(), "FAB" + this.name + "_portraitX", posX);
            AppState.putInt(this.getContext(), "FAB" + this.name + "_portraitY", posY);
        }
    }

}
