// Server stand-in for tests and runs: accounts, profiles, skills, reports, contacts, requests and nearby users.
package stub.server;

import org.json.JSONArray;
import org.json.JSONObject;

import java.time.LocalDate;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import static stub.server.StubServer.*;

class UserHandlers {
    static final double RANGE_KM = 5.0;
    static final List<String> PRIVACY_KEYS = Arrays.asList("gender", "age_range", "birthday", "interests", "company", "job_title");
    static final String[] CARDS = {"wc", "gc", "sc"};

    private final StubServer s;
    private final State st;

    UserHandlers(StubServer s) { this.s = s; this.st = s.st; }

    void register() {
        s.route("/reno/techcode", r -> ok("jobtype", st.jobtypes));
        s.route("/reno/district", r -> ok("district", st.districts));
        s.route("/reno/mood", r -> ok("moods", st.moods));
        s.route("/user/usernameexist", r -> ok("result", nameFree(r.p("username").trim()) ? "ok" : "exist"));
        s.route("/user/emailexist", r -> ok("result", emailFree(r.p("email").trim(), -1) ? "ok" : "exist"));
        s.route("/user/phoneexist", this::phoneExist);
        s.route("/user/new", this::register);
        s.route("/user/put", this::put);
        s.route("/user/signin", this::signin);
        s.route("/user/valid", r -> ok("result", s.auth(r) != null ? "valid" : "invalid"));
        s.route("/user/forgot", this::forgot);
        s.route("/user/chk_pwd", this::chkPwd);
        s.route("/user/update_password", this::updatePassword);
        s.route("/user/update_email", this::updateEmail);
        s.route("/user/remove", this::remove);
        s.route("/user/update_privacy", this::privacy);
        s.route("/user/update_status", this::status);
        s.route("/user/update_location", this::location);
        for (String c : CARDS) s.route("/user/" + c.charAt(0) + "card_copy", r -> cardCopy(r, c));
        s.route("/reportbugs", this::reportBugs);
        s.route("/uploadreport", this::uploadReport);
        s.route("/user/tech_list", this::techList);
        s.route("/user/cert_list", this::certList);
        s.route("/user/addtechcode", r -> saveTech(r, false));
        s.route("/user/updatetechcode", r -> saveTech(r, true));
        s.route("/user/deletetechcode", this::deleteTech);
        s.route("/user/addcert", this::addCert);
        s.route("/user/tech_expiry", this::techExpiry);
        s.route("/request/send", this::requestSend);
        s.route("/request/accept", this::requestAccept);
        s.route("/user/addcontact", this::addContact);
        s.route("/user/blockcontact", this::blockContact);
        s.route("/contact/clear", r -> clearContact(r, "to"));
        s.route("/user/clearcontact", r -> clearContact(r, "userid"));
        s.route("/user/inrange", this::inrange);
        s.route("/user/get", this::get);
        s.route("/user/contacts", this::contacts);
        s.route("/user/get_users_location", this::usersLocation);
    }

    // ---- accounts ----

    private boolean nameFree(String name) {
        if (name.isEmpty()) return false;
        for (State.User u : st.users.values()) if (u.name.equalsIgnoreCase(name)) return false;
        return true;
    }

    private boolean emailFree(String email, int except) {
        if (!email.contains("@")) return false;
        for (State.User u : st.users.values()) if (u.id != except && u.email.equalsIgnoreCase(email)) return false;
        return true;
    }

    private Resp phoneExist(Req r) {
        String phone = r.p("phone").trim();
        int id = r.i("id", -1);
        boolean ok = !phone.isEmpty();
        for (State.User u : st.users.values()) if (u.id != id && u.phone.equals(phone)) ok = false;
        return ok("result", ok ? "ok" : "exist");
    }

