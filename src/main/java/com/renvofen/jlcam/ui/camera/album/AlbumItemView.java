/*
 * Inflates view_album_item into itself once, keeps its four child views, and redraws them from an
 * ItemData on each setData call, so one cell can be reused for any item.
 */
package com.renvofen.jlcam.ui.camera.album;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.renvofen.jlcam.R;
import com.renvofen.jlcam.ex.GlideExKtKt;

/** One album cell: thumbnail, size text, checked and downloaded marks. */
public class AlbumItemView extends FrameLayout {

    /** Java, so Kotlin implementers can override these getters while reading their properties. */
    public interface ItemData {
        String getSizeText(Context context);

        String getImage();

        boolean isChecked();

        boolean isDownload();
    }

    private final ImageView imageView;
    private final TextView sizeTextView;
    private final View checkedView;
    private final View downloadedView;

    /**
     * Used by AlbumGridAdapter, which builds its cells in code.
     */
    public AlbumItemView(Context context) {
        this(context, null);
    }

    public AlbumItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Inflates with this as the root, so the layout's views become children of the cell; the
        // findViewById lookups below depend on that.
        inflate(context, R.layout.view_album_item, this);
        imageView = findViewById(R.id.imageView);
        sizeTextView = findViewById(R.id.sizeTextView);
        checkedView = findViewById(R.id.checkedView);
        downloadedView = findViewById(R.id.downloadedView);
    }

    /**
     * Every view is set on each call, so a reused cell keeps nothing from its previous item.
     */
    public void setData(ItemData data) {
        GlideExKtKt.loadImage(imageView, data.getImage());
        sizeTextView.setText(data.getSizeText(getContext()));
        checkedView.setVisibility(data.isChecked() ? VISIBLE : GONE);
        downloadedView.setVisibility(data.isDownload() ? VISIBLE : GONE);
    }
}
