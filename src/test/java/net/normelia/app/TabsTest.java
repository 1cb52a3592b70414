package net.normelia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;
import androidx.viewpager2.widget.ViewPager2;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/** Jobs 2 to 6 and 15: the five tabs of MainActivity against the stub forum server. */
@RunWith(StubRunner.class)
@Config(qualifiers = "h8000dp")
public class TabsTest {
    static MainActivity main(int tab) {
        MainActivity a = Robolectric.setupActivity(MainActivity.class);
        a.findViewById(new int[]{R.id.tab1, R.id.tab2, R.id.tab3, R.id.tab4, R.id.tab5}[tab]).performClick();
        a.getSupportFragmentManager().executePendingTransactions();
        return a;
    }

    static View tab(MainActivity a, String tag) {
        return a.getSupportFragmentManager().findFragmentByTag(tag).getView();
    }

    /**
     * Waits until a tab shows text, then destroys its view and makes a new one, as a return from the
     * back stack does, and gives the new view once that shows the text too.
     */
    static View recreated(MainActivity a, String tag, String text) {
        waitFor(tab(a, tag), text);
        Fragment f = a.getSupportFragmentManager().findFragmentByTag(tag);
        a.getSupportFragmentManager().beginTransaction().detach(f).commitNow();
        a.getSupportFragmentManager().beginTransaction().attach(f).commitNow();
        waitFor(f.getView(), text);
        return f.getView();
    }

    static void waitFor(View v, String text) { Ui.until(() -> Ui.texts(v).contains(text)); }

    static String openedExtra(Class<?> screen, String key) {
        Intent i = Ui.started();
        assertEquals(screen.getName(), i.getComponent().getClassName());
        return String.valueOf(i.getExtras().get(key));
    }

    @Test public void homeShowsBannersNoticesNavAndThreadsThatOpenTheirScreens() {
        MainActivity a = main(0);
        View home = recreated(a, "home", "热门阅读");
        String s = Ui.texts(home);
        assertTrue(s, s.contains("社区发帖规范（请先阅读）") && s.contains("版块导航") && s.contains("— 到底了 · 中非合作交流论坛 —"));
        ViewPager2 pager = home.findViewById(R.id.pager);
        LinearLayout dots = home.findViewById(R.id.dots);
        assertEquals(2, pager.getAdapter().getItemCount());
        assertEquals(2, dots.getChildCount());
        pager.setCurrentItem(1, false);
        Ui.until(() -> shadowOf(dots.getChildAt(1).getBackground()).getCreatedFromResId() == R.drawable.bg_dot);
        assertEquals(R.drawable.bg_dot_off, shadowOf(dots.getChildAt(0).getBackground()).getCreatedFromResId());

        Ui.click(home, "经贸合作");
        assertEquals("3", openedExtra(ThreadListActivity.class, "fid"));
        Ui.click(home, "跨境支付与结算常见问题");
        assertEquals("5", openedExtra(ThreadActivity.class, "tid"));
        Ui.click(home, "全部版块");
        Ui.until(() -> a.getSupportFragmentManager().findFragmentByTag("forum") != null);
        assertTrue(a.getSupportFragmentManager().findFragmentByTag("home").isHidden());
    }

    @Test public void homeRetriesOnceSilentlyThenShowsTheErrorBoxThatReloads() throws Exception {
        MainActivity[] a = {null};
        List<String> acts = Ui.failing(() -> {
            a[0] = main(0);
            View errbox = tab(a[0], "home").findViewById(R.id.errbox);
            Ui.until(() -> errbox.getVisibility() == View.VISIBLE);
        });
        assertEquals(2, acts.stream().filter("home"::equals).count());
        View home = tab(a[0], "home");
        assertTrue(Ui.texts(home).contains("服务器错误（503）"));
        home.findViewById(R.id.errmsg).performLongClick();
        assertEquals(WebActivity.class.getName(), Ui.started().getComponent().getClassName());
        home.findViewById(R.id.errbox).performClick();
        waitFor(home, "最新发布");
        assertEquals(View.GONE, home.findViewById(R.id.errbox).getVisibility());
    }

    @Test public void homeRowsFollowTheSections() {
        HomeAdapter ad = new HomeAdapter(Robolectric.setupActivity(MainActivity.class));
        T t = new T();
        ad.setData(List.of(t), List.of(), List.<Object[]>of(new Object[]{1, "a"}), List.of(t, t, t), List.of());
        int[] want = {HomeAdapter.BANNER, HomeAdapter.NAV, HomeAdapter.SECTION, HomeAdapter.THREAD, HomeAdapter.THREAD, HomeAdapter.THREAD, HomeAdapter.FOOTER};
        assertEquals(want.length, ad.getItemCount());
        for (int i = 0; i < want.length; i++) assertEquals(want[i], ad.getItemViewType(i));
    }

