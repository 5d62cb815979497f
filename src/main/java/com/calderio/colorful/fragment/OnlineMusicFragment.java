/*
 * Shows a grid of online music sites and starts OnlineMusicActivity with the URL of the tapped
 * one. onCreateView inflates the layout, fills the grid through the nested adapter and registers
 * the fragment as the grid's click listener. The adapter and the click handler both use the grid
 * position as the key into the maps of OnlineMusicInfos, so the icon, the name and the URL for a
 * cell all come from the same entry.
 */
package com.calderio.colorful.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.calderio.colorful.R;
import com.calderio.colorful.activity.OnlineMusicActivity;
import com.calderio.colorful.constants.OnlineMusicInfos;

/**
 * Fragment of the online music sites: a tap opens the site in OnlineMusicActivity.
 */
public class OnlineMusicFragment extends Fragment implements AdapterView.OnItemClickListener {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_online_music, container, false);
        GridView gvOnlineMusic = view.findViewById(R.id.id_gv_online_music);
        // The adapter keeps the fragment's inflater so that it can build cells as the grid asks
        // for them.
        gvOnlineMusic.setAdapter(new OnlineMusicAdapter(inflater));
        gvOnlineMusic.setOnItemClickListener(this);
        return view;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Intent intent = new Intent(getActivity(), OnlineMusicActivity.class);
        // The grid position is the same key getView uses for the icon and name, so the extra
        // carries the URL of the cell that was tapped.
        intent.putExtra("wl.extra.online.music.url", OnlineMusicInfos.urlMap.get(position));
        startActivity(intent);
    }

    /**
     * One cell a site, its icon over its name, in the order of OnlineMusicInfos.
     */
    private static class OnlineMusicAdapter extends BaseAdapter {
        private final LayoutInflater inflater;

        OnlineMusicAdapter(LayoutInflater inflater) {
            this.inflater = inflater;
        }

        @Override
        public int getCount() {
            // The grid asks getView for every position below this count, so iconIdMap and
            // stringIdMap need an entry for each of those positions.
            return OnlineMusicInfos.count;
        }

        @Override
        public Object getItem(int position) {
            return OnlineMusicInfos.urlMap.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A recycled cell is reused as it is, and both views are set again below for every
            // position, so nothing from the cell's last position stays.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.online_music_item, parent, false);
            }
            ImageView icon = convertView.findViewById(R.id.id_iv_online_music_icon);
            TextView name = convertView.findViewById(R.id.id_tv_online_music_name);
            icon.setImageResource(OnlineMusicInfos.iconIdMap.get(position));
            name.setText(OnlineMusicInfos.stringIdMap.get(position));
            return convertView;
        }
    }
}
