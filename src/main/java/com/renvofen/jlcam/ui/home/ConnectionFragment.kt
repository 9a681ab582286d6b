/*
 * A screen for connecting to a camera or powering it off. Tapping connect first checks that the
 * phone is on the camera's access point, then asks for privacy consent if needed. It then shows a
 * blocking progress dialog while the view model connects, and opens the preview on success. The
 * close button stays disabled while a power-off request is pending. A failed connection shows a
 * toast, or a red snackbar instead when mobile data is enabled.
 */
package com.renvofen.jlcam.ui.home

import android.app.ProgressDialog
import android.content.Intent
import android.graphics.Color
import android.provider.Settings
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import com.google.android.material.snackbar.Snackbar
import com.renvofen.jlcam.NetworkUtils
import com.renvofen.jlcam.R
import com.renvofen.jlcam.app.AppContext
import com.renvofen.jlcam.ui.BaseFragment
import com.renvofen.jlcam.ui.camera.ConnectionViewModel
import com.renvofen.jlcam.ui.camera.copy.CameraPreviewActivity

/**
 *用来连接摄像头
 *
 */
class ConnectionFragment : BaseFragment() {

    /**
     * The view model is created on first use without locking and is given this fragment.
     */
    private val viewModel by lazy(LazyThreadSafetyMode.NONE) {
        ConnectionViewModel(this@ConnectionFragment)
    }

    override fun layout() = R.layout.frg_connect

    override fun onViewInit() {
        super.onViewInit()
        requireView().findViewById<FrameLayout>(R.id.connectButton).setOnClickListener {
            jumpToPageById()
        }

        requireView().findViewById<ImageView>(R.id.actionCloseButton).setOnClickListener {
            // The button is disabled and dimmed so no second power-off can start while one is
            // pending; the callback restores it whatever the result.
            requireView().findViewById<ImageView>(R.id.actionCloseButton).let {
                it.isEnabled = false
                it.alpha = 0.5f
            }
            viewModel.powerOff(requireContext()) { success ->
                requireView().findViewById<ImageView>(R.id.actionCloseButton).let {
                    it.isEnabled = true
                    it.alpha = 1f
                }
                // Only success is reported; a failed power-off just re-enables the button.
                if (success) {
                    Toast.makeText(
                        requireContext(), R.string.shutdown_success_msg, Toast.LENGTH_LONG
                    ).show()
                }
            }
        }
    }

    private fun jumpToPageById() {
        // Off the camera's network, the system Wi-Fi settings open so the user can join it, and
        // the user must tap again afterwards.
        if (!viewModel.isCameraAP(requireContext())) {
            startActivity(Intent(Settings.ACTION_WIFI_SETTINGS))
            return
        }
        if (!AppContext.get().hasAgreePrivacyPolicy()) {
            // Cancelling stores false and does nothing else, so the dialog returns on the next
            // tap.
            AlertDialog.Builder(requireContext())
                .setTitle(R.string.text_hint_title)
                .setMessage(R.string.text_message_auto_agree)
                .setPositiveButton(R.string.text_agree_continue) { _, _ ->
                    AppContext.get().setAgreePrivacyPolicy(true)
                    connectCamera()
                }
                .setNegativeButton(android.R.string.cancel) { _, _ ->
                    AppContext.get().setAgreePrivacyPolicy(false)
                }
                .show()
            return
        }
        connectCamera()
    }

    private fun connectCamera() {
        // Back and outside taps can't close the dialog, and the Cancel handler is empty, so Cancel
        // only hides the dialog while the connection attempt keeps running.
        val dialog = ProgressDialog(requireContext()).apply {
            setCancelable(false)
            setMessage(getString(R.string.connecting))
            setButton(
                ProgressDialog.BUTTON_NEGATIVE,
                getString(android.R.string.cancel)
            ) { _, _ -> }
            show()
        }
        viewModel.connection("VideoCapture") { success ->
            if (success) {
                startActivity(
                    Intent(
                        requireContext(), CameraPreviewActivity::class.java
                    )
                )
            } else {
                // With mobile data on, isMobileData shows its snackbar and the toast is skipped.
                if (!isMobileData()) {
                    Toast.makeText(requireContext(), R.string.connec_failed, Toast.LENGTH_SHORT)
                        .show()
                }
            }
            // Dismissed on both outcomes, after the preview activity has been started.
            dialog.dismiss()
        }
    }

    /**
     * will return is whether using mobile data or not.
     */
    private fun isMobileData(): Boolean {
        // Returns true after showing a long red snackbar anchored on the connect button, or false
        // without showing anything.
        if (NetworkUtils.isDataEnable(requireView().findViewById<FrameLayout?>(R.id.connectButton).context)) {
            val snackbar = Snackbar.make(
                requireView().findViewById(R.id.connectButton),
                R.string.cellular_network_enable_tips,
                Snackbar.LENGTH_LONG
            )
            snackbar.view.setBackgroundColor(Color.RED)
            snackbar.setActionTextColor(Color.WHITE)
            snackbar.show()
            return true
        }
        return false
    }

}
