package com.elvivan.livewallpaper.newlist

import androidx.lifecycle.LiveData

import retrofit2.http.GET as d_2
import retrofit2.http.Query as p

interface WallpaperService {

    @d_2(value = "v1/wallpaper/category/4e4d610cdf714d2966000002/wallpaper")
    fun nature(@p("skip") skip: Int? = null):LiveData<Wallpaper>

}
