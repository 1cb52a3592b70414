/*
 * Fills one thread card from a T: avatar, author, time, title, an optional summary, view and reply
 * counts, and at most one badge. Views are looked up by id on every call, so the given view must
 * contain all seven ids.
 */
package net.normelia.app;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

/**
 * 帖子卡片统一绑定封装。
 */
public class ThreadBinder {

    public static void bind(View v, T t, List<Object> morePayload) {
        ImageView av = v.findViewById(R.id.avatar);
        TextView author = v.findViewById(R.id.author);
        TextView time = v.findViewById(R.id.time);
        TextView subject = v.findViewById(R.id.subject);
        TextView summary = v.findViewById(R.id.summary);
        TextView stats = v.findViewById(R.id.stats);
        TextView tag = v.findViewById(R.id.tag);

        // 头像：按作者 uid 取 uc_server 头像
        Image.circle(av, avatarUrl(t.authorid));
        // An empty author shows the guest label.
        author.setText(t.author.length() == 0 ? "游客" : t.author);
        time.setText(t.time);
        subject.setText(t.subject);

        // 摘要：仅当有摘要才显示
        if (t.summary != null && t.summary.trim().length() > 0) { summary.setVisibility(View.VISIBLE); summary.setText(t.summary.trim()); }
        else summary.setVisibility(View.GONE);

        stats.setText("阅读 " + t.views + "   ·   回复 " + t.replies);

        // 角标：置顶 / 精华 / 图
        if (t.sticky > 0) { tag.setVisibility(View.VISIBLE); tag.setText("置顶"); }
        else if (t.digest > 0) { tag.setVisibility(View.VISIBLE); tag.setText("精华"); }
        else if (t.hasimage > 0) { tag.setVisibility(View.VISIBLE); tag.setText("图"); }
        else tag.setVisibility(View.GONE);
    }

    public static String avatarUrl(int uid) {
        // A uid of 0 or below gets the shared default avatar; any other uid gets its own
        // middle-size avatar URL.
        if (uid <= 0) return "https://www.forum-site.example/static/image/common/avatar.gif";
        return "https://www.forum-site.example/uc_server/avatar.php?uid=" + uid + "&size=middle";
    }
}
