// Server stand-in for tests and runs: card charges, projects, jobs, applications, task sync and trips.
package stub.server;

import org.json.JSONArray;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import static stub.server.StubServer.*;

class WorkHandlers {
    static final String NO_END_PROJECT = "0000-00-00", NO_END_JOB = "0000-00-00 00:00:00";

    private final StubServer s;
    private final State st;

    WorkHandlers(StubServer s) { this.s = s; this.st = s.st; }

    void register() {
        s.route("/v1/charges", this::charge);
        s.route("/reno/newproject", this::newProject);
        s.route("/reno/newjob", this::newJob);
        s.route("/api/projectlist", this::projectList);
        s.route("/api/proj_task_list", this::taskListOfProjects);
        s.route("/api/get_applications", this::applications);
        s.route("/api/creatoraccept", r -> decide(r, 1));
        s.route("/api/creatorreject", r -> decide(r, 2));
        s.route("/reno/appliedlist", this::appliedList);
        s.route("/reno/tasklist", this::openJobs);
        s.route("/reno/applilist", this::myApplications);
        s.route("/reno/jobapply", this::apply);
        s.route("/reno/jobreject", this::decline);
        s.route("/reno/synctask", this::syncTask);
        s.route("/reno/syncapply", this::syncApply);
        s.route("/trip/set", this::trip);
    }

    // ---- Stripe-style charge ----

    private static Resp stripeError(int code, String type, String message, String declineCode) throws Exception {
        JSONObject e = new JSONObject().put("type", type).put("message", message);
        if (declineCode != null) e.put("code", "card_declined").put("decline_code", declineCode);
        return json(code, new JSONObject().put("error", e));
    }

    private Resp charge(Req r) throws Exception {
        String auth = r.headers.getFirst("Authorization");
        String key = "";
        // Only a Basic Authorization header is read here, so a secret key sent as a Bearer token,
        // which Stripe also accepts, gets the 401 below.
        if (auth != null && auth.regionMatches(true, 0, "Basic ", 0, 6)) {
            try { key = new String(Base64.getDecoder().decode(auth.substring(6).trim()), StandardCharsets.UTF_8).split(":", 2)[0]; }
            catch (IllegalArgumentException ignored) { }
        }
        // Any non-empty key passes in this stub, whereas Stripe answers 401 for a key it does not
        // recognise.
        if (key.isEmpty()) return stripeError(401, "invalid_request_error", "You did not provide an API key.", null);
        long amount = r.l("amount", -1);
        // Only a positive amount is required here; Stripe also rejects amounts below the minimum
        // for the currency and currency codes it does not support, and neither is checked in this
        // stub.
        if (amount <= 0) return stripeError(400, "invalid_request_error", "Invalid positive integer: amount", null);
        if (r.p("currency").trim().isEmpty()) return stripeError(400, "invalid_request_error", "Missing required param: currency.", null);
        // The source is only checked for being non-empty here; Stripe rejects a source id that
        // does not exist.
        if (r.p("source").trim().isEmpty()) return stripeError(400, "invalid_request_error", "Must provide source or customer.", null);
        // Whether the charge succeeds comes from the shared chargesPaid setting and not from the
        // card. Stripe decides from the source itself, so every charge made here succeeds, or
        // every one is declined, until that setting changes.
        boolean paid = chargesPaid;
        String id = "ch_stub" + String.format("%06d", st.nextCharge++);
        JSONObject ch = new JSONObject().put("id", id).put("object", "charge").put("amount", amount)
                .put("currency", r.p("currency").trim().toLowerCase()).put("description", r.p("description"))
                .put("source", new JSONObject().put("id", r.p("source").trim())).put("created", System.currentTimeMillis() / 1000)
                .put("paid", paid).put("captured", paid).put("status", paid ? "succeeded" : "failed");
        st.charges.put(id, ch);
        if (!paid) return stripeError(402, "card_error", "Your card was declined.", "generic_decline");
        return json(ch);
    }

    // ---- projects and jobs (contractor) ----

    private static LocalDate date(String d) {
        try { return LocalDate.parse(d.trim().length() >= 10 ? d.trim().substring(0, 10) : d.trim()); } catch (Exception e) { return null; }
    }

    /** Mirrors the app: a project ends after its end date, or 90 days after its start when it has none. */
    static boolean ended(State.Project p) {
        LocalDate today = LocalDate.now(), end = date(p.end), start = date(p.start);
        if (end != null) return end.isBefore(today);
        return start != null && start.plusDays(90).isBefore(today);
    }

