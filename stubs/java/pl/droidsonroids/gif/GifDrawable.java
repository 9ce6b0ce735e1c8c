// Stand-in for android-gif-drawable's GifDrawable (pl.droidsonroids.gif): the real one needs a
// native library that cannot load here, so this shows the GIF's first frame only.
package pl.droidsonroids.gif;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;

import java.io.IOException;
import java.io.InputStream;

public class GifDrawable extends BitmapDrawable {
	public GifDrawable(byte[] bytes) throws IOException {
		super((Resources) null, firstFrame(bytes));
	}

	public GifDrawable(InputStream stream) throws IOException {
		super((Resources) null, firstFrame(stream.readAllBytes()));
	}

	/** Like the real one, only GIF data is taken (this also holds where BitmapFactory decodes anything). */
	private static Bitmap firstFrame(byte[] b) throws IOException {
		Bitmap bitmap = b != null && b.length > 6 && b[0] == 'G' && b[1] == 'I' && b[2] == 'F'
				? BitmapFactory.decodeByteArray(b, 0, b.length) : null;
		if (bitmap == null)
			throw new IOException("not a GIF");
		return bitmap;
	}
}
