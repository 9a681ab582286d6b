package com.renvofen.jlcam.ui.media;

/** An item the media preview pager can show. */
public interface PreviewItem {
    String getPreviewCoverUrl();

    String getPath();

    String getPreviewUrl();

    boolean isPreviewVideo();
}
