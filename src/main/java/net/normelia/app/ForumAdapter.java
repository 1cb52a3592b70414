/*
 * Feeds a RecyclerView with a mixed list of section-header strings and ForumFrag.F rows. The view
 * type is 0 for a String and 1 for anything else. Header views are built in code, while forum rows
 * are inflated from item_forum. Each forum row opens its forum through MainActivity.openForum.
 */
package net.normelia.app;

import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

/** Multi-type adapter — header rows are TextView; forum rows are item_forum. */
public class ForumAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Each element must be a String or a ForumFrag.F, because onBindViewHolder casts everything
     * that is not a String to ForumFrag.F.
     */
    private final List<Object> items = new ArrayList<>(); // String(header) | ForumFrag.F

    /**
     * The given list is copied into this adapter's own list, and the whole list is redrawn.
     */
    public void setItems(List<Object> xs) { items.clear(); items.addAll(xs); notifyDataSetChanged(); }

    @Override public int getItemViewType(int p) { return (items.get(p) instanceof String) ? 0 : 1; }

    @NonNull @Override public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int vt) {
        if (vt == 0) {
            TextView t = new TextView(parent.getContext());
            RecyclerView.LayoutParams lp = new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            t.setLayoutParams(lp); t.setPadding(U.dp(8), U.dp(14), 0, U.dp(6));
            t.setTextSize(14); t.setTextColor(U.color(U.DARK)); t.setTypeface(Typeface.DEFAULT_BOLD);
            return new RecyclerView.ViewHolder(t) {};
        }
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_forum, parent, false);
        return new RecyclerView.ViewHolder(v) {};
    }

    @Override public void onBindViewHolder(@NonNull RecyclerView.ViewHolder h, int pos) {
        Object o = items.get(pos);
        if (o instanceof String) { ((TextView) h.itemView).setText((String) o); return; }
        final ForumFrag.F f = (ForumFrag.F) o;
        View v = h.itemView;
        TextView badge = v.findViewById(R.id.badge); TextView name = v.findViewById(R.id.name); TextView sub = v.findViewById(R.id.sub);
        // The badge shows the first character of the name, or a fixed character when the name is
        // empty.
        badge.setText(f.name.length() > 0 ? f.name.substring(0, 1) : "论");
        // mutate() gives this row its own drawable state, so tinting one badge does not recolour
        // badges that share the same background resource.
        Drawable bg = badge.getBackground().mutate();
        int[] pal = {0xFFEF0909, 0xFFF5A623, 0xFF2F80ED, 0xFF27AE60, 0xFF9B51E0, 0xFFEB5757};
        // The colour is picked by fid modulo the six palette entries; for example, fid 7 gives
        // index 1.
        bg.setTint(pal[Math.abs(f.fid) % pal.length]);
        name.setText(f.name); sub.setText(f.desc);
        v.setOnClickListener(vv -> MainActivity.openForum(v.getContext(), f.fid, f.name));
    }

    @Override public int getItemCount() { return items.size(); }
}
