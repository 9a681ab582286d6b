package com.renvofen.jlcam.ui.camera.settings.preferences;

import android.view.View;

/** The row that shows a preference. */
public interface PreferenceViewDelegate {
    View getView();

    void updatePreference(Preference preference);
}
