// Stand-in for pl.droidsonroids.gif.GifDrawable (android-gif-drawable): the library's AAR carries
// only device native code, so this draws the GIF's first frame as a plain bitmap.
package pl.droidsonroids.gif;

import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;

import java.io.IOException;

public class GifDrawable extends BitmapDrawable {
	public GifDrawable(String filePath) throws IOException {
		super(BitmapFactory.decodeFile(filePath));
		if (getBitmap() == null)
			throw new IOException("Cannot decode GIF: " + filePath);
	}
}
