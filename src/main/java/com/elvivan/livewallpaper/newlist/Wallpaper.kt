package com.elvivan.livewallpaper.newlist

import android.os.Parcelable

import com.google.gson.annotations.SerializedName as c_2

import kotlinx.android.parcel.Parcelize

/**
 * Every field has a default, so a response that lacks any of them still produces an instance.
 */
data class Wallpaper(
        @c_2("code") val code: Int = 0,
        @c_2("msg") val msg: String = "",
        @c_2("res") val res: Res? = Res()
) {
    data class Res(
            @c_2("wallpaper") val wallpaper: List<Item> = listOf()
    ) {
        /**
         * Parcelable so an item can be put in the Bundle that ListPhoto.newInstance builds.
         */
        @Parcelize
        data class Item(
                @c_2("img") val img: String = "",
                @c_2("preview") val preview: String = "",
                @c_2("thumb") val thumb: String = "",
                @c_2("wp") val wp: String = ""
        ) : Parcelable {
            override fun toString(): String =
                    "Wallpaper(img=$img, preview=$preview, thumb=$thumb, wp=$wp)"
        }
    }
}
