/*
 * Retrofit API for one category's wallpapers; a null skip omits that query parameter.
 */
package com.elvivan.livewallpaper.newlist

import androidx.lifecycle.LiveData

import retrofit2.http.GET
import retrofit2.http.Query

interface WallpaperService {

    @GET(value = "v1/wallpaper/category/4e4d610cdf714d2966000002/wallpaper")
    fun nature(@Query("skip") skip: Int? = null):LiveData<Wallpaper>

}
