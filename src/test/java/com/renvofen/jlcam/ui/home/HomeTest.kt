/*
 * Checks the home screen through a Phone. It shows both buttons on start and opens Wi-Fi settings
 * when off the camera's network. Consent must be given before connecting, and a failed connection
 * ends in a toast or a mobile data snackbar. The power-off button stays disabled until the camera
 * answers. A CameraStub runs only in the tests that need it, and tearDown stops it.
 */
package com.renvofen.jlcam.ui.home

import android.provider.Settings
import android.telephony.TelephonyManager
import org.robolectric.RuntimeEnvironment
import camera.stub.CameraStub
import com.renvofen.jlcam.app.AppContext
import com.renvofen.jlcam.ui.camera.copy.CameraPreviewActivity
import host.Phone
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class HomeTest {
    /**
     * Nullable, so tearDown stops a stub only where one was started.
     */
    private var camera: CameraStub? = null

    @After
    fun tearDown() {
        camera?.stop()
    }

    @Test
    fun startShowsTheConnectionButtons() {
        val phone = Phone().launch()
        assertTrue(phone.activity is MainActivity)
        assertNotNull(phone.view("connectButton"))
        assertNotNull(phone.view("actionCloseButton"))
    }

    @Test
    fun offTheCameraWifiOpensWifiSettingsOnly() {
        val phone = Phone(onCameraWifi = false).launch().tap("connectButton")
        // The only intent sent is the one for Wi-Fi settings.
        assertEquals(Settings.ACTION_WIFI_SETTINGS, phone.sentIntents.single().action)
        assertTrue(phone.activity is MainActivity)
    }

    @Test
    fun consentRefusedAsksAgainThenAgreedConnects() {
        camera = CameraStub.start("127.0.0.1")
        val phone = Phone().launch().tap("connectButton").tap("Cancel")
        // Cancel leaves the agreement unset.
        assertFalse(AppContext.get().hasAgreePrivacyPolicy())
        phone.tap("connectButton").tap("Agree").until { it.activity is CameraPreviewActivity }
        assertTrue(AppContext.get().hasAgreePrivacyPolicy())
    }

    @Test
    fun failureShowsTheToastOrTheMobileDataSnackbar() {
        // Agreement is set in advance so the tap goes straight to connecting. No stub is running,
        // so the attempt fails.
        AppContext.get().setAgreePrivacyPolicy(true)
        val phone = Phone().launch().tap("connectButton").until { it.toasts.isNotEmpty() }
        assertEquals("Could not connect to the camera", phone.toasts.last())
        val telephony = RuntimeEnvironment.getApplication()
            .getSystemService(TelephonyManager::class.java)
        shadowOf(telephony).setDataEnabled(true)
        phone.tap("connectButton").until { it.view("Mobile data is on: turn it off to reach the camera") != null }
        // With mobile data on, the snackbar replaces the toast, so there is still just one toast.
        assertEquals(1, phone.toasts.size)
    }

    @Test
    fun powerOffDisablesTheButtonUntilTheCameraAnswers() {
        camera = CameraStub.start("127.0.0.1")
        val phone = Phone().launch()
        // clicked without running the looper, so the answer can't have arrived yet
        phone.view("actionCloseButton")!!.performClick()
        assertFalse(phone.view("actionCloseButton")!!.isEnabled)
        phone.until { it.toasts.isNotEmpty() }
        assertEquals("The camera is powering off", phone.toasts.last())
        // The button is enabled again once the answer arrives.
        assertTrue(phone.view("actionCloseButton")!!.isEnabled)
    }
}
