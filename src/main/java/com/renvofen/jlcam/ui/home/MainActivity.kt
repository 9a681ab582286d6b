/*
 * Sets the home layout and wires the local album button to start LocalAlbumActivity, which lists
 * the files already saved on this device.
 */
package com.renvofen.jlcam.ui.home

import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import com.renvofen.jlcam.R
import com.renvofen.jlcam.ui.home.album.LocalAlbumActivity

/**
 * The home screen: hosts ConnectionFragment and opens the downloaded files.
 */
class MainActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        findViewById<View>(R.id.localAlbumButton).setOnClickListener {
            startActivity(Intent(this, LocalAlbumActivity::class.java))
        }
    }
}