    private Resp newProject(Req r) {
        State.User u = s.auth(r);
        if (u == null) return badSession();
        if (u.type != 2) return fail("only contractors post projects");
        String name = r.p("name").trim(), start = r.p("start_date").trim(), end = r.p("end_date").trim(), txn = r.p("txn_code").trim();
        if (name.isEmpty()) return fail("no project name");
        if (date(start) == null || start.length() != 10) return fail("bad start date");
        if (!end.isEmpty() && (date(end) == null || date(end).isBefore(date(start)))) return fail("bad end date");
        JSONObject ch = st.charges.get(txn);
        if (ch == null || !ch.optBoolean("paid") || st.usedCharges.contains(txn)) return fail("payment not found");
        st.usedCharges.add(txn);
        State.Project p = new State.Project();
        p.id = st.nextProject++;
        p.owner = u.id;
        p.name = name;
        p.brief = r.p("brief");
        p.address = r.p("address");
        p.type = r.i("type", 0);
        p.district = r.i("district", 0);
        p.start = start;
        p.end = end;
        p.txn = txn;
        p.created = now();
        st.projects.put(p.id, p);
        return ok("project_id", String.valueOf(p.id));
    }

    private State.Project owned(int projectId, State.User u) {
        State.Project p = st.projects.get(projectId);
        return p != null && p.owner == u.id ? p : null;
    }

    private Resp newJob(Req r) {
        State.User u = s.auth(r);
        if (u == null) return badSession();
        State.Project p = owned(r.i("project_id", -1), u);
        if (p == null) return fail("unknown project");
        int head = r.i("head_count", -1), cat = r.i("job_cat", -1);
        if (head < 1 || head > 50) return fail("bad head count");
        if (st.jobtype(cat) == null) return fail("unknown job category");
        if (r.p("price").trim().isEmpty()) return fail("no price");
        State.Job j = new State.Job();
        j.id = st.nextJob++;
        j.project = p.id;
        j.head = head;
        j.cat = cat;
        j.price = r.p("price").trim();
        j.remarks = r.p("job_remarks");
        j.code = r.p("tech_code").trim();
        j.created = now();
        st.jobs.put(j.id, j);
        return ok("job_id", String.valueOf(j.id));
    }

    private List<State.Appli> applisOf(State.Job j) {
        List<State.Appli> out = new ArrayList<>();
        for (State.Appli a : st.applis) if (a.job == j.id) out.add(a);
        return out;
    }

    private int count(State.Job j, int state) {
        int n = 0;
        for (State.Appli a : applisOf(j)) if (a.state == state) n++;
        return n;
    }

    private List<State.Job> jobsOf(State.Project p) {
        List<State.Job> out = new ArrayList<>();
        for (State.Job j : st.jobs.values()) if (j.project == p.id) out.add(j);
        return out;
    }

    private Resp projectList(Req r) throws Exception {
        State.User u = s.auth(r);
        if (u == null) return badSession();
        JSONArray out = arr();
        List<State.Project> mine = new ArrayList<>();
        for (State.Project p : st.projects.values()) if (p.owner == u.id) mine.add(0, p);
        for (State.Project p : mine) {
            JSONArray jobs = arr();
            for (State.Job j : jobsOf(p))
                jobs.put(new JSONObject().put("job_id", j.id).put("req_head", j.head).put("accept_count", count(j, 1))
                        .put("new_apply_count", count(j, 0)));
            out.put(new JSONObject().put("project_id", String.valueOf(p.id)).put("project_name", p.name)
                    .put("project_brief", p.brief).put("project_address", p.address).put("district", p.district)
                    .put("start_date", p.start).put("end_date", p.end.isEmpty() ? NO_END_PROJECT : p.end)
                    .put("create_time", p.created).put("jobs", jobs).put("unread", 0));
        }
        return ok("projects", out);
    }

    private String pickers(State.Job j) {
        StringBuilder sb = new StringBuilder();
        for (State.Appli a : applisOf(j))
            if (a.state != 2) { if (sb.length() > 0) sb.append(','); sb.append(a.worker); }
        return sb.toString();
    }

    private Resp taskListOfProjects(Req r) throws Exception {
        State.User u = s.auth(r);
        if (u == null) return badSession();
        JSONArray out = arr();
        for (String id : r.p("project_ids").split(",")) {
            State.Project p = owned(UserHandlers.parseInt(id), u);
            if (p == null) continue;
            for (State.Job j : jobsOf(p)) {
                JSONObject t = st.jobtype(j.cat);
                out.put(new JSONObject().put("project_id", String.valueOf(p.id)).put("job_id", String.valueOf(j.id))
                        .put("pickers_id", pickers(j)).put("job_req_code", j.code)
                        .put("main_cat", t == null ? "" : t.optString("main_cat")).put("cat_name", t == null ? "" : t.optString("sub_cat"))
                        .put("job_remarks", j.remarks).put("head_count", String.valueOf(j.head)).put("price", j.price)
                        .put("applied", applisOf(j).size()).put("accepted", count(j, 1)));
            }
        }
        return ok("jobs", out);
    }

