/*
 * Shows a list of Music entries, one row each with title, artist and a formatted duration, and
 * marks a single row as selected. The selected position comes from the constructor and changes
 * only through setSelect, which refreshes the list so that getView moves the marker.
 */
package com.calderio.colorful.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.calderio.colorful.R;
import com.calderio.colorful.beans.Music;
import com.calderio.colorful.utils.TimeUtil;

import java.util.List;

public class MusicListAdapter extends BaseAdapter {

    private final List<Music> musicList;
    /**
     * A starting value that matches no row, such as -1, shows no marker.
     */
    private int selected;
    private final LayoutInflater inflater;


    public MusicListAdapter(List<Music> list,Context context,int selected) {
        this.musicList = list;
        this.selected = selected;
        this.inflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return musicList.size();
    }

    @Override
    public Object getItem(int position) {
        return musicList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    public int getSelectedItem(){
        return selected;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.music_list_row, null, false);
            holder = new ViewHolder();
            holder.name = convertView.findViewById(R.id.id_tv_music_row_name);
            holder.info = convertView.findViewById(R.id.id_tv_music_row_info);
            holder.time = convertView.findViewById(R.id.id_tv_music_row_time);
            holder.selected = convertView.findViewById(R.id.id_select_music);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        holder.name.setText(((Music) getItem(position)).getTitle());
        holder.info.setText(((Music) getItem(position)).getArtist());
        holder.time.setText(TimeUtil.ms2TimeFormat(((Music) getItem(position)).getDuration()));
        // INVISIBLE rather than GONE keeps the marker's layout space whether the row is selected
        // or not.
        holder.selected.setVisibility(position == selected ? View.VISIBLE : View.INVISIBLE);
        return convertView;
    }

    public void setSelect(int pos) {
        // Negative positions and the current position are ignored, so a repeat causes no redraw
        // and the marker cannot be cleared here; e.g. with 2 selected, setSelect(2) and
        // setSelect(-1) both do nothing.
        if (pos >= 0 && pos != selected) {
            selected = pos;
            notifyDataSetChanged();
        }
    }

    private static class ViewHolder {
        private ImageView selected;
        private TextView name;
        private TextView info;
        private TextView time;
    }
}
