/*
 * Callback contract that reports which list row a favorite click hit.
 */
package com.dordaro.dollarx;

import android.view.View;

public interface FavoriteClickListener {
    void favoriteOnItemClicked(View view, int position);
}
