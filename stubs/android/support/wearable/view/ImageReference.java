// Stand-in for the wearable library's ImageReference: a drawable resource named as a page background.
package android.support.wearable.view;

public class ImageReference {
	final int mResId;

	private ImageReference(int resId) {
		mResId = resId;
	}

	public static ImageReference forDrawable(int resId) {
		return new ImageReference(resId);
	}
}