    private Resp register(Req r) {
        String name = r.p("user_name").trim(), email = r.p("email").trim(), pwd = r.p("password").trim();
        if (!nameFree(name)) return fail("user name taken");
        if (!emailFree(email, -1)) return fail("email invalid or taken");
        if (pwd.isEmpty()) return fail("password required");
        int type = r.i("user_type", 0);
        if (type < 0 || type > 2) return fail("bad user type");
        State.User u = new State.User();
        u.id = st.nextUser++;
        u.name = name;
        u.email = email;
        u.pwd = pwd.toLowerCase();
        u.type = type;
        fill(u, r);
        st.users.put(u.id, u);
        return ok("id", String.valueOf(u.id), "session", s.newSession(u));
    }

    private Resp put(Req r) {
        State.User u = s.auth(r);
        if (u == null) return badSession();
        if (!r.p("password").trim().isEmpty()) u.pwd = r.p("password").trim().toLowerCase();
        fill(u, r);
        return ok();
    }

    /** Profile fields shared by register and edit; only the ones sent change. */
    private void fill(State.User u, Req r) {
        if (r.has("full_name")) u.fullname = r.p("full_name");
        if (r.has("company")) u.co = r.p("company");
        if (r.has("address")) u.address = r.p("address");
        if (r.has("phone")) u.phone = r.p("phone").trim();
        if (r.has("district")) u.district = r.i("district", 0);
        for (String c : CARDS) {
            if (r.has(c + "_cardno")) u.cards.put(c + "_cardno", r.p(c + "_cardno").trim());
            if (r.has(c + "_expiry")) u.cards.put(c + "_expiry", r.p(c + "_expiry").trim());
        }
        if (r.has("gender")) u.gender = r.i("gender", -1);
        if (r.has("age_range")) u.ageRange = r.i("age_range", 0);
        if (r.has("interests")) u.interests = r.p("interests").trim();
        if (r.has("profile")) u.profile = r.p("profile");
        if (r.has("title")) u.title = r.p("title");
        if (r.has("profession")) u.profession = r.p("profession");
        if (r.has("country")) u.country = r.p("country");
        if (r.has("birthday")) u.birthday = r.p("birthday");
        byte[] avatar = r.file("avator");
        if (avatar != null) u.avatar = s.putFile("avatars", String.valueOf(u.id), avatar);
    }

    private boolean passwordOk(State.User u, String plain) {
        return !plain.isEmpty() && (hex(md5(plain)).equals(hex(u.pwd)) || hex(plain).equals(hex(u.pwd)));
    }

    /** md5 hex compared without case or leading zeros (a client may print it either way). */
    private static String hex(String h) { return h.trim().toLowerCase().replaceFirst("^0+", ""); }

    private Resp signin(Req r) throws Exception {
        State.User u = st.userByLogin(r.p("user_name").trim());
        if (u == null || !passwordOk(u, r.p("password"))) return fail("wrong account or password");
        JSONObject o = new JSONObject().put("status", "success").put("id", String.valueOf(u.id)).put("session", s.newSession(u))
                .put("name", u.name).put("email", u.email).put("fullname", u.fullname).put("co", u.co)
                .put("address", u.address).put("district", u.district).put("phone", u.phone).put("type", u.type)
                .put("avator", u.avatar);
        for (String c : CARDS)
            for (String f : new String[]{"_cardno", "_expiry", "_copy_photo"})
                if (u.cards.containsKey(c + f)) o.put(c + f, u.cards.get(c + f));
        return json(o);
    }

    private Resp forgot(Req r) {
        String email = r.p("user_email").trim();
        for (State.User u : st.users.values())
            if (!email.isEmpty() && u.email.equalsIgnoreCase(email)) {
                System.out.println("[stub server] password reset mail for user " + u.id + " <" + u.email + ">");
                return ok();
            }
        return fail("unknown email");
    }

    private Resp chkPwd(Req r) {
        State.User u = s.auth(r);
        if (u == null) return badSession();
        return passwordOk(u, r.p("password")) ? ok() : fail("wrong password");
    }

