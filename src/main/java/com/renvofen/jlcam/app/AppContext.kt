/*
 * Application subclass that runs app-wide setup once at launch. It publishes itself for static
 * access and keeps the privacy-policy consent flag in Hawk storage.
 */
package com.renvofen.jlcam.app

import android.app.Application
import android.content.Context

import com.orhanobut.hawk.Hawk
import com.renvofen.jlcam.CachException
import com.renvofen.jlcam.NetworkUtils
import com.renvofen.jlcam.Preferences

class AppContext : Application() {


    companion object {
        private lateinit var instant: AppContext
        @JvmStatic
        fun get() = instant
    }

    override fun onCreate() {
        super.onCreate()
        // This is assigned before the other setup calls so they can reach get(). Calling get()
        // before onCreate throws, because the lateinit field is still unset.
        instant = this
        Preferences.init(this)
        CachException().attach(this)
        NetworkUtils.bindToWifi(this)
        // Hawk is initialised last, so the consent accessors below work only after onCreate has
        // finished.
        Hawk.init(this).build()
    }

    fun hasAgreePrivacyPolicy():Boolean{
        return Hawk.get("hasAgreePrivacyPolicy",false)
    }

    fun setAgreePrivacyPolicy(value:Boolean){
        Hawk.put("hasAgreePrivacyPolicy",value)
    }
}
