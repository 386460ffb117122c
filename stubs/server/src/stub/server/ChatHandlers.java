// Server stand-in for tests and runs: chat messages, their media, delivery sync, history restore and groups.
package stub.server;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

import static java.nio.charset.StandardCharsets.UTF_8;
import static stub.server.StubServer.*;

class ChatHandlers {
    static final int RESTORE_PAGE = 100;

    private final StubServer s;
    private final State st;

    ChatHandlers(StubServer s) { this.s = s; this.st = s.st; }

    void register() {
        s.route("/msg/message/send", this::send);
        s.route("/msg/message/group", this::sendGroup);
        s.route("/msg/upload/send", r -> upload(r, "photo", "imgfile"));
        s.route("/msg/upload/voice", r -> upload(r, "voice", "audiofile"));
        s.route("/msg/upload/video", r -> upload(r, "video", "videofile"));
        s.route("/msg/upload/get", r -> media(r, "photo"));
        s.route("/msg/get/voice", r -> media(r, "voice"));
        s.route("/msg/get/video", r -> media(r, "video"));
        s.route("/msg/message/get", this::get);
        s.route("/msg/msync", this::msync);
        s.route("/msg/message/notify", this::notifyList);
        s.route("/msg/message/setread", this::setRead);
        s.route("/message/restore", this::restore);
        s.route("/msg/broadcast", this::broadcast);
        s.route("/msg/group/list", this::groupList);
        s.route("/msg/group/add", this::groupAdd);
        s.route("/msg/group/update", this::groupUpdate);
        s.route("/msg/group/upload", this::groupUpload);
        s.route("/msg/group/add_member", this::addMember);
        s.route("/msg/group/kick_member", this::kickMember);
        s.route("/msg/group/quit", this::quit);
        s.route("/user/group", this::groupMembers);
    }

    static JSONObject wire(State.Msg m) throws Exception {
        return new JSONObject().put("msg_id", m.id).put("msg_text", m.text).put("group_id", m.group)
                .put("from_id", m.from).put("to_id", m.to).put("msg_time", m.time);
    }

    private State.Msg msg(long id) {
        for (State.Msg m : st.msgs) if (m.id == id) return m;
        return null;
    }

    // ---- sending ----

    private Resp send(Req r) {
        State.User u = s.auth(r);
        if (u == null) return badSession();
        State.User to = st.users.get(r.i("to", -1));
        if (to == null) return fail("unknown user");
        if (r.p("msg").length() < 2) return fail("empty message");
        State.Msg m = st.addMsg(u.id, to.id, 0, r.p("msg"), List.of(to.id));
        return ok("last_id", m.id, "time", m.time);
    }

    private Resp sendGroup(Req r) {
        State.User u = s.auth(r);
        if (u == null) return badSession();
        State.Group g = st.groups.get(r.i("group", -1));
        if (g == null || !g.members.contains(u.id)) return fail("not a member");
        if (r.p("msg").length() < 2) return fail("empty message");
        State.Msg m = st.addMsg(u.id, 0, g.id, r.p("msg"), g.members);
        return ok("last_id", m.id, "time", m.time);
    }

    private Resp upload(Req r, String kind, String field) {
        State.User u = s.auth(r);
        if (u == null) return badSession();
        State.Msg m = msg(r.l("msgid", -1));
        if (m == null || m.from != u.id) return fail("unknown message");
        byte[] data = r.file(field);
        if (data == null) return fail("no file");
        st.media(kind).put(m.id, data);
        return ok("msgid", m.id);
    }

    private Resp media(Req r, String kind) {
        State.User u = s.auth(r);
        State.Msg m = msg(r.l("msgid", -1));
        byte[] data = m == null ? null : st.media(kind).get(m.id);
        if (u == null || m == null || !m.involves(u.id) || data == null) return missing();
        return bytes(data, StubServer.mime(data));
    }

    // ---- delivery ----

