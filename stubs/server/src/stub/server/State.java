// Server stand-in for tests and runs: the in-memory records and the fixed lists read from data.json.
package stub.server;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

class State {
    static class User {
        int id, type, district, gender = -1, ageRange;
        String name, email, pwd, fullname = "", co = "", address = "", phone = "", avatar = "", status = "",
                profile = "", title = "", profession = "", interests = "", country = "", birthday = "", city = "";
        double lat, lng;
        long seen;
        final Map<String, String> cards = new HashMap<>();
        final Map<String, Boolean> privacy = new HashMap<>();
        final Set<Integer> contacts = new LinkedHashSet<>(), blocked = new HashSet<>();

        boolean shows(String key) { return privacy.getOrDefault(key, true); }
    }

    static class Request { int from, to, state; String msg, time; }

    static class Msg {
        long id; int from, to, group; String text, time;
        final Set<Integer> recipients = new HashSet<>(), fetched = new HashSet<>(), notified = new HashSet<>(), read = new HashSet<>();
        boolean pendingFor(int uid) { return recipients.contains(uid) && !fetched.contains(uid); }
        boolean involves(int uid) { return from == uid || recipients.contains(uid); }
    }

    static class Group { int id, createBy, modifyBy; String title, avatar = "", token, modifyTime; final List<Integer> members = new ArrayList<>(); }

    static class Project { int id, owner, type, district; String name, brief, address, start, end, txn, created; }

    static class Job { int id, project, head, cat; String price, remarks, code, created; }

    static class Appli { int id, job, worker, state; String time; }

    static class Trip { int id, user; String time, date, dest, lat, lng; }

    static class Tech { int id, user, jobType, years; String code, certNo, expiry, copy = ""; }

    static class Cert { int id, user; String no, code, expiry, copy; }

    static class Report { int id, user; String message = "", time; boolean closed; final List<String> images = new ArrayList<>(); }

    static class Comment { int user; String text, time; }

    static class Article {
        int id, cat; String banner, title, brief, content;
        final Set<Integer> likes = new HashSet<>();
        final List<Comment> comments = new ArrayList<>();
    }

    int nextUser = 1, nextGroup = 1, nextProject = 1, nextJob = 1, nextAppli = 1, nextTrip = 1, nextTech = 1, nextCert = 1,
            nextReport = 1, nextFile = 1, nextCharge = 1;
    long nextMsg = 1;

    final Map<Integer, User> users = new LinkedHashMap<>();
    final Map<String, Integer> sessions = new HashMap<>();
    final Map<String, byte[]> files = new HashMap<>();
    final List<Request> requests = new ArrayList<>();
    final List<Msg> msgs = new ArrayList<>();
    final Map<String, Map<Long, byte[]>> media = new HashMap<>();
    final Map<Integer, Group> groups = new LinkedHashMap<>();
    final Map<Integer, Project> projects = new LinkedHashMap<>();
    final Map<Integer, Job> jobs = new LinkedHashMap<>();
    final List<Appli> applis = new ArrayList<>();
    final Set<String> declined = new HashSet<>();
    final Map<Integer, Trip> trips = new LinkedHashMap<>();
    final Map<Integer, Tech> techs = new LinkedHashMap<>();
    final Map<Integer, Cert> certs = new LinkedHashMap<>();
    final Map<Integer, Report> reports = new LinkedHashMap<>();
    final Map<String, JSONObject> charges = new LinkedHashMap<>();
    final Set<String> usedCharges = new HashSet<>();

    JSONArray jobtypes, districts, moods;
    final Map<Integer, JSONObject> categories = new LinkedHashMap<>();
    final List<Article> articles = new ArrayList<>();

    void load(JSONObject d) throws Exception {
        jobtypes = d.getJSONArray("jobtype");
        districts = d.getJSONArray("district");
        moods = d.getJSONArray("moods");
        JSONArray cats = d.getJSONArray("categories");
        for (int i = 0; i < cats.length(); i++) categories.put(cats.getJSONObject(i).getInt("cat_id"), cats.getJSONObject(i));
        JSONArray arts = d.getJSONArray("articles");
        for (int i = 0; i < arts.length(); i++) {
            JSONObject o = arts.getJSONObject(i);
            Article a = new Article();
            a.id = o.getInt("id");
            a.cat = o.getInt("cat");
            a.banner = o.optString("banner", "");
            a.title = o.getString("title");
            a.brief = o.optString("brief", "");
            a.content = o.getString("content");
            articles.add(a);
        }
    }

    JSONObject jobtype(int id) {
        for (int i = 0; i < jobtypes.length(); i++) {
            JSONObject o = jobtypes.optJSONObject(i);
            if (o != null && o.optInt("jobtype_id") == id) return o;
        }
        return null;
    }

    String districtName(int id) {
        for (int i = 0; i < districts.length(); i++) {
            JSONObject o = districts.optJSONObject(i);
            if (o != null && o.optInt("district_id") == id) return o.optString("sub_area");
        }
        return "";
    }

    User userByLogin(String login) {
        for (User u : users.values())
            if (u.name.equalsIgnoreCase(login) || u.email.equalsIgnoreCase(login)) return u;
        return null;
    }

    Request pending(int from, int to) {
        for (Request q : requests) if (q.from == from && q.to == to && q.state == 0) return q;
        return null;
    }

    Msg addMsg(int from, int to, int group, String text, Iterable<Integer> recipients) {
        Msg m = new Msg();
        m.id = nextMsg++;
        m.from = from; m.to = to; m.group = group; m.text = text; m.time = StubServer.now();
        for (Integer r : recipients) if (r != from) m.recipients.add(r);
        msgs.add(m);
        return m;
    }

    Map<Long, byte[]> media(String kind) { return media.computeIfAbsent(kind, k -> new HashMap<>()); }
}