    /** The worker's record for a trade code: a skill with that code, else a registration certificate. */
    private String[] certFor(State.User w, String code) {
        for (State.Tech t : st.techs.values())
            if (t.user == w.id && t.code.equalsIgnoreCase(code)) return new String[]{t.certNo, t.expiry, t.copy};
        for (State.Cert c : st.certs.values())
            if (c.user == w.id && c.code.equalsIgnoreCase(code)) return new String[]{c.no, c.expiry, c.copy};
        return new String[]{"", "", ""};
    }

    private Resp applications(Req r) throws Exception {
        State.User u = s.auth(r);
        State.Job j = st.jobs.get(r.i("job_id", -1));
        if (u == null) return badSession();
        if (j == null || owned(j.project, u) == null) return fail("unknown job");
        List<State.Appli> list = applisOf(j);
        list.sort((a, b) -> Boolean.compare(a.state != 0, b.state != 0));
        JSONArray out = arr();
        for (State.Appli a : list) {
            State.User w = st.users.get(a.worker);
            if (w == null) continue;
            String[] cert = certFor(w, j.code);
            JSONObject o = new JSONObject().put("appli_id", a.id).put("picker_id", String.valueOf(w.id)).put("picker_name", w.fullname)
                    .put("picker_phone", w.phone)
                    .put("picker_cert_no", cert[0]).put("picker_cert_expiry", cert[1]).put("picker_cert_copy", cert[2])
                    .put("apply_time", a.time).put("finished", a.state != 0);
            if (!w.avatar.isEmpty()) o.put("picker_avator", w.avatar);
            String[][] cards = {{"wcard", "wc"}, {"gcard", "gc"}, {"scard", "sc"}};
            for (String[] c : cards)
                o.put("picker_" + c[0] + "_cert_no", w.cards.getOrDefault(c[1] + "_cardno", ""))
                        .put("picker_" + c[0] + "_cert_expiry", w.cards.getOrDefault(c[1] + "_expiry", ""))
                        .put("picker_" + c[0] + "_cert_copy", w.cards.getOrDefault(c[1] + "_copy_photo", ""));
            out.put(o);
        }
        return ok("appli", out);
    }

    private Resp decide(Req r, int state) {
        State.User u = s.auth(r);
        if (u == null) return badSession();
        State.Job j = st.jobs.get(r.i("job_id", -1));
        if (j == null || owned(j.project, u) == null) return fail("unknown job");
        int worker = r.i("picker_id", -1);
        for (State.Appli a : applisOf(j))
            if (a.worker == worker && a.state == 0) {
                if (state == 1 && count(j, 1) >= j.head) return fail("all places taken");
                a.state = state;
                return ok();
            }
        return fail("no pending application");
    }

    private Resp appliedList(Req r) throws Exception {
        State.User u = s.auth(r);
        if (u == null) return badSession();
        State.Project p = owned(r.i("project_id", -1), u);
        if (p == null) return fail("unknown project");
        JSONArray out = arr();
        for (State.Job j : jobsOf(p)) {
            JSONObject t = st.jobtype(j.cat);
            JSONArray pickers = arr();
            for (State.Appli a : applisOf(j)) {
                State.User w = st.users.get(a.worker);
                if (a.state != 1 || w == null) continue;
                String[] cert = certFor(w, j.code);
                pickers.put(new JSONObject().put("picker_id", String.valueOf(w.id)).put("picker_name", w.fullname)
                        .put("picker_phone", w.phone).put("picker_cert_expiry", cert[1]).put("picker_cert_no", cert[0])
                        .put("picker_cert_copy", cert[2]));
            }
            out.put(new JSONObject().put("job_id", String.valueOf(j.id)).put("req_head_count", j.head).put("job_req_code", j.code)
                    .put("job_main_cat", t == null ? "" : t.optString("main_cat"))
                    .put("job_cat_name", t == null ? "" : t.optString("sub_cat")).put("pickers", pickers));
        }
        return ok("applied", out);
    }

    // ---- jobs (worker) ----

    private JSONObject jobJson(State.Job j) throws Exception {
        State.Project p = st.projects.get(j.project);
        State.User owner = st.users.get(p.owner);
        JSONObject t = st.jobtype(j.cat);
        return new JSONObject().put("job_id", String.valueOf(j.id)).put("project_id", String.valueOf(p.id))
                .put("project_name", p.name).put("project_remark", p.brief)
                .put("job_cat_name", t == null ? "" : t.optString("sub_cat")).put("job_main_cat", t == null ? "" : t.optString("main_cat"))
                .put("job_req_code", j.code).put("create_time", j.created).put("district_name", st.districtName(p.district))
                .put("start_date", p.start).put("end_date", p.end.isEmpty() ? NO_END_JOB : p.end)
                .put("price", j.price).put("head_count", String.valueOf(j.head)).put("location", p.address).put("job_remarks", j.remarks)
                .put("creator_name", owner == null ? "" : owner.fullname).put("creator_id", String.valueOf(p.owner));
    }