    private Resp updatePassword(Req r) {
        State.User u = s.auth(r);
        if (u == null) return badSession();
        if (!passwordOk(u, r.p("password"))) return fail("wrong password");
        if (r.p("new_password").isEmpty()) return fail("empty password");
        u.pwd = md5(r.p("new_password"));
        st.sessions.values().removeIf(id -> id == u.id);
        return ok();
    }

    private Resp updateEmail(Req r) {
        State.User u = s.auth(r);
        if (u == null) return badSession();
        String email = r.p("email").trim();
        if (!emailFree(email, u.id)) return fail("email invalid or taken");
        u.email = email;
        return ok();
    }

    private Resp remove(Req r) {
        State.User u = s.auth(r);
        if (u == null) return badSession();
        st.users.remove(u.id);
        st.sessions.values().removeIf(id -> id == u.id);
        for (State.User o : st.users.values()) { o.contacts.remove(u.id); o.blocked.remove(u.id); }
        st.requests.removeIf(q -> q.from == u.id || q.to == u.id);
        for (State.Group g : st.groups.values()) g.members.remove((Integer) u.id);
        return ok();
    }

    private Resp privacy(Req r) {
        State.User u = s.auth(r);
        if (u == null) return badSession();
        String[] kv = r.p("privacy").split(":", 2);
        if (kv.length != 2 || !PRIVACY_KEYS.contains(kv[0])) return fail("bad privacy key");
        u.privacy.put(kv[0], kv[1].trim().equalsIgnoreCase("true"));
        return ok();
    }

    private Resp status(Req r) {
        State.User u = s.auth(r);
        if (u == null) return badSession();
        u.status = r.p("status");
        return ok();
    }

    private Resp location(Req r) {
        State.User u = s.auth(r);
        if (u == null) return badSession();
        double lat = r.d("latitude", Double.NaN), lng = r.d("longitude", Double.NaN);
        if (Double.isNaN(lat) || Double.isNaN(lng)) return fail("bad position");
        u.lat = lat;
        u.lng = lng;
        if (r.has("city")) u.city = r.p("city");
        return ok();
    }

    private Resp cardCopy(Req r, String card) {
        State.User u = s.auth(r);
        if (u == null) return badSession();
        byte[] img = r.file("image");
        if (img == null) return fail("no image");
        String url = s.putFile("cards", u.id + "_" + card, img);
        u.cards.put(card + "_copy_photo", url);
        return ok("url", url);
    }

    // ---- reports ----

    private Resp reportBugs(Req r) {
        State.User u = s.auth(r, "logid");
        if (u == null) return badSession();
        if (r.p("cmd").equals("begin")) {
            State.Report rep = new State.Report();
            rep.id = st.nextReport++;
            rep.user = u.id;
            rep.time = now();
            st.reports.put(rep.id, rep);
            return ok("id", String.valueOf(rep.id));
        }
        if (r.p("cmd").equals("end")) {
            State.Report rep = st.reports.get(r.i("reportid", -1));
            if (rep == null || rep.user != u.id || rep.closed) return fail("unknown report");
            rep.message = r.p("message");
            rep.closed = true;
            System.out.println("[stub server] report " + rep.id + " from user " + u.id + ": " + rep.images.size() + " image(s)");
            return ok("id", String.valueOf(rep.id));
        }
        return fail("bad cmd");
    }

    private Resp uploadReport(Req r) {
        State.User u = s.auth(r, "logid");
        if (u == null) return badSession();
        State.Report rep = st.reports.get(r.i("reportid", -1));
        if (rep == null || rep.user != u.id || rep.closed) return fail("unknown report");
        byte[] img = r.file("image" + r.p("image").trim());
        if (img == null) return fail("no image");
        rep.images.add(s.putFile("reports", rep.id + "_" + r.p("image").trim(), img));
        return ok();
    }

    // ---- skills and certificates ----

