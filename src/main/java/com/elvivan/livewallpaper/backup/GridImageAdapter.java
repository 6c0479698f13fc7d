/*
 * Shows a given list of image items in a RecyclerView and turns a tap on a cell's text into a
 * click command on the shared CommandViewModel. The adapter holds the list and the view model.
 * Each ViewHolder is built in onCreateViewHolder from the parent's inflater and looks up its item
 * only when tapped. The item count is read from the list's size on each call.
 */
package com.elvivan.livewallpaper.backup;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.elvivan.livewallpaper.R;

import kotlin.jvm.internal.Intrinsics;

import java.util.List;

public final class GridImageAdapter extends RecyclerView.Adapter<GridImageAdapter.ViewHolder> {
    public final class ViewHolder extends RecyclerView.ViewHolder {
        public final TextView text;
        public ViewHolder(LayoutInflater layoutInflater, ViewGroup viewGroup) {
            // The cell is inflated with the parent's layout params but not attached, since
            // RecyclerView attaches rows itself.
            super(layoutInflater.inflate(R.layout.fragment_image_list_item, viewGroup, false));
            if (layoutInflater == null) {
                Intrinsics.checkNotNullParameter(layoutInflater, "inflater");
                throw null;
            }
            if (viewGroup == null) {
                Intrinsics.checkNotNullParameter(viewGroup, "parent");
                throw null;
            }
            View itemView = this.itemView;
            Intrinsics.checkNotNullExpressionValue(itemView, "itemView");
            TextView textView = itemView.findViewById(R.id.text);
            Intrinsics.checkNotNullExpressionValue(textView, "itemView.text");
            this.text = textView;
            this.text.setOnClickListener(new View.OnClickListener() {
                public void onClick(View clickedView) {
                    // The item is resolved at tap time from the holder's current layout position,
                    // so a recycled holder reports the item it now shows; the list's order must
                    // match the adapter positions.
                    GridImageAdapter.this.commandViewModel.clickImageItem(GridImageAdapter.this.list.get(GridImageAdapter.ViewHolder.this.getLayoutPosition()));
                }
            });
        }

        public final TextView getText() {
            return this.text;
        }
    }


    /**
     * Stored by reference, so later changes to the caller's list change getItemCount, though
     * nothing here notifies RecyclerView of them.
     */
    public final List<ImageListItem> list;
    public final CommandViewModel commandViewModel;

    public GridImageAdapter(List<ImageListItem> list, CommandViewModel commandViewModel) {
        super();
        if (list == null) {
            Intrinsics.checkNotNullParameter(list, "list");
            throw null;
        }
        if (commandViewModel == null) {
            Intrinsics.checkNotNullParameter(commandViewModel, "commandViewModel");
            throw null;
        }
        this.list = list;
        this.commandViewModel = commandViewModel;
    }


    public void onBindViewHolder(ViewHolder holder,int position) {
        if (holder == null) {
            Intrinsics.checkNotNullParameter(holder, "holder");
            throw null;
        }
    }

    public ViewHolder onCreateViewHolder(ViewGroup parent,int viewType) {
        if (parent == null) {
            Intrinsics.checkNotNullParameter(parent, "parent");
            throw null;
        }
        // Taking the inflater from the parent's context gives cells the parent's theme.
        LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());
        Intrinsics.checkNotNullExpressionValue(layoutInflater, "LayoutInflater.from(parent.context)");
        return new ViewHolder(layoutInflater, parent);
    }


    public int getItemCount() {
        return this.list.size();
    }

}