    private State.Appli applicationOf(State.Job j, State.User w) {
        for (State.Appli a : applisOf(j)) if (a.worker == w.id) return a;
        return null;
    }

    /** Jobs still hiring in projects not ended, not the worker's own, not applied for or declined. */
    private List<State.Job> openFor(State.User w) {
        List<State.Job> out = new ArrayList<>();
        for (State.Job j : st.jobs.values()) {
            State.Project p = st.projects.get(j.project);
            if (p == null || p.owner == w.id || ended(p) || count(j, 1) >= j.head) continue;
            if (applicationOf(j, w) != null || st.declined.contains(w.id + ":" + j.id)) continue;
            out.add(0, j);
        }
        return out;
    }

    private Resp openJobs(Req r) throws Exception {
        State.User u = s.auth(r);
        if (u == null) return badSession();
        JSONArray out = arr();
        for (State.Job j : openFor(u)) out.put(jobJson(j));
        return ok("jobs", out);
    }

    private Resp myApplications(Req r) throws Exception {
        State.User u = s.auth(r);
        if (u == null) return badSession();
        JSONArray out = arr();
        for (int i = st.applis.size() - 1; i >= 0; i--) {
            State.Appli a = st.applis.get(i);
            State.Job j = st.jobs.get(a.job);
            if (a.worker != u.id || a.state == 2 || j == null) continue;
            State.User owner = st.users.get(st.projects.get(j.project).owner);
            out.put(jobJson(j).put("confirm_status", a.state == 1 ? 1 : 0).put("apply_time", a.time)
                    .put("creator_phone", owner == null ? "" : owner.phone));
        }
        return ok("jobs", out);
    }

    private Resp apply(Req r) {
        State.User u = s.auth(r);
        if (u == null) return badSession();
        State.Job j = st.jobs.get(r.i("job_id", -1));
        if (j == null || !openFor(u).contains(j)) return fail("job not open");
        State.Appli a = new State.Appli();
        a.id = st.nextAppli++;
        a.job = j.id;
        a.worker = u.id;
        a.time = now();
        st.applis.add(a);
        return ok("appli_id", a.id);
    }

    private Resp decline(Req r) {
        State.User u = s.auth(r);
        if (u == null) return badSession();
        State.Job j = st.jobs.get(r.i("job_id", -1));
        if (j == null) return fail("unknown job");
        st.declined.add(u.id + ":" + j.id);
        return ok();
    }

    private Resp syncTask(Req r) {
        State.User u = s.auth(r);
        if (u == null) return badSession();
        List<State.Job> open = openFor(u);
        long last = 0;
        for (State.Job j : open) last = Math.max(last, j.id);
        return open.isEmpty() ? ok("lastID", last, "task_count", "0")
                : ok("lastID", last, "task_count", String.valueOf(open.size()), "message", "有 " + open.size() + " 份新工作");
    }

    private Resp syncApply(Req r) {
        State.User u = s.auth(r);
        if (u == null) return badSession();
        long last = 0;
        int pending = 0;
        for (State.Appli a : st.applis) {
            State.Job j = st.jobs.get(a.job);
            if (a.state != 0 || j == null || owned(j.project, u) == null) continue;
            pending++;
            last = Math.max(last, a.id);
        }
        return pending == 0 ? ok("last_id", last, "task_count", "0")
                : ok("last_id", last, "task_count", String.valueOf(pending), "message", "有 " + pending + " 個新報名");
    }

    // ---- trips ----

    private Resp trip(Req r) {
        State.User u = s.auth(r, "userid");
        if (u == null) return badSession();
        int id = r.i("id", 0);
        if (date(r.p("date")) == null || !r.p("time").trim().matches("\\d{1,2}:\\d{2}")) return fail("bad date or time");
        State.Trip t = st.trips.get(id);
        if (t != null && t.user != u.id) return fail("not your trip");
        if (t == null) {
            t = new State.Trip();
            t.id = id > 0 ? id : st.nextTrip;
            st.nextTrip = Math.max(st.nextTrip, t.id + 1);
            t.user = u.id;
            st.trips.put(t.id, t);
        }
        t.time = r.p("time").trim();
        t.date = r.p("date").trim();
        t.dest = r.p("destination");
        t.lat = r.p("latitude").trim();
        t.lng = r.p("longitude").trim();
        return ok("lastID", t.id);
    }
}
