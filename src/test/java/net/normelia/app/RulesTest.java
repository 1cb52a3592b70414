/*
 * Each test feeds small inline JSON objects, strings or Uris to static helpers and checks the
 * exact result. This includes the fallbacks for missing, null, blank or malformed values, so a
 * change to a helper shows up as a single failed case.
 */
package net.normelia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.net.Uri;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;

/** The rules the jobs rest on: parsing, paging, addresses, BBCode, links, sessions and site hosts. */
@RunWith(StubRunner.class)
public class RulesTest {
    static JSONObject json(String s) throws Exception { return new JSONObject(s); }

    /**
     * id stands in for a missing tid. The "[]" and "null" titles are skipped in favour of
     * threadname, and uid 0 is taken over userid 7. A non-numeric replycount falls through to
     * comments, and a present "0" heat wins over the later 5. The seconds timestamp is shown as
     * minute time eight hours ahead of UTC.
     */
    @Test public void threadsParseFromAlternativeNamesAndTimestamps() throws Exception {
        T t = T.parse(json("{\"id\":\"12\",\"title\":\"[]\",\"name\":\"null\",\"threadname\":\"Hi\",\"uid\":0,\"userid\":7,"
                + "\"dateline\":\"1700000000\",\"replycount\":\"x\",\"comments\":3,\"hot\":\"0\",\"heats\":\"0\",\"heat\":5}"));
        assertEquals(12, t.tid);
        assertEquals("Hi", t.subject);
        assertEquals(0, t.authorid);
        assertEquals("2023-11-15 06:13", t.time);
        assertEquals(3, t.replies);
        assertEquals(0, t.heats);
        assertEquals("2024-01-02 03:04", T.when(json("{\"time\":\"2024-01-02 03:04\"}"), "time"));
        // With no title at all, the subject is cut from the summary: 50 characters become 40.
        T bare = T.parse(json("{\"summary\":\"" + "字".repeat(50) + "\"}"));
        assertEquals(40, bare.subject.length());
        // Null input still yields a T, with tid 0.
        assertEquals(0, T.parse(null).tid);
    }

    /**
     * Counts are cut, not rounded: 15999 gives 1w, 1500 gives 1k, and values under 1000, negatives
     * included, print as they are.
     */
    @Test public void countsShortenByTruncating() {
        assertEquals("1w", U.num(15999));
        assertEquals("1k", U.num(1500));
        assertEquals("999", U.num(999));
        assertEquals("-5", U.num(-5));
    }

    /**
     * An explicit "1" or false flag decides even against the total. Without a flag, page times
     * size is compared with the total: 20 is below 25, so there is more; 40 is not. An unknown
     * flag and an empty object fall back to whether a full page of 20 came back. Null data means
     * no more.
     */
    @Test public void moreDataFollowsTheFlagThenTheTotalThenTheCount() throws Exception {
        assertTrue(Api.hasMore(json("{\"hasmore\":\"1\",\"total\":0}"), 0, 20));
        assertFalse(Api.hasMore(json("{\"hasmore\":false,\"total\":99}"), 20, 20));
        assertTrue(Api.hasMore(json("{\"page\":1,\"size\":20,\"total\":25}"), 20, 20));
        assertFalse(Api.hasMore(json("{\"page\":2,\"size\":20,\"total\":25}"), 5, 20));
        assertTrue(Api.hasMore(json("{\"hasmore\":\"maybe\"}"), 20, 20));
        assertFalse(Api.hasMore(json("{}"), 19, 20));
        assertFalse(Api.hasMore(null, 20, 20));
        // pick returns the first named key holding an array, skipping the null entry and the null
        // key, so "rows" with two items wins.
        assertEquals(2, Api.pick(json("{\"list\":null,\"rows\":[1,2],\"data\":[3]}"), "list", null, "rows", "data").length());
        assertNull(Api.pick(json("{}"), "list"));
    }

