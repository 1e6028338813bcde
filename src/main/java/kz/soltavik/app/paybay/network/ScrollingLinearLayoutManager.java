/*
 * A LinearLayoutManager that adds no behaviour; its constructor passes the orientation and reverse
 * flag straight through.
 */
package kz.soltavik.app.paybay.network;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;

/**
 * The category strip's layout manager.
 */
public class ScrollingLinearLayoutManager extends LinearLayoutManager {

    public ScrollingLinearLayoutManager(Context context, int orientation, boolean reverseLayout) {
        super(context, orientation, reverseLayout);
    }
}
