/*
 * Bottom sheet whose inflated root is a RadioGroup; every checked change is forwarded to whatever
 * callback the caller registered through setOnCheckedChangeListener.
 */
package com.elvivan.livewallpaper.backup

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RadioGroup

import com.google.android.material.bottomsheet.BottomSheetDialogFragment

import com.elvivan.livewallpaper.R
import com.elvivan.livewallpaper.setting.AppSetting.INSTANCE as AppSetting

class SelectUpdateTimeFragment : BottomSheetDialogFragment() {

    private val setting = AppSetting
    /**
     * Stays null until a listener is registered, so selections made before that are silently
     * ignored.
     */
    private var onChecked: ((group: RadioGroup) -> Unit)? = null

    override fun onCreateView(inflater: LayoutInflater, group: ViewGroup?, savedInstanceState: Bundle?): View? {
        val v = inflater.inflate(R.layout.update_time_select_layout, group, false)
        // The cast throws ClassCastException if the layout's root view is not a RadioGroup.
        return (v as RadioGroup).apply {
            // The callback receives only the group, so it must read checkedRadioButtonId itself.
            setOnCheckedChangeListener { group, i ->
                onChecked?.invoke(group)
            }
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {


    }

    /**
     * The callback is read at event time, so it may be set before or after the view exists.
     */
    fun setOnCheckedChangeListener(listener: (group: RadioGroup) -> Unit) {
        this.onChecked = listener
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
