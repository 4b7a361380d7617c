/*
 * Shows a list of notice beans as rows, one per notice, each with the notice's message and
 * creation time. setData stores the list and asks the attached view to redraw. getView inflates a
 * row only when no recycled view is given, and keeps its two text views in a holder stored in the
 * row's tag. It then fills the row from the list entry at that position.
 */
package com.valsalix.store.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.valsalix.store.R;
import com.valsalix.store.act.NotifiAct;
import com.valsalix.store.bean.NoticeBean;

import java.util.List;

public class NotifiAdapter extends BaseAdapter {

    NotifiAct notifiAct;
    List<NoticeBean> list;

    public NotifiAdapter(NotifiAct notifiAct) {
        this.notifiAct = notifiAct;
    }

    @Override
    public int getCount() {
        // Before setData is called the list is null, so the count is zero, no row is asked for and
        // init never reads the null list.
        return list == null ? 0 : list.size();
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(notifiAct).inflate(R.layout.item_notice, parent, false);
            // Only newly inflated rows get a tag here, while recycled rows keep their holder, so
            // the cast below depends on every row coming from this branch.
            convertView.setTag(getHolder(convertView));
        }
        ViewHolder h = (ViewHolder) convertView.getTag();
        // init reads the index from the holder, so it must be set before the text views are
        // filled.
        h.position = position;
        init(h);
        return convertView;
    }

    private void init(ViewHolder h) {
        h.tv_content.setText(list.get(h.position).getMessage());
        h.tv_time.setText(list.get(h.position).getCreatetime());
    }

    private Object getHolder(View v) {
        ViewHolder h = new ViewHolder();
        h.tv_content = v.findViewById(R.id.tv_content);
        h.tv_time = v.findViewById(R.id.tv_time);
        return h;
    }

    public void setData(List<NoticeBean> list) {
        this.list = list;
        notifyDataSetChanged();
    }

    class ViewHolder {
        int position;
        TextView tv_content, tv_time;
    }
}
