package stub.server;

import org.json.JSONArray;
import org.json.JSONObject;

/** Tests only: what the server stand-in holds of the reports sent through Contact us. */
public class SettingsPeek {
	/** The newest report: its message, whether it was closed, and its images' URLs. */
	public static JSONObject lastReport(StubServer s) throws Exception {
		synchronized (s.st) {
			State.Report last = null;
			for (State.Report r : s.st.reports.values())
				last = r;
			if (last == null)
				return null;
			return new JSONObject().put("message", last.message).put("closed", last.closed).put("images", new JSONArray(last.images));
		}
	}
}
