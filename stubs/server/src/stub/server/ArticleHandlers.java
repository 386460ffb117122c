// Server stand-in for tests and runs: articles by category, channel overview, likes and comments.
package stub.server;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

import static stub.server.StubServer.*;

class ArticleHandlers {
    private final StubServer s;
    private final State st;

    ArticleHandlers(StubServer s) { this.s = s; this.st = s.st; }

    void register() {
        s.route("/channel/cat", this::category);
        s.route("/channel/latest", this::latest);
        s.route("/banner/cat", this::banner);
        s.route("/channel/like", this::like);
        s.route("/channel/comments", this::comment);
        s.route("/channel/comment_list", this::comments);
    }

    private State.Article article(Req r) {
        int id = r.i("art_id", -1);
        for (State.Article a : st.articles) if (a.id == id) return a;
        return null;
    }

    /** Newest first; category 0 ("inspire") lists every article. */
    private List<State.Article> inCategory(int cat) {
        List<State.Article> out = new ArrayList<>();
        for (int i = st.articles.size() - 1; i >= 0; i--)
            if (cat == 0 || st.articles.get(i).cat == cat) out.add(st.articles.get(i));
        return out;
    }

    /** Banners go out as file names, as in the data file; the app puts /upload/articles/ in front of them. */
    private Resp category(Req r) throws Exception {
        JSONArray out = arr();
        for (State.Article a : inCategory(r.i("cat", 0)))
            out.put(new JSONObject().put("id", String.valueOf(a.id)).put("cat", a.cat).put("banner", a.banner).put("title", a.title)
                    .put("brief", a.brief).put("content", a.content).put("likes", a.likes.size()).put("comments", a.comments.size()));
        return ok("articles", out);
    }

    /** Categories 1-4 with their newest article; ChannelActivity puts the paths in front of the file names. */
    private Resp latest(Req r) throws Exception {
        JSONArray out = arr();
        for (JSONObject c : st.categories.values()) {
            int id = c.getInt("cat_id");
            if (id < 1) continue;
            List<State.Article> arts = inCategory(id);
            State.Article a = arts.isEmpty() ? null : arts.get(0);
            Object none = JSONObject.NULL;
            out.put(new JSONObject().put("cat_id", id).put("cat_name", c.optString("name")).put("cat_banner", c.optString("cat_banner"))
                    .put("banner", a == null || a.banner.isEmpty() ? none : a.banner).put("title", a == null ? none : a.title)
                    .put("content", a == null ? none : a.content).put("article", a == null ? none : a.id));
        }
        return ok("categories", out);
    }

    private Resp banner(Req r) {
        int cat = r.i("cat", 0);
        JSONObject c = st.categories.get(cat);
        List<State.Article> arts = inCategory(cat);
        if (c == null || arts.isEmpty()) return fail("unknown category");
        State.Article a = arts.get(0);
        return ok("banner", a.banner, "title", c.optString("title"), "url", "", "article", a.id);
    }

    private Resp like(Req r) {
        State.Article a = article(r);
        if (a == null) return fail("unknown article");
        State.User u = st.users.get(r.i("user_id", -1));
        if (u != null) a.likes.add(u.id);
        return ok("count", a.likes.size());
    }

    private Resp comment(Req r) {
        State.Article a = article(r);
        State.User u = st.users.get(r.i("user_id", -1));
        if (a == null || u == null) return fail("unknown article or user");
        if (r.p("comment").trim().isEmpty()) return fail("empty comment");
        State.Comment c = new State.Comment();
        c.user = u.id;
        c.text = r.p("comment");
        c.time = now();
        a.comments.add(c);
        return ok("count", a.comments.size());
    }

    private Resp comments(Req r) throws Exception {
        State.Article a = article(r);
        if (a == null) return fail("unknown article");
        JSONArray out = arr();
        for (State.Comment c : a.comments) {
            State.User u = st.users.get(c.user);
            out.put(new JSONObject().put("user_id", String.valueOf(c.user)).put("user_avator", u == null ? "" : relative(u.avatar))
                    .put("display_name", u == null ? "" : u.fullname).put("comments_text", c.text).put("comments_time", c.time));
        }
        return ok("comments", out);
    }
}
