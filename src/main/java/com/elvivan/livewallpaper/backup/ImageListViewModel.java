/*
 * Keeps the saved image list in a database and republishes it through a LiveData after each
 * change. Every operation is queued on one worker thread: add, delete and clear write to the
 * database and then queue a fresh query, and refreshList posts the full query result to observers.
 * addFolder scans a folder on the worker and queues the insert as a further task, so writes queued
 * during the scan run first. The thread is shut down when the view model is cleared.
 */
package com.elvivan.livewallpaper.backup;

import android.app.Application;

import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.MutableLiveData;

import com.elvivan.livewallpaper.setting.SQLiteHelper;

import kotlin.jvm.internal.Intrinsics;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class ImageListViewModel extends AndroidViewModel {
    /**
     * One task runs at a time, so queued refreshes finish, and post their results, in the order
     * they were submitted.
     */
    public final ExecutorService executor = Executors.newSingleThreadExecutor();
    public final SQLiteHelper sqlite;

    public ImageListViewModel(Application application) {
        super(application);
        if (application == null) {
            Intrinsics.checkNotNullParameter(application, "app");
            throw null;
        }
        sqlite = new SQLiteHelper(application,"mine",null,1,null);
        // Holds no value until the first refresh has been posted, so readers see null before then.
        this.list = new MutableLiveData<>();
    }

    public final void addFolder(String folderPath) {
        if (folderPath == null) {
            Intrinsics.checkNotNullParameter(folderPath, "folderPath");
            throw null;
        }
        Runnable run = new Runnable() {
            public final void run() {
                // The folder's image files, each stored with the folder as its parent.
                List<ImageListItem> images = new ArrayList<>();
                // listFiles returns null when the path is not a readable directory; that case is
                // treated as an empty folder, which still queues an empty insert and a refresh.
                File[] files = new File(folderPath).listFiles();
                for (File file : files == null ? new File[0] : files) {
                    // The name is lowercased first, so "Photo.JPG" matches through jpe?g; only
                    // regular files whose whole name ends in jpg, jpeg, png, webp, bmp or gif are
                    // kept.
                    if (file.isFile() && file.getName().toLowerCase().matches(".*\\.(jpe?g|png|webp|bmp|gif)")) {
                        images.add(new ImageListItem(0, folderPath, file.getPath()));
                    }
                }
                ImageListViewModel.this.addAll(images);
            }
        };
        this.executor.execute(run);
    }

    public final void addImage(ImageListItem imageItem) {
        if (imageItem == null) {
            Intrinsics.checkNotNullParameter(imageItem, "item");
            throw null;
        }
        Runnable run =  new Runnable() {
            public final void run() {
                ImageListViewModel.this.sqlite.insert(imageItem);
                // refreshList queues its query behind this task, so the posted list already
                // includes this insert.
                ImageListViewModel.this.refreshList();
            }
        };
        this.executor.execute(run);
    }

    public final void deleteImage(ImageListItem imageItem) {
        if (imageItem == null) {
            Intrinsics.checkNotNullParameter(imageItem, "item");
            throw null;
        }
        Runnable run =  new Runnable() {
            public final void run() {
                ImageListViewModel.this.sqlite.delete(imageItem);
                ImageListViewModel.this.refreshList();
            }
        };
        this.executor.execute(run);
    }

    private void addAll(List<ImageListItem> images) {
        Runnable run =  new Runnable() {
            public final void run() {
                ImageListViewModel.this.sqlite.insertAll(images);
                ImageListViewModel.this.refreshList();
            }
        };
        this.executor.execute(run);
    }

    public final void clear() {
        Runnable run = new Runnable() {
            public final void run() {
                ImageListViewModel.this.sqlite.deleteAll();
                ImageListViewModel.this.refreshList();
            }
        };
        this.executor.execute(run);
    }

    public final long getCount() {
        // Runs on the caller's thread, outside the queue, so it does not wait for writes still
        // pending.
        return this.sqlite.count();
    }

    public final MutableLiveData<List<ImageListItem>> list;

    public final MutableLiveData<List<ImageListItem>> getList() {
        return this.list;
    }

    public final void refreshList() {
        Runnable run = new Runnable() {
            public final void run() {

                // postValue hands the result to the main thread; if several posts land before it
                // runs, observers see only the latest list.
                ImageListViewModel.this.getList().postValue(ImageListViewModel.this.sqlite.queryAll());
            }
        };
        this.executor.execute(run);
    }

    @Override
    protected void onCleared() {
        // Queued tasks still finish; the thread ends with the view model.
        this.executor.shutdown();
    }
}
