package com.renvofen.jlcam.ui.camera.settings.preferences;

/**
 * A camera setting shown in a PreferenceView. Subclasses call copy() before a change and
 * notifyChange() after it; the listener (the settings screen) then sends it to the camera.
 */
public class Preference {

    public interface OnChangeListener {
        void onChange(Preference preference);
    }

    private String key = "";
    private String title = "";
    private String summary = "";
    private boolean enable = true;
    /** True while the change is being sent; clicks are ignored meanwhile. */
    private boolean setting = false;
    private String copySummary = "";
    private PreferenceViewDelegate viewDelegate;
    private OnChangeListener listener;

    public String getKey() { return key; }

    public void setKey(String key) { this.key = key; }

    public String getTitle() { return title; }

    public void setTitle(String title) { this.title = title; }

    public String getSummary() { return summary; }

    public void setSummary(String summary) { this.summary = summary; }

    public boolean getEnable() { return enable; }

    public void setEnable(boolean enable) { this.enable = enable; }

    public boolean getSetting() { return setting; }

    public void setSetting(boolean setting) { this.setting = setting; }

    public PreferenceViewDelegate getViewDelegate() { return viewDelegate; }

    public void setViewDelegate(PreferenceViewDelegate viewDelegate) { this.viewDelegate = viewDelegate; }

    public OnChangeListener getListener() { return listener; }

    public void setListener(OnChangeListener listener) { this.listener = listener; }

    public void onClick(PreferenceViewDelegate viewDelegate) {
        this.viewDelegate = viewDelegate;
    }

    /** Saves the value before a change, for restore(). */
    public void copy() {
        copySummary = getSummary();
    }

    /** Puts back the value saved by copy(). */
    public void restore() {
        setSummary(copySummary);
    }

    public String getSetValue() {
        return getSummary();
    }

    public void notifyChange() {
        notifyChange(false);
    }

    /** Refreshes the row; unless viewOnly, tells the listener to send the change. */
    public void notifyChange(boolean viewOnly) {
        if (viewDelegate != null) viewDelegate.updatePreference(this);
        if (!viewOnly && listener != null) listener.onChange(this);
    }
}
