/*
 * Reads from resources whether grid resizing is enabled and the grid width in pixels, each time
 * from the given context's current resources.
 */
package com.privatia.dev41191;

import android.content.Context;

/**
 * Display settings read from resources.
 */
final class DisplayUtils {

    private DisplayUtils() {
    }

    static boolean isGridResizeEnabled(Context context) {
        return context.getResources().getBoolean(R.bool.grid_resize_enabled);
    }

    /**
     * @return Width in pixels that a grid row aims to fill
     */
    static int getTargetGridWidth(Context context) {
        return context.getResources().getDimensionPixelSize(R.dimen.target_grid_width);
    }
}
