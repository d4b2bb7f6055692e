/*
 * Same pass-through AsyncTask as loadImageWithPicasso, but it carries a Picasso Transformation and
 * sends the URL to PicassoTask.loadImageWithPicassoTransform on the UI thread.
 */
package net.obvolin.lib.picasso;

import android.content.Context;
import android.os.AsyncTask;
import android.widget.ImageView;

import com.squareup.picasso.Transformation;

public class loadImageWithPicassoTransformations extends AsyncTask<String, Void, String> {


    ImageView imageView;
    Context context;
    boolean isActive = false;

    /**
     * Stored as given and applied by Picasso to the loaded image.
     */
    Transformation transformation;
    int placeholder_id = -1;

    public loadImageWithPicassoTransformations(ImageView _imageView, Context _context, Transformation transformation) {
        this.imageView = _imageView;
        this.context = _context;
        this.isActive = true;
        this.transformation = transformation;
    }

    @Override
    protected void onCancelled() {
        this.isActive = false;
    }

    @Override
    protected String doInBackground(String... strings) {
        // The URL is returned unchanged; execute needs at least one argument or this index throws.
        return strings[0];
    }

    public void setPlaceholder_id(int placeholder_id) {
        this.placeholder_id = placeholder_id;
    }

    @Override
    protected void onPostExecute(String url) {
        // There is no try here, so a null URL throws from equals on the UI thread, while an empty
        // one simply skips the load.
        if (isActive && !url.equals("") && url.length() > 0) {
            PicassoTask picassoTask = PicassoTask.getInstance();
            if (placeholder_id != -1) {
                picassoTask.setPlaceholder_id(placeholder_id);
            }
            // Builds the shared Picasso first so that picasso is not null when the transform load
            // runs.
            picassoTask.picassoBuilder(context);
            picassoTask.loadImageWithPicassoTransform(imageView, url, transformation);
        }
    }
}
