package com.elvivan.livewallpaper.backup;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.activity.ComponentActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import a.a.a.a.c_2;

import b.n.A;
import b.n.B;
import b.n.C;
import b.n.E;
import b.n.z;

import c.c.a.a.e.i;

import com.elvivan.livewallpaper.R;

import d.d.b.h;

import java.util.List;

/**
 * Shows a four-column grid of numbered cells. Taps go to a CommandViewModel shared with the
 * activity, while the list data comes from an ImageListViewModel kept in this fragment's own
 * store.
 */
public final class ImageListFragment extends i {
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        if (layoutInflater == null) {
            h.a("inflater");
            throw null;
        }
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
        // The fragment must be attached, because the shared model is looked up in the activity's
        // store.
        ComponentActivity activity = getActivity();
        if (activity == null) {
            h.a();
            throw null;
        }
        // Shared with the activity: reuse the stored instance or create and store a new one
        B factory = A.a(c_2.a(activity));
        E viewModelStore = activity.getViewModelStore();
        String canonicalName = CommandViewModel.class.getCanonicalName();
        if (canonicalName == null) {
            throw new IllegalArgumentException("Local and anonymous classes can not be ViewModels");
        }
        // Any other lookup of CommandViewModel in this activity must build this same key to get
        // the same instance, e.g.
        // "androidx.lifecycle.ViewModelProvider.DefaultKey:com.elvivan.livewallpaper.backup.CommandViewModel".
        String key = "androidx.lifecycle.ViewModelProvider.DefaultKey:" + canonicalName;
        z viewModel = viewModelStore.a.get(key);
        // The check also fails when nothing is stored yet, or when an object of another type sits
        // under the key. In both cases a new model is created.
        if (!CommandViewModel.class.isInstance(viewModel)) {
            viewModel = factory instanceof C ? ((C) factory).a(key, CommandViewModel.class) : factory.a(CommandViewModel.class);
            z previous = viewModelStore.a.put(key, viewModel);
            if (previous != null) {
                // Whatever the new model displaces is cleared before it is dropped, so it can
                // release what it holds.
                previous.onCleared();
            }
        }
        h.a((Object) viewModel, "ViewModelProviders.of(ac\u2026andViewModel::class.java)");
        commandViewModel = (CommandViewModel) viewModel;

        // Scoped to this fragment, created through the application factory
        Activity hostActivity = getActivity();
        if (hostActivity == null) {
            throw new IllegalStateException("Can't create ViewModelProvider for detached fragment");
        }
        Application application = hostActivity.getApplication();
        if (application == null) {
            throw new IllegalStateException("Your activity/fragment is not yet attached to Application. You can't request ViewModel before onCreate call.");
        }
        // The static factory is created on first use and then reused by every later call.
        if (A.a == null) {
            A.a = new A(application);
        }
        A appFactory = A.a;
        E fragmentStore = getViewModelStore();
        String listCanonicalName = ImageListViewModel.class.getCanonicalName();
        if (listCanonicalName == null) {
            throw new IllegalArgumentException("Local and anonymous classes can not be ViewModels");
        }
        String listKey = "androidx.lifecycle.ViewModelProvider.DefaultKey:" + listCanonicalName;
        z listViewModel = fragmentStore.a.get(listKey);
        if (!ImageListViewModel.class.isInstance(listViewModel)) {
            listViewModel = (Object) appFactory instanceof C ? ((C) (Object) appFactory).a(listKey, ImageListViewModel.class)
                    : appFactory.a(ImageListViewModel.class);
            z previousList = fragmentStore.a.put(listKey, listViewModel);
            if (previousList != null) {
                previousList.onCleared();
            }
        }
        h.a((Object) listViewModel, "ViewModelProviders.of(th\u2026istViewModel::class.java)");
        imageListViewModel = (ImageListViewModel) listViewModel;

        RecyclerView listView = (RecyclerView)getView().findViewById(R.id.list);
        h.a((Object) listView, "list");
        // Four columns, so ten items take three rows.
        listView.setLayoutManager(new GridLayoutManager(getContext(),4));
        RecyclerView adapterListView = (RecyclerView)getView().findViewById(R.id.list);
        h.a((Object) adapterListView, "list");
        // The count is read once, when the adapter is created. Later inserts or deletes leave
        // mItemCount unchanged until the view is built again. The cast to int keeps only the low
        // 32 bits of the long.
        adapterListView.setAdapter(new ImageAdapter((int)imageListViewModel.getCount()));
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    final class ViewHolder extends androidx.recyclerview.widget.RecyclerView.x {
        public final TextView text;

        /**
         * As in the grid adapter, inflation in the super call comes before the null checks.
         */
        public ViewHolder(LayoutInflater layoutInflater, ViewGroup viewGroup) {
            super(layoutInflater.inflate(R.layout.fragment_image_list_item, viewGroup, false));
            if (layoutInflater == null) {
                h.a("inflater");
                throw null;
            }
            if (viewGroup == null) {
                h.a("parent");
                throw null;
            }
            View view = this.itemView;
            h.a((Object) view, "itemView");
            TextView textView = (TextView) view.findViewById(R.id.text);
            h.a((Object) textView, "itemView.text");
            this.text = textView;
            this.text.setOnClickListener(new View.OnClickListener() {
                public void onClick(View clickedView) {
                    // Taps do nothing until the list holds a value.
                    if (ImageListFragment.this.imageListViewModel.getList().getValue() != null) {
                        CommandViewModel model = ImageListFragment.this.commandViewModel;
                        List<ImageListItem> value = ImageListFragment.this.imageListViewModel.getList().getValue();
                        if (value == null) {
                            h.a();
                            throw null;
                        }
                        // Every tappable position must be below the size of the list value, since
                        // the grid size comes from getCount and not from this list.
                        model.clickImageItem(value.get(ViewHolder.this.getLayoutPosition()));
                    }
                }
            });
        }

        public final TextView getText() {
            return this.text;
        }

    }

    private final class ImageAdapter extends RecyclerView.a_2<ImageListFragment.ViewHolder> {


        /**
         * Fixed at construction.
         */
        public final int mItemCount;

        public void onBindViewHolder(ImageListFragment.ViewHolder holder, int position) {
            if (holder == null) {
                h.a("holder");
                throw null;
            }
            // Each cell shows its zero-based position, e.g. the fifth cell reads "4".
            holder.getText().setText((CharSequence) String.valueOf(position));
        }

        public ImageListFragment.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            if (parent == null) {
                h.a("parent");
                throw null;
            } else {
                LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());
                h.a((Object) layoutInflater, "LayoutInflater.from(parent.context)");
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
