/*
 * AsyncTask wrapper that hands one URL to PicassoTask on the UI thread. doInBackground only passes
 * the first argument through. The real work happens in onPostExecute, which applies an optional
 * placeholder, makes sure Picasso is built, and then starts the load.
 */
package net.obvolin.lib.picasso;

import android.content.Context;
import android.os.AsyncTask;
import android.widget.ImageView;

public class loadImageWithPicasso extends AsyncTask<String, Void, String> {


    ImageView imageView;
    Context context;
    /**
     * Set true in the constructor and false on cancel; onPostExecute skips the load when it is
     * false.
     */
    boolean isActive = false;

    int placeholder_id = -1;

    public loadImageWithPicasso(ImageView _imageView, Context _context) {
        this.imageView = _imageView;
        this.context = _context;
        this.isActive = true;
    }

    @Override
    protected void onCancelled() {
        this.isActive = false;
    }

    @Override
    protected String doInBackground(String... strings) {
        // execute must be given at least one string, or this index throws.
        return strings[0];
    }

    public void setPlaceholder_id(int placeholder_id) {
        this.placeholder_id = placeholder_id;
    }

    @Override
    protected void onPostExecute(String url) {
        try {
            // An empty URL means no load, and a null URL throws here and is swallowed by the catch
            // below.
            if (isActive && !url.equals("") && url.length() > 0) {
                PicassoTask picassoTask = PicassoTask.getInstance();
                // This writes to the shared singleton, so the placeholder stays in effect for
                // later loads from any caller.
                if (placeholder_id != -1) {
                    picassoTask.setPlaceholder_id(placeholder_id);
                }
                picassoTask.picassoBuilder(context);
                picassoTask.loadImageWithPicasso(imageView, url);
            }
        }catch (Exception e){

        }
    }
}
