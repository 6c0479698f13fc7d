/*
 * Loads the nature wallpaper list from the service at apiUrl and shows each entry as a ViewPager
 * page. The service returns LiveData through LiveDataCallAdapterFactory, with Gson parsing the
 * JSON. The activity observes that LiveData and builds the pager adapter only when the answer
 * arrives, or a null on failure.
 */
package com.elvivan.livewallpaper.newlist

import android.os.Bundle

import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.FragmentStatePagerAdapter
import androidx.lifecycle.Observer
import androidx.viewpager.widget.ViewPager

import com.elvivan.livewallpaper.R
import com.elvivan.livewallpaper.framework.LiveDataCallAdapterFactory
import com.elvivan.livewallpaper.framework.Preference

import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/**
 * Address of the online wallpaper API, a setting so that a run can point it elsewhere.
 */
var apiUrl: String by Preference("http://service.picasso.adesk.com/")

/**
 * Shows the online wallpapers, one ListPhoto page each.
 */
class NewListActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_new_list)
        val pager = findViewById<ViewPager>(R.id.pager)
        // apiUrl is read from the preference each time the activity is created, so a changed
        // setting applies to the next activity started.
        Retrofit.Builder()
            .baseUrl(apiUrl)
            .addConverterFactory(GsonConverterFactory.create())
            .addCallAdapterFactory(LiveDataCallAdapterFactory())
            .build()
            .create(WallpaperService::class.java)
            .nature()
            .observe(this, Observer { wallpaper ->
                val items = wallpaper?.res?.wallpaper.orEmpty()
                // items is empty when the answer, its res or its wallpaper list is null, which
                // gives zero pages instead of a crash.
                pager.adapter = object : FragmentStatePagerAdapter(
                    supportFragmentManager, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT
                ) {
                    override fun getCount() = items.size

                    override fun getItem(position: Int) = ListPhoto.newInstance(items[position])
                }
            })
    }
}
