/*
 * Process-wide holder for one Picasso instance and a placeholder id, used to load URLs into
 * ImageViews. picassoBuilder must run before either load method: until then picasso is null, the
 * load throws inside its try, and the image silently stays unchanged. The placeholder id lives on
 * the shared instance, so a value set by one caller applies to every later load until it is
 * changed. Loads report nothing back because the success and error callbacks are empty.
 */
package net.obvolin.lib.picasso;

import android.content.Context;
import android.widget.ImageView;

import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;
import com.squareup.picasso.Transformation;

import net.obvolin.R;

public class PicassoTask {
    private static PicassoTask instance = null;
    public Picasso picasso = null;
    /**
     * -1 means none has been set, and the load methods then fall back to R.drawable.empty.
     */
    int placeholder_id = -1;


    public static PicassoTask getInstance() {
        if (instance == null) {
            instance = new PicassoTask();
        }

        return instance;
    }


    /**
     * Only the first call does any work. Picasso.get() returns the library's global instance, and
     * registering a singleton once one already exists throws IllegalStateException, which is
     * ignored below.
     */
    public Picasso picassoBuilder(final Context _context) {
        if (picasso == null) {
            picasso = Picasso.get();
            try {
                Picasso.setSingletonInstance(picasso);
            } catch (IllegalStateException e) {
                // already singleton instance set.
            }
        }
        return picasso;
    }


    public void setPlaceholder_id(int placeholder_id) {
        this.placeholder_id = placeholder_id;
    }

    public void loadImageWithPicasso(final ImageView _imageView, String url) {
        try {
            // Any exception from building or starting the request is swallowed, so a bad URL or a
            // still-null picasso leaves the view as it was.
            RequestCreator creator = picasso.load(url);
            creator.placeholder(placeholder_id == -1 ? R.drawable.empty : placeholder_id).into(_imageView, new Callback() {
                @Override
                public void onSuccess() {

                }

                @Override
                public void onError(Exception e) {

                }
            });
        } catch (Exception ex) {

        }
    }

    public void loadImageWithPicassoTransform(final ImageView _imageView, String url, Transformation transformation) {
        try {
            // Same flow as loadImageWithPicasso, except Picasso applies the transformation to the
            // loaded image before it is shown.
            RequestCreator creator = picasso.load(url).transform(transformation);
            creator.placeholder(placeholder_id == -1 ? R.drawable.empty : placeholder_id).into(_imageView, new Callback() {
                @Override
                public void onSuccess() {

                }

                @Override
                public void onError(Exception e) {

                }
            });
        } catch (Exception ex) {

        }
    }


}