    /**
     * webUrl trims, gives scheme-relative addresses https, joins rooted and bare relative paths to
     * Api.SITE, keeps other schemes, and returns null for blank input.
     */
    @Test public void addressesResolveAgainstTheSiteOrTheirPage() {
        assertEquals("https://a.example/x", Api.webUrl(" https://a.example/x "));
        assertEquals("https://cdn.example/x.png", Api.webUrl("//cdn.example/x.png"));
        assertEquals(Api.SITE + "/avatar/1.png", Api.webUrl("/avatar/1.png"));
        assertEquals(Api.SITE + "/forum.php?mod=x", Api.webUrl("forum.php?mod=x"));
        assertEquals("mailto:a@b.example", Api.webUrl("mailto:a@b.example"));
        assertNull(Api.webUrl("  "));
        // resolve works against the page's directory for relative paths and against its host for
        // rooted ones. It keeps custom-scheme links and uses Api.SITE when there is no page.
        assertEquals("https://b.example/dir/y.html", Api.resolve("https://b.example/dir/x.html", "y.html"));
        assertEquals("https://b.example/y.html", Api.resolve("https://b.example/dir/x.html", "/y.html"));
        assertEquals("normelia://thread/4", Api.resolve("https://b.example/", "normelia://thread/4"));
        assertEquals(Api.SITE + "/y.html", Api.resolve(null, "y.html"));
    }

    @Test public void bbcodeBecomesHtmlAndUnknownTagsVanish() {
        // Text with no markup comes back unchanged, brackets and all.
        assertEquals("plain [x] text", Bbcode.render("plain [x] text"));
        assertEquals("<b>a</b> <a href=\"https://x.example\">x</a> <img src=\"/i.png\" alt=\"\">",
                Bbcode.render("[b]a[/b] [url=https://x.example]x[/url] [img=20,20]/i.png[/img]"));
        // The quote author is dropped, and each list item opens an li.
        assertTrue(Bbcode.render("[quote=tom]q[/quote][list][*]1[*]2[/list]").startsWith("<blockquote>q</blockquote><ul><li>1</li><li>2"));
        // size keeps only its content, attach becomes a labelled span with its number, and an
        // unknown tag such as foo disappears.
        assertEquals("<span style=\"color:red\">r</span>big<span class=\"att\">[附件 9]</span>",
                Bbcode.render("[color=red]r[/color][size=5]big[/size][attach]9[/attach][foo=1]"));
        // An unclosed bracket is not taken as BBCode.
        assertFalse(Bbcode.looksLikeBbcode("[b"));
    }

    /**
     * Covers the static page form, both app-scheme forms, the tid query, the id query with a
     * letter prefix, and a read path. A link with no thread gives 0, and so does null below.
     */
    @Test public void threadIdsComeFromEveryLinkForm() {
        String[][] cases = {{"https://www.forum.example/thread-31-1-1.html", "31"}, {"normelia://thread/4", "4"},
                {"normelia://thread-8", "8"}, {"https://www.forum.example/forum.php?mod=viewthread&tid=42", "42"},
                {"normelia://open?id=t7", "7"}, {"https://www.forum.example/read/55", "55"}, {"https://www.forum.example/", "0"}};
        for (String[] c : cases) assertEquals(c[0], Integer.parseInt(c[1]), ThreadActivity.tidFromUri(Uri.parse(c[0])));
        assertEquals(0, ThreadActivity.tidFromUri(null));
    }

    /**
     * Null input is refused with false. Clearing a listener that is not the current one leaves the
     * current one in place, so first still hears the expiry.
     */
    @Test public void authExpiryClearsTheSessionAndTellsOnlyTheCurrentListener() {
        assertFalse(U.onAuthExpired(null));
        U.saveLogin("t", 1, "admin", "");
        String[] told = {null};
        U.AuthListener first = m -> told[0] = m, second = m -> {};
        U.setAuthListener(first);
        U.clearAuthListener(second);
        assertTrue(U.onAuthExpired(""));
        assertFalse(U.isLogin());
        // The expiry message reaches the listener only after the main looper runs, and it arrives
        // in place of the empty message passed in.
        Ui.settle();
        assertEquals("登录已过期，请重新登录", told[0]);
        U.clearAuthListener(first);
        told[0] = null;
        // Once first is cleared, a later expiry tells nobody.
        U.onAuthExpired("x");
        Ui.settle();
        assertNull(told[0]);
    }

    /**
     * Matching trims, ignores case and drops a port. It accepts the domain and its subdomains but
     * not a name that only ends with the same letters, an IPv6 literal, empty input or null.
     */
    @Test public void siteHostsAreTheDomainAndItsSubdomains() {
        assertTrue(Tls.isSiteHost("forumhub.example"));
        assertTrue(Tls.isSiteHost(" WWW.forumhub.example:8443"));
        assertTrue(Tls.isSiteHost("img.forumhub.example"));
        assertFalse(Tls.isSiteHost("evilforumhub.example"));
        assertFalse(Tls.isSiteHost("[::1]:443"));
        assertFalse(Tls.isSiteHost(""));
        assertFalse(Tls.isSiteHost(null));
    }
}
