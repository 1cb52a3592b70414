/*
 * Every test starts its screen with an explicit Intent through open, drives views by id, and waits
 * for server answers with Ui.until. Ui.failing runs a block while the server fails and returns the
 * act names requested meanwhile, so retry counts can be asserted exactly. Ui.started reads the
 * last intent the screen started, which is how navigation to other screens and web pages is
 * checked.
 */
package net.normelia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Jobs 7 to 12: the inner screens, started by the intents the app sends, against the stub server. */
@RunWith(StubRunner.class)
public class ScreensTest {
    /**
     * Extras come as key and value pairs. Integer values go in as int extras and the rest as
     * String, so an odd count throws on the missing value. setup runs the activity through create,
     * start and resume.
     */
    static <A extends Activity> A open(Class<A> screen, Object... extras) {
        Intent i = new Intent(RuntimeEnvironment.getApplication(), screen);
        for (int k = 0; k < extras.length; k += 2) {
            if (extras[k + 1] instanceof Integer) i.putExtra((String) extras[k], (int) (Integer) extras[k + 1]);
            else i.putExtra((String) extras[k], (String) extras[k + 1]);
        }
        return Robolectric.buildActivity(screen, i).setup().get();
    }

    static String text(Activity a, int id) { return ((TextView) a.findViewById(id)).getText().toString(); }

    static void type(Activity a, int id, String s) { ((EditText) a.findViewById(id)).setText(s); }

    /**
     * Relies on the last started intent being explicit, since it reads its component.
     */
    static String startedScreen() { return Ui.started().getComponent().getClassName(); }

    /**
     * Forum 2 holds 25 threads in pages of 20. The first load shows 20, scrolling to the end adds
     * the last 5, and a further scroll brings nothing and hides the loading view.
     */
    @Test public void threadListPagesByScrollingAndOpensThreads() {
        ThreadListActivity a = open(ThreadListActivity.class, "fid", 2, "name", "中非新闻");
        assertEquals("中非新闻", text(a, R.id.title));
        RecyclerView rv = a.findViewById(R.id.recycler);
        Ui.until(() -> rv.getAdapter().getItemCount() == 20);
        rv.scrollBy(0, 100000);
        Ui.until(() -> rv.getAdapter().getItemCount() == 25);
        rv.scrollBy(0, 100000);
        Ui.until(() -> a.findViewById(R.id.loading).getVisibility() == View.GONE);
        assertEquals(25, rv.getAdapter().getItemCount());
        rv.getLayoutManager().findViewByPosition(24).performClick();
        assertEquals(ThreadActivity.class.getName(), startedScreen());
        a.findViewById(R.id.btnAction).performClick();
        assertEquals(SearchActivity.class.getName(), startedScreen());
    }

    @Test public void anEmptyForumSaysSo() {
        ThreadListActivity a = open(ThreadListActivity.class, "fid", 5, "name", "二手市场");
        Ui.until(() -> "该版块暂无帖子".equals(text(a, R.id.empty)));
    }

    /**
     * The first failure retries by itself while showing the retrying message. The tap made during
     * that retry asks for nothing, so only two requests reach the server before the tap-to-retry
     * message.
     */
    @Test public void threadListRetriesOnceThenOffersATapAndTheWebPage() throws Exception {
        ThreadListActivity[] a = {null};
        List<String> acts = Ui.failing(() -> {
            a[0] = open(ThreadListActivity.class, "fid", 2, "name", "中非新闻");
            Ui.until(() -> text(a[0], R.id.empty).equals("网络不稳定，正在重试…"));
            a[0].findViewById(R.id.empty).performClick();
            Ui.until(() -> text(a[0], R.id.empty).startsWith("加载失败，点击重试"));
            Ui.settle();
        });
        assertEquals(List.of("threads", "threads"), acts);
        // A long press opens forum 2's first web page, and a later tap reloads page one once the
        // server works again.
        a[0].findViewById(R.id.empty).performLongClick();
        assertEquals("https://www.forum-site.example/forum-2-1.html", Ui.started().getStringExtra("url"));
        a[0].findViewById(R.id.empty).performClick();
        RecyclerView rv = a[0].findViewById(R.id.recycler);
        Ui.until(() -> rv.getAdapter().getItemCount() == 20);

        // A later page fails: two silent retries, and scrolling meanwhile asks for nothing more.
        acts = Ui.failing(() -> {
            rv.scrollBy(0, 100000);
            Ui.until(() -> a[0].findViewById(R.id.loading).getVisibility() == View.GONE);
            rv.scrollBy(0, -300);
            rv.scrollBy(0, 300);
            Ui.until(() -> "服务器错误（503）".equals(Ui.toast()));
            Ui.settle();
        });
        // The failing next page costs one request and two silent retries; scrolling away and back
        // does not add a fourth request before the error toast.
        assertEquals(List.of("threads", "threads", "threads"), acts);
    }