    @Test public void forumTabListsGroupsAndForumsThatOpenTheirThreads() {
        MainActivity a = main(1);
        View forums = recreated(a, "forum", "中非新闻");
        String s = Ui.texts(forums);
        assertTrue(s, s.contains("综合交流\n中\n中非新闻\n25 主题 · 25 帖\n时政要闻 · 经贸动态\n") && s.contains("站务\n"));
        Ui.click(forums, "中非新闻");
        assertEquals("中非新闻", openedExtra(ThreadListActivity.class, "name"));
    }

    @Test public void forumTabRetriesOnceSilentlyThenShowsTheErrorBox() throws Exception {
        List<String> acts = Ui.failing(() -> {
            View errbox = tab(main(1), "forum").findViewById(R.id.errbox);
            Ui.until(() -> errbox.getVisibility() == View.VISIBLE);
        });
        assertEquals(2, acts.stream().filter("forums"::equals).count());
    }

    @Test public void publishTabSendsGuestsToLoginAndMembersToCompose() {
        MainActivity a = main(2);
        View publish = recreated(a, "publish", "经贸合作");
        assertTrue(Ui.texts(publish).indexOf("综合交流") < Ui.texts(publish).indexOf("提示"));
        Ui.click(publish, "经贸合作");
        assertEquals("请先登录后发布", Ui.toast());
        assertEquals(LoginActivity.class.getName(), Ui.started().getComponent().getClassName());
        Ui.login("admin", "admin123");
        Ui.click(publish, "经贸合作");
        assertEquals("发布 · 经贸合作", openedExtra(ComposeActivity.class, "fname"));
    }

    @Test public void toolsTabCardsAct() {
        MainActivity a = main(3);
        View tools = tab(a, "tools");
        Ui.click(tools, "检查更新");
        Ui.until(() -> "已是最新版本".equals(Ui.toast()));
        Ui.click(tools, "全站搜索");
        assertEquals(SearchActivity.class.getName(), Ui.started().getComponent().getClassName());
        Ui.click(tools, "网页版论坛");
        assertEquals("https://www.forumhub.example/forum.php?mobile=no", openedExtra(WebActivity.class, "url"));
        Ui.click(tools, "下载最新版");
        assertEquals("https://www.forumhub.example/m/", openedExtra(WebActivity.class, "url"));
        Ui.click(tools, "注册账号");
        assertEquals("https://www.forumhub.example/member.php?mod=register", openedExtra(WebActivity.class, "url"));
        Image.CACHE.put("x#c", Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888));
        Ui.click(tools, "清空图片缓存");
        assertEquals(0, Image.CACHE.size());
        Ui.click(tools, "复制站点地址");
        ClipboardManager cm = (ClipboardManager) a.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("https://www.forumhub.example", cm.getPrimaryClip().getItemAt(0).getText().toString());
        Ui.click(tools, "关于与版本");
        assertEquals("ForumHub 手机版 1.3.4", Ui.toast());
    }

    @Test public void mineTabShowsTheSessionLoadsTheAvatarAndLogsOut() {
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        c.get().findViewById(R.id.tab5).performClick();
        c.get().getSupportFragmentManager().executePendingTransactions();
        View mine = tab(c.get(), "mine");
        Ui.click(mine, "点击登录");
        assertEquals(LoginActivity.class.getName(), Ui.started().getComponent().getClassName());
        Ui.login("admin", "admin123");
        U.saveLogin(U.token(), 1, "旧名字", U.avatar());
        c.pause().resume();
        assertTrue(Ui.texts(mine).contains("旧名字"));
        waitFor(mine, "admin");
        assertTrue(Ui.texts(mine).contains("UID 1 · 已登录"));
        ImageView avatar = (ImageView) ((LinearLayout) ((LinearLayout) mine.findViewById(R.id.mineRoot)).getChildAt(0)).getChildAt(0);
        Ui.until(() -> avatar.getDrawable() instanceof BitmapDrawable);
        Ui.click(mine, "我的主题");
        assertEquals("https://www.forum.example/home.php?mod=space&do=thread&view=me", openedExtra(WebActivity.class, "url"));
        Ui.click(mine, "清除缓存");
        assertEquals(0, Image.CACHE.size());
        assertEquals("缓存已清理", Ui.toast());
        Ui.click(mine, "退出登录");
        assertFalse(U.isLogin());
        assertTrue(Ui.texts(mine).contains("点击登录"));
    }

    @Test public void anExpiredSessionClearsItselfAndTurnsTheMineCardBack() {
        U.saveLogin("stale-token", 2, "小林", "");
        MainActivity a = main(4);
        View mine = tab(a, "mine");
        assertTrue(Ui.texts(mine).contains("UID 2 · 已登录"));
        assertEquals("登录已过期，请重新登录", Ui.await(Api::mythreads));
        Ui.until(() -> Ui.texts(mine).contains("点击登录"));
        assertFalse(U.isLogin());
        assertEquals("登录已过期，请重新登录", Ui.toast());
    }
}