    private Resp techList(Req r) throws Exception {
        State.User u = s.auth(r);
        if (u == null) return badSession();
        int uid = r.i("userid", u.id);
        JSONArray docs = arr();
        for (State.Tech t : st.techs.values())
            if (t.user == uid)
                docs.put(new JSONObject().put("tech_id", t.id).put("job_type", t.jobType).put("exp_year", t.years)
                        .put("techcode", t.code).put("cert_no", t.certNo).put("cert_expiry", t.expiry).put("cert_copy", t.copy));
        return ok("docs", docs);
    }

    private Resp certList(Req r) throws Exception {
        State.User u = s.auth(r);
        if (u == null) return badSession();
        int uid = r.i("userid", u.id);
        JSONArray docs = arr();
        for (State.Cert c : st.certs.values())
            if (c.user == uid)
                docs.put(new JSONObject().put("cert_id", c.id).put("cert_no", c.no).put("techcode", c.code)
                        .put("cert_expiry", c.expiry).put("cert_copy", c.copy));
        return ok("docs", docs);
    }

    private static boolean dateOk(String d) {
        if (d.isEmpty()) return true;
        try { LocalDate.parse(d); return true; } catch (Exception e) { return false; }
    }

    private Resp saveTech(Req r, boolean update) {
        State.User u = s.auth(r);
        if (u == null) return badSession();
        State.Tech t;
        if (update) {
            t = st.techs.get(r.i("tech_id", -1));
            if (t == null || t.user != u.id) return fail("unknown skill");
        } else {
            t = new State.Tech();
            t.user = u.id;
        }
        int jobType = r.i("job_type", -1), years = r.i("year_exp", -1);
        String expiry = r.p("cert_expiry").trim();
        if (st.jobtype(jobType) == null) return fail("unknown job type");
        if (r.p("techcode").trim().isEmpty()) return fail("no tech code");
        if (years < 0 || years > 60) return fail("bad years");
        if (!dateOk(expiry)) return fail("bad expiry");
        if (!update) { t.id = st.nextTech++; st.techs.put(t.id, t); }
        t.jobType = jobType;
        t.years = years;
        t.code = r.p("techcode").trim();
        t.certNo = r.p("cert_no").trim();
        t.expiry = expiry;
        byte[] copy = r.file("cert_copy");
        if (copy != null) t.copy = s.putFile("certs", "t" + t.id, copy);
        return ok("tech_id", t.id);
    }

    private Resp deleteTech(Req r) {
        State.User u = s.auth(r);
        if (u == null) return badSession();
        State.Tech t = st.techs.get(r.i("tech_id", -1));
        if (t == null || t.user != u.id) return fail("unknown skill");
        st.techs.remove(t.id);
        return ok();
    }

    private Resp addCert(Req r) {
        State.User u = s.auth(r);
        if (u == null) return badSession();
        byte[] doc = r.file("upload_doc");
        String expiry = r.p("expiry").trim();
        if (r.p("certid").trim().isEmpty() || doc == null || !dateOk(expiry)) return fail("incomplete certificate");
        State.Cert c = new State.Cert();
        c.id = st.nextCert++;
        c.user = u.id;
        c.no = r.p("certid").trim();
        c.code = r.p("techcode").trim();
        c.expiry = expiry;
        c.copy = s.putFile("certs", "c" + c.id, doc);
        st.certs.put(c.id, c);
        return ok("cert_id", c.id);
    }

    /** Cards, skills and certificates of the caller that expire within 30 days (or already have). */
    private Resp techExpiry(Req r) {
        State.User u = s.auth(r);
        if (u == null) return badSession();
        LocalDate limit = LocalDate.now().plusDays(30);
        int cnt = 0;
        for (String c : CARDS) if (expires(u.cards.getOrDefault(c + "_expiry", ""), limit)) cnt++;
        for (State.Tech t : st.techs.values()) if (t.user == u.id && expires(t.expiry, limit)) cnt++;
        for (State.Cert c : st.certs.values()) if (c.user == u.id && expires(c.expiry, limit)) cnt++;
        return ok("cnt", cnt);
    }

