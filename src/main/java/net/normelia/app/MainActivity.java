/*
 * Hosts five tab fragments in one container. Each is created on its first selection and afterwards
 * hidden and shown rather than replaced, so its views and loaded data persist between tabs. Each
 * switch recolours the whole tab bar to mark the selection. Static helpers launch the thread,
 * forum and web screens with their extras, and update checks run on create and on every resume.
 */
package net.normelia.app;

import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

/** 主壳：5 Tab 底栏（首页·版块·发布·工具·我的），Fragment 常驻。 */
public class MainActivity extends AppCompatActivity {
    /**
     * Indices line up across frags, tags, the tabs array and the switch in switchTo. cur starts at
     * -1 so the first switch always runs.
     */
    private final Fragment[] frags = new Fragment[5];
    private final String[] tags = {"home", "forum", "publish", "tools", "mine"};
    private int cur = -1;
    private LinearLayout[] tabs;

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        setContentView(R.layout.activity_main);

        tabs = new LinearLayout[]{findViewById(R.id.tab1), findViewById(R.id.tab2), findViewById(R.id.tab3),
                findViewById(R.id.tab4), findViewById(R.id.tab5)};
        String[] names = {"首页", "版块", "发布", "工具", "我的"};
        int[] icons = {R.drawable.ic_home, R.drawable.ic_forum, R.drawable.ic_publish, R.drawable.ic_tools, R.drawable.ic_mine};
        for (int i = 0; i < 5; i++) {
            ImageView iv = tabs[i].findViewById(R.id.tabIcon);
            TextView tv = tabs[i].findViewById(R.id.tabText);
            iv.setImageResource(icons[i]); tv.setText(names[i]);
            final int idx = i;
            tabs[i].setOnClickListener(v -> switchTo(idx));
        }
        // 搜索入口：点搜索框进搜索页
        findViewById(R.id.searchBar).setOnClickListener(v -> startActivity(new Intent(this, SearchActivity.class)));
        // A recreated activity takes back the tabs it restored, by tag, rather than adding new ones.
        for (int i = 0; i < 5; i++) frags[i] = getSupportFragmentManager().findFragmentByTag(tags[i]);
        // Opening on the home tab also creates HomeFrag, which starts its first load when its view
        // is created.
        switchTo(0);
        Updater.autoCheck(this);    // 自动检查更新
    }

    @Override protected void onResume() {
        super.onResume();
        Updater.resume(this);
    }

    public void switchTo(int i) {
        // Reselecting the current tab does nothing, so it never re-adds or reloads a fragment.
        if (cur == i) return;
        FragmentTransaction t = getSupportFragmentManager().beginTransaction();
        for (Fragment o : frags) if (o != null && o != frags[i]) t.hide(o);
        Fragment f = frags[i];
        if (f == null) {
            switch (i) {
                case 0: f = new HomeFrag(); break;
                case 1: f = new ForumFrag(); break;
                case 2: f = new PublishFrag(); break;
                case 3: f = new ToolsFrag(); break;
                // The default branch covers index 4 and any other value.
                default: f = new MineFrag(); break;
            }
            frags[i] = f; t.add(R.id.container, f, tags[i]);
        } else t.show(f);
        // commitAllowingStateLoss does not throw when called after the activity state is saved, at
        // the cost of the transaction possibly not being restored.
        t.commitAllowingStateLoss();
        cur = i;
        // All five tabs are recoloured on every switch: the selected tab gets the red colour and
        // the rest grey. SRC_IN tints the icon's opaque pixels only.
        for (int k = 0; k < tabs.length; k++) {
            ImageView iv = tabs[k].findViewById(R.id.tabIcon);
            TextView tv = tabs[k].findViewById(R.id.tabText);
            int c = U.color(k == i ? U.RED : U.GRAY);
            iv.setColorFilter(c, PorterDuff.Mode.SRC_IN);
            tv.setTextColor(c);
        }
    }

    // ===== 统一跳转入口 =====
    public static void openThread(Context c, int tid, String title) {
        // The extra keys "tid" and "subject" here, "fid" and "name" below, and "url" and "title"
        // for the web screen are the only link to the launched activities.
        Intent it = new Intent(c, ThreadActivity.class);
        it.putExtra("tid", tid); it.putExtra("subject", title);
        c.startActivity(it);
    }
    public static void openForum(Context c, int fid, String name) {
        Intent it = new Intent(c, ThreadListActivity.class);
        it.putExtra("fid", fid); it.putExtra("name", name);
        c.startActivity(it);
    }
    public static void openWeb(Context c, String url, String title) {
        Intent it = new Intent(c, WebActivity.class);
        it.putExtra("url", url); it.putExtra("title", title);
        c.startActivity(it);
    }
}