    private Resp get(Req r) throws Exception {
        State.User u = s.auth(r);
        if (u == null) return badSession();
        JSONArray out = arr();
        for (State.Msg m : st.msgs)
            if (m.pendingFor(u.id)) {
                out.put(wire(m));
                m.fetched.add(u.id);
            }
        return ok("msgs", out);
    }

    private Resp msync(Req r) {
        State.User u = s.auth(r);
        if (u == null) return badSession();
        long last = 0, fresh = 0, reached = 0;
        for (State.Msg m : st.msgs) {
            if (!m.recipients.contains(u.id)) continue;
            last = Math.max(last, m.id);
            if (m.pendingFor(u.id)) {
                fresh++;
                if (m.notified.contains(u.id)) reached++;
            }
        }
        return ok("lastID", last, "newmsg", fresh, "reached", reached);
    }

    private Resp notifyList(Req r) throws Exception {
        State.User u = s.auth(r);
        if (u == null) return badSession();
        JSONArray out = arr();
        for (State.Msg m : st.msgs)
            if (m.pendingFor(u.id)) {
                State.User from = st.users.get(m.from);
                out.put(new JSONObject().put("msg_id", m.id).put("content", m.text).put("from", String.valueOf(m.from))
                        .put("fromName", from == null ? "" : from.fullname).put("group_id", m.group).put("time", m.time));
                m.notified.add(u.id);
            }
        return ok("msgs", out);
    }

    private Resp setRead(Req r) {
        int from = r.i("fromid", -1), to = r.i("toid", -1);
        String time = r.p("time").trim();
        if (!st.users.containsKey(to)) return fail("unknown user");
        int n = 0;
        for (State.Msg m : st.msgs)
            if (m.from == from && m.recipients.contains(to) && (time.isEmpty() || m.time.compareTo(time) <= 0) && m.read.add(to)) n++;
        return ok("count", n);
    }

    /** An operator's broadcast (the app never sends one): "ef" + hex(text) to every user, from no user. */
    private Resp broadcast(Req r) {
        if (r.p("text").trim().isEmpty()) return fail("empty message");
        return ok("last_id", st.addMsg(0, 0, 0, "ef" + hex(r.p("text").getBytes(UTF_8)), st.users.keySet()).id);
    }

    private Resp restore(Req r) throws Exception {
        State.User u = s.auth(r);
        if (u == null) return badSession();
        long after = r.l("lastid", 0);
        JSONArray out = arr();
        int total = 0;
        for (State.Msg m : st.msgs) {
            if (!m.involves(u.id)) continue;
            total++;
            if (m.id > after && out.length() < RESTORE_PAGE) out.put(wire(m));
        }
        return ok("msgs", out, "total", total);
    }

    // ---- groups ----

    private JSONObject groupJson(State.Group g) throws Exception {
        JSONObject names = new JSONObject();
        JSONArray avatars = arr();
        StringBuilder members = new StringBuilder();
        for (int id : g.members) {
            State.User m = st.users.get(id);
            if (m == null) continue;
            if (members.length() > 0) members.append(',');
            members.append(id);
            names.put(String.valueOf(id), m.fullname);
            if (!m.avatar.isEmpty()) avatars.put(new JSONObject().put("id", id).put("avator", m.avatar));
        }
        return new JSONObject().put("id", g.id).put("title", g.title).put("avator", g.avatar).put("members", members.toString())
                .put("names", names).put("m_avators", avatars).put("create_by", g.createBy)
                .put("modify_time", g.modifyTime).put("modify_by", g.modifyBy);
    }

    private Resp groupList(Req r) throws Exception {
        State.User u = s.auth(r, "logid");
        if (u == null) return badSession();
        JSONArray out = arr();
        for (String id : r.p("ids").split(",")) {
            State.Group g = st.groups.get(UserHandlers.parseInt(id));
            if (g != null) out.put(groupJson(g));
        }
        return ok("groups", out);
    }

