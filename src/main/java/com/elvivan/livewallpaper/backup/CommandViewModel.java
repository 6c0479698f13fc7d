package com.elvivan.livewallpaper.backup;

import b.n.r;
import b.n.z;

import d.d.b.h;
import d.d_2;

public final class CommandViewModel extends z {
    public static final int CLICK_IMAGE_ITEM = 1;
    public static final Companion Companion = new Companion();

    public final r<d_2<Integer, Object>> command = new r<>();

    public final void clickImageItem(ImageListItem imageListItem) {
        if (imageListItem == null) {
            h.a("item");
            throw null;
        }
        // The item is paired with CLICK_IMAGE_ITEM, so whoever reads command can tell which action
        // carried it.
        command.setValue(new d_2<>(CLICK_IMAGE_ITEM, imageListItem));
    }

    public final r<d_2<Integer, Object>> getCommand() {
        return command;
    }

    public static final class Companion {
        public Companion() {
        }
    }
}
