/*
 * Opens the image behind a clicked RemoteImageView in an external viewer. The click handler reads
 * the view's cache tag and passes the tag's path to an ACTION_VIEW intent, which is shown through
 * a chooser.
 */
package com.quanolor.event.ui.activities.streams;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import com.quanolor.event.ImageCache;
import com.quanolor.event.R;
import com.quanolor.event.utils.view.RemoteImageView;

public class OnImageViewClickListener implements View.OnClickListener {

  private final Activity context;

  public OnImageViewClickListener(Activity context) {
    this.context = context;
  }

  @Override
  public void onClick(View v) {
    viewImage(context, v);
  }

  public static void viewImage(Activity context, View imageView) {
    if (imageView != null) {
      // The view must be a RemoteImageView, or the cast throws ClassCastException.
      RemoteImageView img = (RemoteImageView) imageView;
      ImageCache.ImageCacheTag tag = img.getCacheTag();

      // Nothing happens when the view has no cache tag.
      if (tag != null) {
        viewImage(context, tag.path);
      }
    }
  }

  public static void viewImage(Activity context, String path) {
    Intent intent = new Intent(Intent.ACTION_VIEW);
    intent.setDataAndType(Uri.parse("file://" + path), "image/*");
    context.startActivity(Intent.createChooser(intent, context.getString(R.string.view_image_using)));
  }
}
