/*
 * Presents the saved image list in a bottom sheet as a four-column grid and reports taps back to
 * the hosting activity. On view creation it takes the activity-scoped CommandViewModel and a
 * fragment-scoped ImageListViewModel, asks the latter to reload from the database, and builds an
 * adapter sized by the database row count read at that moment. Each cell shows its position
 * number. A tap looks up the item at that position in the list LiveData's current value and passes
 * it to the command view model.
 */
package com.elvivan.livewallpaper.backup;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.ViewModelProvider;
import androidx.lifecycle.ViewModelProviders;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

import com.elvivan.livewallpaper.R;

import kotlin.jvm.internal.Intrinsics;

import java.util.List;

public final class ImageListFragment extends BottomSheetDialogFragment {
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        if (layoutInflater == null) {
            Intrinsics.checkNotNullParameter(layoutInflater, "inflater");
            throw null;
        }
        // Inflated without attaching; the container's background is cleared so the sheet shows
        // only the layout's own background.
        View view = layoutInflater.inflate(R.layout.fragment_image_list, viewGroup, false);
        if (viewGroup != null) {
            viewGroup.setBackground(null);
        }
        return view;
    }

    public CommandViewModel commandViewModel;
    public ImageListViewModel imageListViewModel;

    @Override
    public void onViewCreated(View view, Bundle bundle) {
        FragmentActivity activity = getActivity();
        if (activity == null) {
            // Without an activity there is no scope to share the command view model through, so
            // this fails with a NullPointerException.
            Intrinsics.throwNpe();
            throw null;
        }
        // Shared with the activity
        CommandViewModel viewModel = ViewModelProviders.of(activity).get(CommandViewModel.class);
        Intrinsics.checkNotNullExpressionValue(viewModel, "ViewModelProviders.of(ac\u2026andViewModel::class.java)");
        commandViewModel = viewModel;

        // Scoped to this fragment, created through the application factory
        ImageListViewModel listViewModel = ViewModelProviders.of(this,
                ViewModelProvider.AndroidViewModelFactory.getInstance(activity.getApplication()))
                .get(ImageListViewModel.class);
        Intrinsics.checkNotNullExpressionValue(listViewModel, "ViewModelProviders.of(th\u2026istViewModel::class.java)");
        imageListViewModel = listViewModel;
        // This only queues a query on the worker thread; the list LiveData gets its value later,
        // which is why the click handler checks for null.
        imageListViewModel.refreshList();

        RecyclerView listView = getView().findViewById(R.id.list);
        Intrinsics.checkNotNullExpressionValue(listView, "list");
        listView.setLayoutManager(new GridLayoutManager(getContext(),4));
        RecyclerView adapterListView = getView().findViewById(R.id.list);
        Intrinsics.checkNotNullExpressionValue(adapterListView, "list");
        // getCount runs directly rather than on the worker, and the adapter keeps that number, so
        // later adds or deletes leave the grid size unchanged until the view is created again.
        adapterListView.setAdapter(new ImageAdapter((int)imageListViewModel.getCount()));
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    final class ViewHolder extends androidx.recyclerview.widget.RecyclerView.ViewHolder {
        public final TextView text;

        public ViewHolder(LayoutInflater layoutInflater, ViewGroup viewGroup) {
            super(layoutInflater.inflate(R.layout.fragment_image_list_item, viewGroup, false));
            if (layoutInflater == null) {
                Intrinsics.checkNotNullParameter(layoutInflater, "inflater");
                throw null;
            }
            if (viewGroup == null) {
                Intrinsics.checkNotNullParameter(viewGroup, "parent");
                throw null;
            }
            View view = this.itemView;
            Intrinsics.checkNotNullExpressionValue(view, "itemView");
            TextView textView = view.findViewById(R.id.text);
            Intrinsics.checkNotNullExpressionValue(textView, "itemView.text");
            this.text = textView;
            this.text.setOnClickListener(new View.OnClickListener() {
                public void onClick(View clickedView) {
                    // Until the first refresh posts a value, getValue is null and the tap is
                    // ignored.
                    if (ImageListFragment.this.imageListViewModel.getList().getValue() != null) {
                        CommandViewModel model = ImageListFragment.this.commandViewModel;
                        List<ImageListItem> value = ImageListFragment.this.imageListViewModel.getList().getValue();
                        if (value == null) {
                            Intrinsics.throwNpe();
                            throw null;
                        }
                        // The layout position indexes the posted list, e.g. tapping the cell
                        // labelled 3 sends the fourth item; it assumes the list has at least as
                        // many items as the grid has cells.
                        model.clickImageItem(value.get(ViewHolder.this.getLayoutPosition()));
                    }
                }
            });
        }

        public final TextView getText() {
            return this.text;
        }

    }

    /**
     * Its size is fixed at construction and it binds only a position label, not item data.
     */
    private final class ImageAdapter extends RecyclerView.Adapter<ImageListFragment.ViewHolder> {


        public final int mItemCount;

        public void onBindViewHolder(ImageListFragment.ViewHolder holder, int position) {
            if (holder == null) {
                Intrinsics.checkNotNullParameter(holder, "holder");
                throw null;
            }
            // The label is the zero-based position, so the first cell shows 0.
            holder.getText().setText(String.valueOf(position));
        }

        public ImageListFragment.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            if (parent == null) {
                Intrinsics.checkNotNullParameter(parent, "parent");
                throw null;
            } else {
                LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());
                Intrinsics.checkNotNullExpressionValue(layoutInflater, "LayoutInflater.from(parent.context)");
                return new ViewHolder(layoutInflater, parent);
            }
        }

        public ImageAdapter(int mItemCount) {
            super();
            this.mItemCount = mItemCount;
        }

        public int getItemCount() {
            return this.mItemCount;
        }
    }
}