    private static boolean expires(String date, LocalDate limit) {
        try { return !date.isEmpty() && LocalDate.parse(date.substring(0, 10)).isBefore(limit); } catch (Exception e) { return false; }
    }

    // ---- contacts and requests ----

    private State.User other(Req r, String key, State.User self) {
        State.User o = st.users.get(r.i(key, -1));
        return o == null || o == self ? null : o;
    }

    private void link(State.User a, State.User b) {
        a.contacts.add(b.id);
        b.contacts.add(a.id);
        a.blocked.remove(b.id);
    }

    private Resp requestSend(Req r) {
        State.User u = s.auth(r);
        if (u == null) return badSession();
        State.User to = other(r, "to", u);
        if (to == null) return fail("unknown user");
        if (st.pending(u.id, to.id) != null) return fail("request pending");
        if (u.contacts.contains(to.id) && to.contacts.contains(u.id)) return fail("already connected");
        if (to.blocked.contains(u.id)) return fail("request pending");
        State.Request q = new State.Request();
        q.from = u.id;
        q.to = to.id;
        q.msg = r.p("req_msg");
        q.time = now();
        st.requests.add(q);
        return ok();
    }

    /** Accepts the pending request from `from` to `u`: both become contacts; the requester is told to resync. */
    private boolean accept(State.User u, State.User from) {
        State.Request q = st.pending(from.id, u.id);
        if (q == null) return false;
        q.state = 1;
        link(u, from);
        st.addMsg(u.id, from.id, 0, "fe", List.of(from.id));
        return true;
    }

    private Resp requestAccept(Req r) {
        State.User u = s.auth(r);
        if (u == null) return badSession();
        State.User from = other(r, "to", u);
        if (from == null) return fail("unknown user");
        if (accept(u, from) || (u.contacts.contains(from.id) && from.contacts.contains(u.id))) return ok();
        return fail("no pending request");
    }

    private Resp addContact(Req r) {
        State.User u = s.auth(r);
        if (u == null) return badSession();
        State.User o = other(r, "userid", u);
        if (o == null) return fail("unknown user");
        if (!accept(u, o)) { u.contacts.add(o.id); u.blocked.remove(o.id); }
        return ok();
    }

    private Resp blockContact(Req r) {
        State.User u = s.auth(r);
        if (u == null) return badSession();
        State.User o = other(r, "userid", u);
        if (o == null) return fail("unknown user");
        State.Request q = st.pending(o.id, u.id);
        if (q != null) q.state = 2;
        if (unlink(u, o)) st.addMsg(u.id, o.id, 0, "fd", List.of(o.id));
        u.blocked.add(o.id);
        return ok();
    }

    private boolean unlink(State.User a, State.User b) {
        boolean was = b.contacts.contains(a.id);
        a.contacts.remove(b.id);
        b.contacts.remove(a.id);
        return was;
    }

    private Resp clearContact(Req r, String key) {
        State.User u = s.auth(r);
        if (u == null) return badSession();
        State.User o = other(r, key, u);
        if (o == null) return fail("unknown user");
        if (unlink(u, o)) st.addMsg(u.id, o.id, 0, "fd", List.of(o.id));
        return ok();
    }

    // ---- user lists ----

