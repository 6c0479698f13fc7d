/*
 * Publishes UI commands as LiveData pairs of a command code and its payload; clickImageItem emits
 * code 1 with the tapped item, so every observer sharing this view model can react.
 */
package com.elvivan.livewallpaper.backup;

import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import kotlin.Pair;
import kotlin.jvm.internal.Intrinsics;

public final class CommandViewModel extends ViewModel {
    public static final int CLICK_IMAGE_ITEM = 1;
    public static final Companion Companion = new Companion();

    public final MutableLiveData<Pair<Integer, Object>> command = new MutableLiveData<>();

    public final void clickImageItem(ImageListItem imageListItem) {
        if (imageListItem == null) {
            Intrinsics.checkNotNullParameter(imageListItem, "item");
            throw null;
        }
        // setValue delivers at once and must be called on the main thread, which click listeners
        // satisfy; a null item throws before anything is emitted.
        command.setValue(new Pair<>(CLICK_IMAGE_ITEM, imageListItem));
    }

    public final MutableLiveData<Pair<Integer, Object>> getCommand() {
        return command;
    }

    public static final class Companion {
        public Companion() {
        }
    }
}