    /**
     * Thread 31's first reply page shows floors 2 to 20, with "load more" present. One reply is
     * shown in a TextView and another in a WebView, so both display paths are used.
     */
    @Test public void threadShowsItsPostsWithFloorsAndLoadsMoreReplies() throws Exception {
        ThreadActivity a = open(ThreadActivity.class, "tid", 31, "subject", "大家都在做哪些中非贸易品类？");
        Ui.until(() -> text(a, R.id.subject).equals("大家都在做哪些中非贸易品类？"));
        assertEquals("小林", text(a, R.id.author));
        assertTrue(text(a, R.id.meta).startsWith("2026-11-20 11:10  ·  阅读 ") && text(a, R.id.meta).endsWith("  ·  回复 22"));
        assertEquals("经贸合作", text(a, R.id.forumTag));
        // The body is BBCode rendered to HTML and loaded into the WebView, so its bold tag appears
        // in the loaded data.
        String body = shadowOf((WebView) a.findViewById(R.id.body)).getLastLoadDataWithBaseURL().data;
        assertTrue(body, body.contains("<b>一起交流</b>"));
        assertEquals("全部回复 (19)", text(a, R.id.commentTitle));
        LinearLayout box = a.findViewById(R.id.commentBox);
        String s = Ui.texts(box);
        assertTrue(s, s.startsWith("admin\n2026-11-20 11:11\n2楼\n我做的是第 1 类商品") && s.contains("20楼") && !s.contains("21楼"));
        assertTrue(((LinearLayout) box.getChildAt(0)).getChildAt(1) instanceof TextView);
        assertTrue(((LinearLayout) box.getChildAt(9)).getChildAt(1) instanceof WebView);
        Ui.click(box, "加载更多回复");
        // The next page brings floor 23, and the button goes away once nothing is left.
        Ui.until(() -> Ui.texts(box).contains("23楼"));
        assertFalse(Ui.texts(box).contains("加载更多回复"));

        a.findViewById(R.id.btnShare).performClick();
        // Share starts a chooser, and the real intent sits in EXTRA_INTENT with the subject and
        // thread link on two lines.
        Intent share = Ui.started().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("大家都在做哪些中非贸易品类？\nhttps://www.forum.example/thread-31-1-1.html", share.getStringExtra(Intent.EXTRA_TEXT));
        a.findViewById(R.id.btnWeb).performClick();
        assertEquals(Api.SITE + "/thread-31-1-1.html", Ui.started().getStringExtra("url"));

        LinearLayout other = open(ThreadActivity.class, "tid", 31).findViewById(R.id.commentBox);
        Ui.until(() -> Ui.texts(other).contains("加载更多回复"));
        // The next server answer is replaced with a reply that has no floor number, and it must
        // still be listed.
        Ui.answering(200, "{\"code\":0,\"data\":{\"posts\":[{\"author\":\"admin\",\"message\":\"没有楼层号的回复\"}],\"page\":2,\"total\":21}}", () -> {
            Ui.click(other, "加载更多回复");
            Ui.until(() -> Ui.texts(other).contains("没有楼层号的回复"));
        });
    }

