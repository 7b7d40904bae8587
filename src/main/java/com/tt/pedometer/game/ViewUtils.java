/*
 * Static view helpers: visibility changes that skip invalid or redundant values, status bar height
 * lookup, margin updates where a side can be left unchanged, and dp to pixel conversion.
 */
package com.tt.pedometer.game;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

public final class ViewUtils {

    /**
     * Sentinel for the margin helpers meaning keep that side's current margin.
     */
    public static final int NO_MARGIN = -3;

    public static final void setVisibilityIfValid(View view, int v) {
        // Skips null views and calls that would not change visibility, so no redundant
        // setVisibility call is made.
        if (view == null || view.getVisibility() == v) {
            return;
        }
        // Values other than VISIBLE, INVISIBLE and GONE are ignored rather than passed to the
        // view.
        if (!isValidVisibility(v)) {
            return;
        }
        view.setVisibility(v);
    }

    private static boolean isValidVisibility(int visibility) {
        switch (visibility) {
            case View.GONE:
            case View.INVISIBLE:
            case View.VISIBLE:
                return true;
            default:
                return false;
        }
    }

    public static final int getStatusBarHeight(Context context) {
        if (context == null) {
            return 0;
        }

        int result = 0;
        // Looks up the platform's status_bar_height dimension by name; if it is not found, the id
        // is 0 and the method returns 0.
        int resourceId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = context.getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }

    private static void setMargins(View view, int leftMargin, int topMargin, int rightMargin,
                                   int bottomMargin) {
        if (view == null) {
            return;
        }
        ViewGroup.LayoutParams lp = view.getLayoutParams();
        if (lp == null) {
            return;
        }
        // Only margin-capable layout params are changed; any other kind is left untouched.
        if ((lp instanceof ViewGroup.MarginLayoutParams)) {
            ViewGroup.MarginLayoutParams ems = (ViewGroup.MarginLayoutParams) lp;

            if (view == null || ems == null) {
                return;
            }
            // Nothing is done when all four current margins already equal the requested values.
            // Example: current margins 0, 5, 0, 5 with a request of 10, NO_MARGIN, 10, NO_MARGIN
            // set left and right to 10 and keep top and bottom at 5.
            if ((ems.leftMargin == leftMargin) && (ems.topMargin == topMargin)
                    && (ems.rightMargin == rightMargin) && (ems.bottomMargin == bottomMargin)) {
                return;
            }

            if (leftMargin != NO_MARGIN) {
                ems.leftMargin = leftMargin;
            }
            if (topMargin != NO_MARGIN) {
                ems.topMargin = topMargin;
            }
            if (rightMargin != NO_MARGIN) {
                ems.rightMargin = rightMargin;
            }
            if (bottomMargin != NO_MARGIN) {
                ems.bottomMargin = bottomMargin;
            }

            // Setting the params again makes the view request a new layout, so the new margins
            // take effect.
            view.setLayoutParams(ems);
        }
    }

    /**
     * Same rules as setMargins, applied to params the caller supplies; those params become the
     * view's layout params.
     */
    private static void setMarginsWithParams(View view, ViewGroup.MarginLayoutParams params, int leftMargin, int topMargin, int rightMargin, int bottomMargin) {
        if (view == null || params == null) {
            return;
        }
        if ((params.leftMargin == leftMargin) && (params.topMargin == topMargin)
                && (params.rightMargin == rightMargin) && (params.bottomMargin == bottomMargin)) {
            return;
        }

        if (leftMargin != NO_MARGIN) {
            params.leftMargin = leftMargin;
        }
        if (topMargin != NO_MARGIN) {
            params.topMargin = topMargin;
        }
        if (rightMargin != NO_MARGIN) {
            params.rightMargin = rightMargin;
        }
        if (bottomMargin != NO_MARGIN) {
            params.bottomMargin = bottomMargin;
        }

        view.setLayoutParams(params);
    }

    public static float dpToPx(Context ctx, float dp) {
        float density = ctx.getResources().getDisplayMetrics().density;

        // Adds 0.5 so that truncating the result to int rounds to the nearest pixel. Example: 10
        // dp at density 2.75 gives 27.5 + 0.5 = 28.0.
        return dp * density + 0.5F;
    }

    public static final boolean isVisible(View v) {
        if (v == null) {
            return false;
        }
        if (v.getVisibility() == View.VISIBLE) {
            return true;
        }
        return false;
    }
}
