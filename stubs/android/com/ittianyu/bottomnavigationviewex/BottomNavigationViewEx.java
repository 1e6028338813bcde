/*
 * Stand-in for com.ittianyu's BottomNavigationViewEx, which is not served: the support library's
 * BottomNavigationView with the four calls MainActivity makes.
 */
package com.ittianyu.bottomnavigationviewex;

import android.content.Context;
import android.support.design.internal.BottomNavigationItemView;
import android.support.design.internal.BottomNavigationMenuView;
import android.support.design.widget.BottomNavigationView;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.lang.reflect.Field;

public class BottomNavigationViewEx extends BottomNavigationView {

    public BottomNavigationViewEx(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    private BottomNavigationMenuView getMenuView() {
        return (BottomNavigationMenuView) getChildAt(0);
    }

    /** Without animation the selected label keeps the size of the others. */
    public void enableAnimation(boolean enable) {
        BottomNavigationMenuView menuView = getMenuView();
        for (int i = 0; i < menuView.getChildCount(); i++) {
            ViewGroup labels = getLabels((BottomNavigationItemView) menuView.getChildAt(i));
            if (!enable && labels != null) {
                TextView small = (TextView) labels.getChildAt(0);
                TextView large = (TextView) labels.getChildAt(1);
                large.setTextSize(0, small.getTextSize());
            }
        }
    }

    /** Item shifting: the selected item grows and the others show no label. */
    public void enableItemShiftingMode(boolean enable) {
        BottomNavigationMenuView menuView = getMenuView();
        for (int i = 0; i < menuView.getChildCount(); i++) {
            ((BottomNavigationItemView) menuView.getChildAt(i)).setShiftingMode(enable);
        }
        menuView.updateMenuView();
    }

    /** Menu shifting, which the support library turns on by itself for more than three items. */
    public void enableShiftingMode(boolean enable) {
        BottomNavigationMenuView menuView = getMenuView();
        try {
            Field field = BottomNavigationMenuView.class.getDeclaredField("mShiftingMode");
            field.setAccessible(true);
            field.setBoolean(menuView, enable);
        } catch (Exception e) {
            e.printStackTrace();
        }
        menuView.updateMenuView();
    }

    /** Shows or hides the item titles, leaving the icons. */
    public void setTextVisibility(boolean visible) {
        BottomNavigationMenuView menuView = getMenuView();
        for (int i = 0; i < menuView.getChildCount(); i++) {
            ViewGroup labels = getLabels((BottomNavigationItemView) menuView.getChildAt(i));
            if (labels != null) labels.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    /** The layout that holds an item's small and large title. */
    private ViewGroup getLabels(BottomNavigationItemView itemView) {
        for (int i = 0; i < itemView.getChildCount(); i++) {
            View child = itemView.getChildAt(i);
            if (child instanceof ViewGroup && ((ViewGroup) child).getChildAt(0) instanceof TextView) {
                return (ViewGroup) child;
            }
        }
        return null;
    }
}
