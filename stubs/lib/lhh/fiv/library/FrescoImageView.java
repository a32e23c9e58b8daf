// Stand-in for com.github.homhomlin:frescoimageview (not served): Fresco's SimpleDraweeView with
// a one-call load that shows a default drawable until (or instead of) the image at a url.
package lib.lhh.fiv.library;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.util.AttributeSet;

import com.facebook.drawee.view.SimpleDraweeView;

public class FrescoImageView extends SimpleDraweeView {
    public FrescoImageView(Context context) {
        super(context);
    }

    public FrescoImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Shows {@code defaultResId} while loading, on failure and for an empty url. */
    public void loadView(String url, int defaultResId) {
        if (defaultResId != 0) {
            getHierarchy().setPlaceholderImage(defaultResId);
            getHierarchy().setFailureImage(defaultResId);
        }
        setImageURI(TextUtils.isEmpty(url) ? null : Uri.parse(url));
    }
}
