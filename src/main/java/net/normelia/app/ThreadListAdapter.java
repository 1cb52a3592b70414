/*
 * RecyclerView adapter over an in-memory list of T, filled through clear and add. Each row is
 * drawn by ThreadBinder and opens its thread on tap.
 */
package net.normelia.app;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

public class ThreadListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    final List<T> data = new ArrayList<>();

    public void clear() { data.clear(); notifyDataSetChanged(); }
    public void add(List<T> more) {
        // Only the new range is announced, starting at the old size: 20 existing items plus 10 new
        // ones gives positions 20 to 29.
        int s = data.size(); data.addAll(more); notifyItemRangeInserted(s, more.size());
    }

    @Override public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup p, int vt) {
        View v = LayoutInflater.from(p.getContext()).inflate(R.layout.item_thread, p, false);
        // An empty anonymous subclass is used because RecyclerView.ViewHolder is abstract.
        return new RecyclerView.ViewHolder(v) {};
    }

    @Override public void onBindViewHolder(RecyclerView.ViewHolder h, int pos) {
        T t = data.get(pos);
        ThreadBinder.bind(h.itemView, t, null);
        Context ctx = h.itemView.getContext();
        // The listener captures the T bound now, and the next bind replaces it, so a recycled row
        // opens its current thread.
        h.itemView.setOnClickListener(v -> MainActivity.openThread(ctx, t.tid, t.subject));
    }

    @Override public int getItemCount() { return data.size(); }
}
