/*
 * Adapts Retrofit service methods declared to return LiveData: the call is enqueued as soon as it
 * is adapted, and its outcome is posted to a new MutableLiveData.
 */
package com.elvivan.livewallpaper.framework

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData

import retrofit2.Call
import retrofit2.CallAdapter
import retrofit2.Callback
import retrofit2.Response
import retrofit2.Retrofit

import java.lang.reflect.ParameterizedType
import java.lang.reflect.Type

/**
 * Lets a Retrofit service return LiveData<T>: the call is enqueued and its body posted, or null
 * when it fails.
 */
class LiveDataCallAdapterFactory : CallAdapter.Factory() {
    override fun get(returnType: Type, annotations: Array<Annotation>, retrofit: Retrofit): CallAdapter<*, *>? {
        // Null tells Retrofit to try its other call adapter factories for this return type.
        if (getRawType(returnType) != LiveData::class.java) return null
        val bodyType = getParameterUpperBound(0, returnType as ParameterizedType)
        return object : CallAdapter<Any, LiveData<Any>> {
            override fun responseType(): Type = bodyType

            override fun adapt(call: Call<Any>): LiveData<Any> = MutableLiveData<Any>().also { data ->
                call.enqueue(object : Callback<Any> {
                    // Retrofit's body() is null for a non-2xx response, so observers see null just
                    // as for a failure.
                    override fun onResponse(call: Call<Any>, response: Response<Any>) = data.postValue(response.body())

                    override fun onFailure(call: Call<Any>, t: Throwable) = data.postValue(null)
                })
            }
        }
    }
}