    static double km(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1), dLng = Math.toRadians(lng2 - lng1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 6371.0 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    static boolean located(State.User u) { return u.lat != 0 || u.lng != 0; }

    private static Set<String> list(String csv) {
        Set<String> out = new HashSet<>();
        for (String x : csv.split(",")) if (!x.trim().isEmpty()) out.add(x.trim());
        return out;
    }

    /** The public profile (privacy applied), with the fields user/get and inrange share. */
    static JSONObject profile(State.User o) throws Exception {
        JSONObject j = new JSONObject().put("id", String.valueOf(o.id)).put("name", o.name).put("fullname", o.fullname)
                .put("avator", o.avatar).put("status", o.status).put("profile", o.profile)
                .put("title", o.shows("job_title") ? o.title : "").put("co", o.shows("company") ? o.co : "")
                .put("interests", o.shows("interests") ? o.interests : "")
                .put("profession", o.profession).put("professions", o.profession)
                .put("latitude", String.valueOf(o.lat)).put("longitude", String.valueOf(o.lng)).put("country", o.country);
        if (o.gender >= 0 && o.shows("gender")) j.put("gender", o.gender);
        if (o.ageRange > 0 && o.shows("age_range")) j.put("age_range", o.ageRange);
        if (!o.birthday.isEmpty() && o.shows("birthday")) j.put("birthday", o.birthday);
        return j;
    }

    private Resp inrange(Req r) throws Exception {
        State.User u = s.auth(r);
        if (u == null) return badSession();
        double lat = r.d("lat", 0), lng = r.d("long", 0);
        if (lat != 0 || lng != 0) { u.lat = lat; u.lng = lng; }
        if (r.has("city")) u.city = r.p("city");
        Set<String> ages = list(r.p("age")), interests = list(r.p("interests"));
        boolean filter = !ages.isEmpty() || !interests.isEmpty();
        JSONArray out = arr();
        for (State.User o : st.users.values()) {
            if (o == u || u.blocked.contains(o.id) || o.blocked.contains(u.id)) continue;
            boolean pending = st.pending(o.id, u.id) != null;
            boolean near = located(u) && located(o) && km(u.lat, u.lng, o.lat, o.lng) <= RANGE_KM;
            if (!near && !pending) continue;
            boolean matched = filter
                    && (ages.isEmpty() || (o.shows("age_range") && ages.contains(String.valueOf(o.ageRange))))
                    && (interests.isEmpty() || (o.shows("interests") && !Collections.disjoint(interests, list(o.interests))));
            if (filter && !matched && !pending) continue;
            out.put(profile(o).put("pending", pending ? 1 : 0).put("matched", matched ? 1 : 0));
        }
        return ok("userList", out);
    }

    private Resp get(Req r) throws Exception {
        State.User u = s.auth(r, "logid");
        if (u == null) return badSession();
        JSONArray out = arr();
        for (String id : r.p("id").split(",")) {
            State.User o = st.users.get(parseInt(id));
            if (o != null) out.put(profile(o));
        }
        return ok("users", out);
    }

    static int parseInt(String x) {
        try { return Integer.parseInt(x.trim()); } catch (NumberFormatException e) { return -1; }
    }

    static JSONObject contact(State.User o) throws Exception {
        return new JSONObject().put("user_id", o.id).put("user_name", o.name).put("display_name", o.fullname)
                .put("status", o.status).put("user_profile", o.profile).put("user_avator", o.avatar)
                .put("user_co_name", o.shows("company") ? o.co : "").put("user_title", o.shows("job_title") ? o.title : "")
                .put("user_currentLat", o.lat).put("user_currentLong", o.lng)
                .put("user_interests", o.shows("interests") ? o.interests : "").put("user_profession", o.profession);
    }

    private Resp contacts(Req r) throws Exception {
        State.User u = s.auth(r);
        if (u == null) return badSession();
        JSONArray out = arr();
        for (int id : u.contacts) if (st.users.containsKey(id)) out.put(contact(st.users.get(id)));
        return ok("contacts", out, "total", out.length());
    }

    private Resp usersLocation(Req r) throws Exception {
        State.User u = s.auth(r);
        if (u == null) return badSession();
        JSONArray out = arr();
        for (String id : r.p("idlist").split(",")) {
            State.User o = st.users.get(parseInt(id));
            if (o == null || !u.contacts.contains(o.id)) {
                // no longer a contact here (removed by either side, or the account is gone): the app drops it
                if (parseInt(id) > 0) out.put(new JSONObject().put("userID", id.trim()).put("active", "0"));
                continue;
            }
            out.put(new JSONObject().put("userID", String.valueOf(o.id)).put("active", "1")
                    .put("latitude", String.valueOf(o.lat)).put("longitude", String.valueOf(o.lng)));
        }
        return ok("users", out);
    }
}
