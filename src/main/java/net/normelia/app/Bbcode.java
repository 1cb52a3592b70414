package net.normelia.app;

import java.util.regex.Pattern;

/** Convert common BBCode tags in plain text into HTML.
 *  Also strips unknown [tag] markers so they don't leak verbatim to the user. */
public final class Bbcode {
    // Heuristic: looks like the content contains at least one BBCode open tag
    private static final Pattern BB_HINT = Pattern.compile(
        "(?is)\\[\\s*(img|url|b|i|u|s|color|size|font|quote|code|list|table|attach|media|align|hr|email)\\b[\\]=]");

    private Bbcode() {}

    public static boolean looksLikeBbcode(String text) {
        if (text == null || text.length() < 4) return false;
        return BB_HINT.matcher(text).find();
    }

    /** Convert a BBCode-flavored string into HTML. Plain text passes through unchanged. */
    public static String render(String raw) {
        if (!looksLikeBbcode(raw)) return raw;
        String s = raw;
        // Code blocks first
        s = s.replaceAll("(?is)\\[code\\](.*?)\\[/code\\]", "<pre>$1</pre>");
        // Image variants
        s = s.replaceAll("(?is)\\[img=\\s*([^\\]]*?)\\s*\\](.*?)\\[/img\\]", "<img src=\"$2\" alt=\"\">");
        s = s.replaceAll("(?is)\\[img\\](.*?)\\[/img\\]", "<img src=\"$1\" alt=\"\">");
        // URL
        s = s.replaceAll("(?is)\\[url=\\s*([^\\]]+?)\\s*\\](.*?)\\[/url\\]", "<a href=\"$1\">$2</a>");
        s = s.replaceAll("(?is)\\[url\\](.*?)\\[/url\\]", "<a href=\"$1\">$1</a>");
        s = s.replaceAll("(?is)\\[email\\](.*?)\\[/email\\]", "<a href=\"mailto:$1\">$1</a>");
        // Quote (with optional author) — flatten to <blockquote>
        s = s.replaceAll("(?is)\\[quote\\](.*?)\\[/quote\\]", "<blockquote>$1</blockquote>");
        s = s.replaceAll("(?is)\\[quote=[^\\]]*\\](.*?)\\[/quote\\]", "<blockquote>$1</blockquote>");
        // Attachments ([attach]ID[/attach])
        s = s.replaceAll("(?is)\\[attach\\](\\d+)\\[/attach\\]", "<span class=\"att\">[附件 $1]</span>");
        // Embeds — emit a clickable placeholder
        s = s.replaceAll("(?is)\\[media=[^\\]]*\\](.*?)\\[/media\\]", "<a href=\"$1\">[视频/音频链接]</a>");
        s = s.replaceAll("(?is)\\[media\\](.*?)\\[/media\\]", "<a href=\"$1\">[视频/音频链接]</a>");
        s = s.replaceAll("(?is)\\[flash[^\\]]*\\](.*?)\\[/flash\\]", "<a href=\"$1\">[动画链接]</a>");
        // Lists — convert [list][*]a[*]b[/list] into <ul><li>...</li></ul>
        s = s.replaceAll("(?is)\\[list[^\\]]*\\](.*?)\\[/list\\]", "<ul>$1</ul>");
        s = s.replaceAll("(?is)\\[\\*\\]([^\\[]*)", "<li>$1</li>");
        // Tables — flatten to table/tr/td
        s = s.replaceAll("(?is)\\[table[^\\]]*\\](.*?)\\[/table\\]", "<table>$1</table>");
        s = s.replaceAll("(?is)\\[tr\\](.*?)\\[/tr\\]", "<tr>$1</tr>");
        s = s.replaceAll("(?is)\\[td[^\\]]*\\](.*?)\\[/td\\]", "<td>$1</td>");
        s = s.replaceAll("(?is)\\[th[^\\]]*\\](.*?)\\[/th\\]", "<th>$1</th>");
        // Inline styling
        s = s.replaceAll("(?is)\\[b\\](.*?)\\[/b\\]", "<b>$1</b>");
        s = s.replaceAll("(?is)\\[i\\](.*?)\\[/i\\]", "<i>$1</i>");
        s = s.replaceAll("(?is)\\[u\\](.*?)\\[/u\\]", "<u>$1</u>");
        s = s.replaceAll("(?is)\\[s\\](.*?)\\[/s\\]", "<s>$1</s>");
        s = s.replaceAll("(?is)\\[color=\\s*([^\\]]+?)\\s*\\](.*?)\\[/color\\]", "<span style=\"color:$1\">$2</span>");
        s = s.replaceAll("(?is)\\[size=\\s*[^\\]]*\\](.*?)\\[/size\\]", "$1");
        s = s.replaceAll("(?is)\\[backcolor=\\s*([^\\]]+?)\\s*\\](.*?)\\[/backcolor\\]", "<span style=\"background:$1\">$2</span>");
        s = s.replaceAll("(?is)\\[align=\\s*([a-z]+)\\s*\\](.*?)\\[/align\\]", "<div style=\"text-align:$1\">$2</div>");
        s = s.replaceAll("(?is)\\[center\\](.*?)\\[/center\\]", "<div style=\"text-align:center\">$1</div>");
        s = s.replaceAll("(?is)\\[hr\\]", "<hr>");
        // Strip any remaining unknown BBCode tags so they don't leak to the user
        s = s.replaceAll("(?is)\\[/?[a-z]{1,10}(=[^\\]]*)?\\]", "");
        return s;
    }
}
