package app.pager;

import android.app.Activity;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.ralvarex.statussaver.R;

import java.util.ArrayList;

/**
 * The grids' adapter over the fragment's own lists, which the fragment refills in place and then
 * notifies: a thumbnail per status, a mark on the selected ones and a sign on the videos.
 */
public class MediaAdapter extends BaseAdapter {

    private final Activity activity;
    private final ArrayList<Uri> statuses;
    private final ArrayList<Uri> selected;

    public MediaAdapter(Activity activity, ArrayList<Uri> statuses, ArrayList<Uri> selected) {
        this.activity = activity;
        this.statuses = statuses;
        this.selected = selected;
    }

    @Override
    public int getCount() {
        return statuses.size();
    }

    @Override
    public Object getItem(int position) {
        return statuses.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView != null ? convertView
                : activity.getLayoutInflater().inflate(R.layout.media_item, parent, false);
        Uri uri = statuses.get(position);
        String path = uri.getPath();
        Glide.with(activity).load(uri).into((ImageView) view.findViewById(R.id.imageViewThumb));
        view.findViewById(R.id.imageViewVideo)
                .setVisibility(path != null && path.endsWith(".mp4") ? View.VISIBLE : View.GONE);
        view.findViewById(R.id.imageViewSelected)
                .setVisibility(selected.contains(uri) ? View.VISIBLE : View.GONE);
        return view;
    }
}