    private List<Integer> users(String csv) {
        List<Integer> out = new ArrayList<>();
        for (String x : csv.split(",")) {
            int id = UserHandlers.parseInt(x);
            if (st.users.containsKey(id) && !out.contains(id)) out.add(id);
        }
        return out;
    }

    private void touch(State.Group g, State.User u) {
        g.modifyBy = u.id;
        g.modifyTime = now();
        g.token = token();
    }

    private Resp groupAdd(Req r) {
        State.User u = s.auth(r);
        if (u == null) return badSession();
        if (r.p("title").trim().isEmpty()) return fail("no title");
        State.Group g = new State.Group();
        g.id = st.nextGroup++;
        g.title = r.p("title").trim();
        g.createBy = u.id;
        g.members.add(u.id);
        for (int id : users(r.p("members"))) if (!g.members.contains(id)) g.members.add(id);
        touch(g, u);
        st.groups.put(g.id, g);
        // the group's first line of history, a system message ("0240" "00" + the creator's id + hex text) to every member
        st.addMsg(u.id, 0, g.id, String.format("024000%08x", u.id) + hex("created this group".getBytes(UTF_8)), g.members).recipients.add(u.id);
        return ok("id", g.id, "session", g.token);
    }

    private State.Group memberGroup(Req r, State.User u) {
        State.Group g = st.groups.get(r.i("gid", -1));
        return g != null && g.members.contains(u.id) ? g : null;
    }

    private Resp groupUpdate(Req r) {
        State.User u = s.auth(r);
        if (u == null) return badSession();
        State.Group g = memberGroup(r, u);
        if (g == null) return fail("not a member");
        if (!r.p("title").trim().isEmpty()) g.title = r.p("title").trim();
        touch(g, u);
        return ok("id", g.id, "session", g.token);
    }

    /** The avatar upload names the group in `id` and carries the token from add/update in `session`. */
    private Resp groupUpload(Req r) {
        State.Group g = st.groups.get(r.i("id", -1));
        if (g == null || g.token == null || !g.token.equals(r.p("session"))) return badSession();
        byte[] img = r.file("avator");
        if (img == null) return fail("no image");
        g.avatar = s.putFile("groups", String.valueOf(g.id), img);
        g.modifyTime = now();
        return ok("avatorname", g.avatar);
    }

    private Resp addMember(Req r) {
        State.User u = s.auth(r);
        if (u == null) return badSession();
        State.Group g = memberGroup(r, u);
        if (g == null) return fail("not a member");
        for (int id : users(r.p("uid"))) if (!g.members.contains(id)) g.members.add(id);
        g.modifyBy = u.id;
        g.modifyTime = now();
        return ok();
    }

    private Resp kickMember(Req r) {
        State.User u = s.auth(r);
        if (u == null) return badSession();
        State.Group g = memberGroup(r, u);
        if (g == null || g.createBy != u.id) return fail("only the creator may remove members");
        for (int id : users(r.p("uid"))) if (id != u.id) g.members.remove((Integer) id);
        g.modifyBy = u.id;
        g.modifyTime = now();
        return ok();
    }

    private Resp quit(Req r) {
        State.User u = s.auth(r);
        if (u == null) return badSession();
        State.Group g = memberGroup(r, u);
        if (g == null) return fail("not a member");
        g.members.remove((Integer) u.id);
        g.modifyBy = u.id;
        g.modifyTime = now();
        if (g.members.isEmpty()) st.groups.remove(g.id);
        return ok();
    }

    private Resp groupMembers(Req r) throws Exception {
        State.User u = s.auth(r);
        if (u == null) return badSession();
        State.Group g = st.groups.get(r.i("gid", -1));
        if (g == null) return fail("unknown group");
        JSONArray out = arr();
        for (int id : g.members) if (st.users.containsKey(id)) out.put(UserHandlers.contact(st.users.get(id)));
        return ok("contacts", out);
    }
}
