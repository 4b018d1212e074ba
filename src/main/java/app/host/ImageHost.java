/*
 * One-method callback that receives the saved picture's path and its media-store Uri, or null.
 */
package app.host;

import android.net.Uri;

/**
 * The activity told of a picture saved by the text-on-image screen: its path, and its address
 * in the media store when it was saved there (else null).
 */
public interface ImageHost {
	void onImageReady(String path, Uri uri);
}
