/*
 * A TextView that answers true to every isFocused query and passes focus changes on to TextView
 * only when focus is gained, so TextView never runs its handling for a loss of focus.
 */
package com.taltavia;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.TextView;

//
//  TextView that always reports itself as focused
//

public class ScrollingTextView extends TextView
{
    public ScrollingTextView(Context context)
    {
        super(context);
    }

    public ScrollingTextView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public ScrollingTextView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
    }

    @Override
    public boolean isFocused()
    {
        return true;
    }

    @Override
    protected void onFocusChanged(boolean focused,
                                  int direction,
                                  Rect previouslyFocusedRect)
    {
        // A loss of view focus never reaches TextView, so whatever TextView ties to having focus
        // stays active.
        if (focused)
        {
            super.onFocusChanged(focused, direction, previouslyFocusedRect);
        }
    }

    @Override
    public void onWindowFocusChanged(boolean focused)
    {
        // A loss of window focus is swallowed in the same way, and only gains are forwarded.
        if (focused)
        {
            super.onWindowFocusChanged(focused);
        }
    }
}
