/*
 * Gson model of the wallpaper list response: a status code, a message, and res holding the item
 * list. Because every field has a default, a field missing from the JSON keeps its default value.
 * Item is Parcelable so ListPhoto can carry it in its arguments Bundle.
 */
package com.elvivan.livewallpaper.newlist

import android.os.Parcelable

import com.google.gson.annotations.SerializedName

import kotlinx.android.parcel.Parcelize

data class Wallpaper(
        @SerializedName("code") val code: Int = 0,
        @SerializedName("msg") val msg: String = "",
        @SerializedName("res") val res: Res? = Res()
) {
    data class Res(
            @SerializedName("wallpaper") val wallpaper: List<Item> = listOf()
    ) {
        @Parcelize
        data class Item(
                @SerializedName("img") val img: String = "",
                @SerializedName("preview") val preview: String = "",
                @SerializedName("thumb") val thumb: String = "",
                @SerializedName("wp") val wp: String = ""
        ) : Parcelable {
            /**
             * Labels the text Wallpaper while listing the four Item fields.
             */
            override fun toString(): String =
                    "Wallpaper(img=$img, preview=$preview, thumb=$thumb, wp=$wp)"
        }
    }
}
