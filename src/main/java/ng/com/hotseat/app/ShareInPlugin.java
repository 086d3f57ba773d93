/*
 * Holds what another app shared into HotSeat until the share page takes it. MainActivity sets a
 * caption or a shrunk image and loads /share; the page's take() answers it once and forgets it. A
 * new share replaces one not yet taken.
 */
package ng.com.hotseat.app;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.Base64;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

/**
 * Hands a shared caption or photo to the share page.
 */
@CapacitorPlugin(name = "ShareIn")
public class ShareInPlugin extends Plugin {

  /** The longer side of a shared image, at most. */
  private static final int LONGEST_SIDE = 1600;

  /** What was shared and not taken yet: at most one of the two is set. */
  private static String text;
  private static byte[] image;

  static synchronized void setText(String caption) {
    text = caption;
    image = null;
  }

  static synchronized void setImage(byte[] jpeg) {
    image = jpeg;
    text = null;
  }

  /**
   * Reads the image behind uri, scales it so its longer side is at most LONGEST_SIDE (a smaller
   * one keeps its size) and compresses it to JPEG. Null when it can't be read. Blocks: call it off
   * the UI thread.
   */
  static byte[] shrink(Context context, Uri uri) {
    try {
      // First only the size, so a large photo is decoded at a fraction of its pixels.
      BitmapFactory.Options bounds = new BitmapFactory.Options();
      bounds.inJustDecodeBounds = true;
      try (InputStream input = context.getContentResolver().openInputStream(uri)) {
        BitmapFactory.decodeStream(input, null, bounds);
      }
      int longest = Math.max(bounds.outWidth, bounds.outHeight);
      if (longest <= 0) return null;

      BitmapFactory.Options options = new BitmapFactory.Options();
      options.inSampleSize = 1;
      while (longest / (options.inSampleSize * 2) >= LONGEST_SIDE) options.inSampleSize *= 2;
      Bitmap bitmap;
      try (InputStream input = context.getContentResolver().openInputStream(uri)) {
        bitmap = BitmapFactory.decodeStream(input, null, options);
      }
      if (bitmap == null) return null;

      float scale = (float) LONGEST_SIDE / Math.max(bitmap.getWidth(), bitmap.getHeight());
      if (scale < 1f) {
        bitmap =
            Bitmap.createScaledBitmap(
                bitmap,
                Math.max(1, Math.round(bitmap.getWidth() * scale)),
                Math.max(1, Math.round(bitmap.getHeight() * scale)),
                true);
      }
      ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
      bitmap.compress(Bitmap.CompressFormat.JPEG, 85, jpeg);
      return jpeg.toByteArray();
    } catch (Exception e) {
      // A missing, unreadable or non-image uri drops the share.
      return null;
    }
  }

  /** What was shared, {text} or {image} (the JPEG as base64), once; {} with nothing waiting. */
  @PluginMethod
  public void take(PluginCall call) {
    JSObject result = new JSObject();
    synchronized (ShareInPlugin.class) {
      if (text != null) {
        result.put("text", text);
      } else if (image != null) {
        result.put("image", Base64.encodeToString(image, Base64.NO_WRAP));
      }
      text = null;
      image = null;
    }
    call.resolve(result);
  }
}