    /**
     * Both link forms are resolved through the package's intent filters to the activity class,
     * which is then built with that intent.
     */
    @Test public void threadOpensFromLinksAndRejectsABadTid() {
        for (String link : new String[]{"normelia://thread/4", "https://www.forum.example/thread-4-1-1.html"}) {
            Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
            view.setPackage("net.normelia.app");
            Intent resolved = new Intent(view).setClassName(RuntimeEnvironment.getApplication(),
                    RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(view, 0).activityInfo.name);
            ActivityController<ThreadActivity> c = Robolectric.buildActivity(ThreadActivity.class, resolved).setup();
            Ui.until(() -> text(c.get(), R.id.subject).equals("肯尼亚学生签证办理流程"));
            c.get().findViewById(R.id.btnShare).performClick();
            Intent share = Ui.started().getParcelableExtra(Intent.EXTRA_INTENT);
            assertEquals("肯尼亚学生签证办理流程\nhttps://www.forum.example/thread-4-1-1.html", share.getStringExtra(Intent.EXTRA_TEXT));
            // A new intent for another thread reloads the same screen with that thread.
            c.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("normelia://thread-5")));
            Ui.until(() -> text(c.get(), R.id.subject).equals("跨境支付与结算常见问题"));
        }
        // tid 0 is refused with a toast, and the screen finishes at once.
        ThreadActivity bad = open(ThreadActivity.class, "tid", 0);
        assertEquals("帖子参数无效", Ui.toast());
        assertTrue(bad.isFinishing());
    }

    /**
     * When every thread request fails, the screen finishes, says it is switching, and opens the
     * thread's web page.
     */
    @Test public void threadWhoseApiKeepsFailingOpensTheWebVersion() throws Exception {
        ThreadActivity[] a = {null};
        Ui.failing(() -> {
            a[0] = open(ThreadActivity.class, "tid", 31);
            Ui.until(() -> a[0].isFinishing());
        });
        assertEquals("接口暂时不可用，已切换网页版打开", Ui.toast());
        assertEquals("https://www.forum.example/thread-31-1-1.html", Ui.started().getStringExtra("url"));
    }

    /**
     * A reply without login opens LoginActivity. After login, one character is too short. A good
     * reply shows at once with the just-now mark, and that copy is later replaced by the server's
     * version of the same text.
     */
    @Test public void replyNeedsLoginAndTwoCharactersThenShowsAtOnceAndFromTheServer() {
        ThreadActivity a = open(ThreadActivity.class, "tid", 4);
        Ui.until(() -> text(a, R.id.commentTitle).length() > 0);
        a.findViewById(R.id.btnReply).performClick();
        assertEquals(LoginActivity.class.getName(), startedScreen());
        Ui.login("admin", "admin123");
        type(a, R.id.replyInput, "好");
        a.findViewById(R.id.btnReply).performClick();
        assertEquals("回复内容太短", Ui.toast());
        type(a, R.id.replyInput, "签证材料清单很实用");
        a.findViewById(R.id.btnReply).performClick();
        LinearLayout box = a.findViewById(R.id.commentBox);
        Ui.until(() -> Ui.texts(box).contains("签证材料清单很实用"));
        assertEquals("回复成功", Ui.toast());
        assertTrue(Ui.texts(box).contains("刚刚"));
        Ui.until(() -> !Ui.texts(box).contains("刚刚") && Ui.texts(box).contains("签证材料清单很实用"));
    }

    /**
     * An empty keyword only toasts and sends no request. The keyboard's search action also
     * searches, and a keyword with no hits clears the list and quotes the keyword in the empty
     * message.
     */
    @Test public void searchListsMatchesAndSaysWhenThereAreNone() throws Exception {
        SearchActivity a = open(SearchActivity.class);
        List<String> acts = Ui.failing(() -> a.findViewById(R.id.btnSearch).performClick());
        assertEquals("请输入关键词", Ui.toast());
        assertEquals(List.of(), acts);
        RecyclerView rv = a.findViewById(R.id.recycler);
        type(a, R.id.etKw, "签证");
        ((EditText) a.findViewById(R.id.etKw)).onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        Ui.until(() -> rv.getAdapter().getItemCount() == 2);
        type(a, R.id.etKw, "不存在的词");
        a.findViewById(R.id.btnSearch).performClick();
        Ui.until(() -> text(a, R.id.empty).equals("没有找到与「不存在的词」相关的帖子"));
        assertEquals(0, rv.getAdapter().getItemCount());
    }

    /**
     * As with thread lists, one automatic retry follows the first failure, and the tap afterwards
     * succeeds.
     */
    @Test public void searchRetriesOnceThenOffersATap() throws Exception {
        SearchActivity a = open(SearchActivity.class);
        type(a, R.id.etKw, "签证");
        List<String> acts = Ui.failing(() -> {
            a.findViewById(R.id.btnSearch).performClick();
            Ui.until(() -> text(a, R.id.empty).endsWith("\n点击重试"));
        });
        assertEquals(List.of("search", "search"), acts);
        a.findViewById(R.id.empty).performClick();
        RecyclerView rv = a.findViewById(R.id.recycler);
        Ui.until(() -> rv.getAdapter().getItemCount() == 2);
    }

    /**
     * Sending while logged out toasts and opens login. A two-character title and a one-character
     * body are refused by the four-character minimum. A good post finishes the screen and opens
     * the new thread.
     */
    @Test public void composeChecksTheInputAndPublishesIntoTheForum() {
        ComposeActivity a = open(ComposeActivity.class, "fid", 3, "fname", "发布 · 经贸合作");
        assertEquals("发布 · 经贸合作", text(a, R.id.title));
        a.findViewById(R.id.btn_send).performClick();
        assertEquals("请先登录", Ui.toast());
        assertEquals(LoginActivity.class.getName(), startedScreen());
        Ui.login("小林", "xiaolin88");
        type(a, R.id.et_title, "求购");
        a.findViewById(R.id.btn_send).performClick();
        assertEquals("标题至少 4 个字", Ui.toast());
        type(a, R.id.et_title, "求购一批咖啡豆");
        type(a, R.id.et_body, "要");
        a.findViewById(R.id.btn_send).performClick();
        assertEquals("正文至少 4 个字", Ui.toast());
        type(a, R.id.et_body, "埃塞俄比亚产地，\n欢迎报价。");
        a.findViewById(R.id.btn_send).performClick();
        Ui.until(a::isFinishing);
        assertEquals("发布成功", Ui.toast());
        Intent thread = Ui.started();
        assertEquals(ThreadActivity.class.getName(), thread.getComponent().getClassName());
        ThreadListActivity list = open(ThreadListActivity.class, "fid", 3, "name", "经贸合作");
        // The new thread is listed in forum 3, and its line break comes back as a br tag in the
        // rendered body.
        Ui.until(() -> Ui.texts(list.findViewById(R.id.recycler)).contains("求购一批咖啡豆"));
        ThreadActivity opened = Robolectric.buildActivity(ThreadActivity.class, thread).setup().get();
        Ui.until(() -> text(opened, R.id.subject).equals("求购一批咖啡豆"));
        String body = shadowOf((WebView) opened.findViewById(R.id.body)).getLastLoadDataWithBaseURL().data;
        assertTrue(body, body.contains("埃塞俄比亚产地，<br />欢迎报价。"));
    }

    /**
     * A one-character user name and a three-character password are refused before any request. The
     * button stays disabled while a request runs, and a wrong password shows the server's message
     * without logging in.
     */
    @Test public void loginChecksTheInputShowsTheServerErrorAndSavesTheSession() {
        LoginActivity a = open(LoginActivity.class);
        type(a, R.id.etUser, "a");
        a.findViewById(R.id.btnLogin).performClick();
        assertEquals("请输入用户名", Ui.toast());
        type(a, R.id.etUser, "admin");
        type(a, R.id.etPass, "123");
        a.findViewById(R.id.btnLogin).performClick();
        assertEquals("请输入密码", Ui.toast());
        type(a, R.id.etPass, "wrong-password");
        a.findViewById(R.id.btnLogin).performClick();
        assertFalse(a.findViewById(R.id.btnLogin).isEnabled());
        Ui.until(() -> a.findViewById(R.id.btnLogin).isEnabled());
        assertEquals("用户名或密码错误", Ui.toast());
        assertFalse(U.isLogin());
        type(a, R.id.etPass, "admin123");
        a.findViewById(R.id.btnLogin).performClick();
        // Success saves the uid, name, avatar path and a non-empty token, and finishes the screen.
        Ui.until(a::isFinishing);
        assertEquals("1 admin /avatar/1.png", U.uid() + " " + U.uname() + " " + U.avatar());
        assertTrue(U.token().length() > 0);
        // The register button opens the site's register page in the web screen.
        open(LoginActivity.class).findViewById(R.id.btnRegister).performClick();
        assertEquals("https://www.forum.example/member.php?mod=register", Ui.started().getStringExtra("url"));
    }
}
