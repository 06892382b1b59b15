/*
 * Immutable record grouping an image name with its Bitmap and ImageEntry details.
 */
package org.maplibre.reactnative.utils;

import android.graphics.Bitmap;

public record DownloadedImage(String name, Bitmap bitmap, ImageEntry info) {
}
