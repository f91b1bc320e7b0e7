/*
 * Shows a list of FavoriteResult items in a RecyclerView, one row per item with its name and bank
 * text, and reports row taps to a FavoriteClickListener. onCreateViewHolder inflates a row, and
 * its ViewHolder finds the two text views and wires the click once; onBindViewHolder only fills
 * the text for the given position.
 */
package com.dordaro.dollarx.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dordaro.dollarx.FavoriteClickListener;
import com.dordaro.dollarx.R;
import com.dordaro.dollarx.responses.FavoriteResult;

import java.util.List;

public class FavoritesAdapter extends RecyclerView.Adapter<FavoritesAdapter.ViewHolder>
{

    /**
     * Held by reference, not copied; count and binding read it directly, so a change to it shows
     * only after the adapter is notified.
     */
    private List<FavoriteResult> favoriteList;
    private Context context;
    private FavoriteClickListener clickListener;

    public FavoritesAdapter(Context context, List<FavoriteResult> favoriteList, FavoriteClickListener clickListener)
    {
        this.context = context;
        this.favoriteList = favoriteList;
        this.clickListener = clickListener;
    }

    @Override
    public FavoritesAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        View view = LayoutInflater.from(context).inflate(R.layout.layout_favorite_item, parent, false);
        return new ViewHolder(view);
    }


    @Override
    public void onBindViewHolder(FavoritesAdapter.ViewHolder holder, int position)
    {
        holder.name.setText(favoriteList.get(position).getNome());
        holder.bank.setText(favoriteList.get(position).getBanco());
    }

    @Override
    public int getItemCount()
    {
        return favoriteList.size();
    }

    /**
     * A non-static inner class, so each holder can reach the adapter's clickListener.
     */
    class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener
    {
        private TextView name;
        private TextView bank;

        ViewHolder(View itemView)
        {
            super(itemView);
            name = itemView.findViewById(R.id.favorite_name);
            bank = itemView.findViewById(R.id.favorite_bank);
            // The whole row is the click target, set once per holder rather than on every bind.
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v)
        {
            // Passes the clicked view and the row's layout position, which the listener maps back
            // into its own list.
            clickListener.favoriteOnItemClicked(v, getLayoutPosition());
        }

    }
}
