package com.elvivan.livewallpaper.newlist

import androidx.lifecycle.LiveData

import g.b.d_2
import g.b.p

interface WallpaperService {

    @d_2(value = "v1/wallpaper/category/4e4d610cdf714d2966000002/wallpaper")
    fun nature(@p("skip") skip: Int? = null):LiveData<Wallpaper>

}
