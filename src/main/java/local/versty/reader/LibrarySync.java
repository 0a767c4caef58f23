package local.versty.reader;

import org.json.JSONObject;

/** Syncs the locally queued library changes with the server. */
final class LibrarySync {
    private final Api api;
    private final ReadingState state;

    LibrarySync(Api api, ReadingState state) {
        this.api = api;
        this.state = state;
    }

    synchronized void refresh(Api.Session session) throws Exception {
        // A session that is no longer current is ignored, so stale callers neither send its queue
        // nor merge its library.
        if (session == null || state.session() != session) return;
        claimQuietly(session);
        // Commands are sent one at a time in queue order. Any other failure stops the loop, leaves
        // the rest queued and skips the merge.
        for (JSONObject command : state.pending(session)) {
            try {
                JSONObject response = api.changeLibrary(session, command);
                state.acknowledge(session, command, response);
            } catch (Api.Failure failure) {
                if (failure.status != 400 && failure.status != 403 && failure.status != 404) {
                    throw failure;
                }
                // Commands rejected with 400, 403 or 404 are dropped; other failures keep them queued.
                state.discard(session, command);
            }
        }
        // Merged after the queue so the server library already reflects the sent commands.
        state.merge(session, api.library(session));
    }

    synchronized Api.Session login(String email, String password) throws Exception {
        Api.Session session = api.login(email, password);
        // Handoffs are claimed before the library is fetched so claimed books appear in it.
        claimQuietly(session);
        state.merge(session, api.library(session));
        return session;
    }

    private void claimQuietly(Api.Session session) throws Exception {
        // A 404 from the claim route is ignored.
        try {
            api.claimHandoffs(session, state.allHandoffs());
        } catch (Api.Failure failure) {
            if (failure.status != 404) throw failure;
        }
    }

    synchronized void logout(Api.Session session) throws Exception {
        try {
            // Reentrant on the same monitor. A 401 here is ignored so the server logout is still
            // attempted; other failures skip it.
            refresh(session);
        } catch (Api.Failure failure) {
            if (failure.status != 401) throw failure;
        }
        try {
            api.logout(session);
        } catch (Api.Failure failure) {
            // A 401 means the server has already ended the session, so the sign-out is done.
            if (failure.status != 401) throw failure;
        }
    }
}
