package com.evdetor.halloweenskinsforminecraft.grid;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.evdetor.halloweenkinsforminecraft.R;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The skin grid's adapter: the skin catalogue in the chosen sort order, loaded a page at a time,
 * each cell with its preview from the skin server, its name and the favorite mark.
 */
public class SkinGridAdapter extends BaseAdapter {

    private static final int PAGE_SIZE = 18;

    /**
     * The grid's sort orders; getValue() is the index of each order's entry in the scroll
     * listener's and MainActivity's per-order arrays.
     */
    public enum SortOrder {
        NEWEST(0), OLDEST(1), FAVORITES(2);

        private final int value;

        SortOrder(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    private final Context context;
    private final Typeface typeface;
    private final List<String> oldestFirst;
    private final List<String> newestFirst;
    private List<String> favorites = new ArrayList<String>();
    private SortOrder sortOrder = SortOrder.NEWEST;
    // Cells loaded so far, one entry per sort order
    private final int[] loadedCounts = {PAGE_SIZE, PAGE_SIZE, PAGE_SIZE};

    // Previews already loaded (null where the server had none) and those still loading
    private final Map<String, Bitmap> previews = new HashMap<String, Bitmap>();
    private final Set<String> loadingPreviews = new HashSet<String>();

    public SkinGridAdapter(Context context, Typeface typeface) {
        this.context = context;
        this.typeface = typeface;
        oldestFirst = Arrays.asList(context.getResources().getStringArray(R.array.skin_names));
        newestFirst = new ArrayList<String>(oldestFirst);
        Collections.reverse(newestFirst);
    }

    public SortOrder getSortOrder() {
        return sortOrder;
    }

    public void setSortOrder(SortOrder order) {
        sortOrder = order;
    }

    /**
     * Marks these names as favorites; they are also the FAVORITES order's list, in this order.
     */
    public void setFavorites(String[] names) {
        favorites = names == null ? new ArrayList<String>() : Arrays.asList(names);
    }

    public boolean isHiddenName(String name) {
        return name == null || name.trim().isEmpty();
    }

    private List<String> currentList() {
        switch (sortOrder) {
            case OLDEST:
                return oldestFirst;
            case FAVORITES:
                return favorites;
            default:
                return newestFirst;
        }
    }

    /**
     * @return the size of the current order's whole list, loaded or not
     */
    public int getMaxCount() {
        return currentList().size();
    }

    /**
     * Loads the next page of the current order, never past getMaxCount().
     */
    public void loadMore() {
        if (loadedCounts[sortOrder.getValue()] < getMaxCount()) {
            loadedCounts[sortOrder.getValue()] += PAGE_SIZE;
            notifyDataSetChanged();
        }
    }

    @Override
    public int getCount() {
        return Math.min(loadedCounts[sortOrder.getValue()], getMaxCount());
    }

    /**
     * @return the skin name at this position of the current order, loaded or not
     */
    @Override
    public String getItem(int position) {
        return currentList().get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View cell = convertView;
        if (cell == null) {
            cell = LayoutInflater.from(context).inflate(R.layout.skin_grid_item, parent, false);
        }
        String name = getItem(position);
        boolean hidden = isHiddenName(name);

        TextView nameView = cell.findViewById(R.id.skinName);
        nameView.setTypeface(typeface);
        nameView.setText(hidden ? "" : name);
        cell.findViewById(R.id.favImage).setVisibility(!hidden && favorites.contains(name) ? View.VISIBLE : View.INVISIBLE);

        ImageView previewView = cell.findViewById(R.id.skinPreview);
        // The tag tells a finished load whether this cell still shows the skin it was loaded for
        previewView.setTag(name);
        showPreview(previewView, previews.get(name));
        if (!hidden && !previews.containsKey(name) && loadingPreviews.add(name)) {
            new GridPreviewTask(previewView, name).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
        return cell;
    }

    /**
     * Loads one cell's preview from the skin server, as PreviewLoadTask loads a skin.
     */
    private class GridPreviewTask extends AsyncTask<Void, Void, Bitmap> {

        private final ImageView previewView;
        private final String name;
        private final String url;

        GridPreviewTask(ImageView previewView, String name) {
            this.previewView = previewView;
            this.name = name;
            this.url = AppInitializer.getPreviewUrl(context.getApplicationContext(), name);
        }

        @Override
        protected Bitmap doInBackground(Void... params) {
            HttpURLConnection conn = null;
            try {
                conn = (HttpURLConnection) new URL(url).openConnection();
                conn.connect();
                if (conn.getResponseCode() == 200) {
                    InputStream is = conn.getInputStream();
                    return BitmapFactory.decodeStream(is);
                }
            } catch (Exception ignored) {
            } finally {
                if (conn != null) {
                    conn.disconnect();
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            loadingPreviews.remove(name);
            previews.put(name, bitmap);
            if (bitmap != null) {
                AppInitializer.cacheUrl(context.getApplicationContext(), url, true);
            }
            if (name.equals(previewView.getTag())) {
                showPreview(previewView, bitmap);
            }
        }
    }

    // An ImageView given a null bitmap would still hold a drawable: a cell without a preview gets none
    private static void showPreview(ImageView previewView, Bitmap bitmap) {
        if (bitmap == null) {
            previewView.setImageDrawable(null);
        } else {
            previewView.setImageBitmap(bitmap);
        }
    }
}
