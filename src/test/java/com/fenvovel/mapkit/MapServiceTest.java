package com.fenvovel.mapkit;

import static org.junit.Assert.assertEquals;

import com.fenvovel.example.MapExampleActivity;
import com.fenvovel.mapkit.MapViewEventListener.ConnectivityStatus;
import com.fenvovel.stubs.MapServicesServer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Jobs 22 (authenticate) and 23 (app lifecycle log). */
@RunWith(RobolectricTestRunner.class)
public class MapServiceTest {
    private MapServicesServer server;

    @Before
    public void setUp() throws IOException {
        server = new MapServicesServer(MapExampleActivity.API_KEY, MapExampleActivity.SECRET, "(c) Example Map Data");
        // Points the map services at this stub for the rest of the test.
        server.useForMapServices();
    }

    @After
    public void tearDown() {
        server.stop();
        AuthenticationTask.copyrightNotice = "";
        AuthenticationTask.connStatus = null;
    }

    private ConnectivityStatus signIn(String secret) {
        MapFixture listener = new MapFixture("MapView");
        MapService.provideApiKeyAndSecret(MapExampleActivity.API_KEY, secret, listener);
        // The static status alone is not enough; the listener must also have heard it, so the wait
        // checks both.
        MapFixture.await("connectivity status",
                () -> AuthenticationTask.connStatus != null && listener.events.contains(AuthenticationTask.connStatus.name()));
        // Closes the fixture before returning so its Activity does not outlive the sign-in.
        listener.close();
        return AuthenticationTask.connStatus;
    }

    @Test
    public void knownPairIsAuthenticated() {
        assertEquals(ConnectivityStatus.Authenticated, signIn(MapExampleActivity.SECRET));
        assertEquals("(c) Example Map Data", AuthenticationTask.copyrightNotice);
    }

    @Test
    public void wrongSecretIsRejected() {
        assertEquals(ConnectivityStatus.Rejected, signIn("wrong"));
        // A rejected pair leaves the notice at the empty value that tearDown set.
        assertEquals("", AuthenticationTask.copyrightNotice);
    }

    @Test
    public void silentServiceIsUnreachable() {
        // With nothing listening, the sign-in must end as Unreachable.
        server.stop();
        assertEquals(ConnectivityStatus.Unreachable, signIn(MapExampleActivity.SECRET));
    }

    @Test
    public void collectorHearsTheAppOpenGoToTheBackgroundResumeAndExit() throws Exception {
        ActivityController<MapExampleActivity> app = Robolectric.buildActivity(MapExampleActivity.class).setup();
        // Opening the app logs OPEN and then RESUME, so two logs mean the app is up.
        MapFixture.await("OPEN", () -> server.logs.size() >= 2);
        app.pause();
        app.resume();
        app.pause().stop().destroy();
        // The pause, resume, pause sequence and the final stop and destroy bring the log to six
        // entries, the last one EXIT.
        MapFixture.await("EXIT", () -> server.logs.size() >= 6);
        List<String> events = new ArrayList<>();
        for (JSONObject log : server.logs) {
            events.add(log.getString("event_name"));
            assertEquals(app.get().getPackageName(), log.getJSONObject("log_context").getString("app_id"));
        }
        assertEquals(Arrays.asList("OPEN", "RESUME", "BACKGROUND", "RESUME", "BACKGROUND", "EXIT"), events);
        // The sixth entry, EXIT, names APP_DEACTIVATED as its trigger.
        assertEquals("APP_DEACTIVATED", server.logs.get(5).getString("trigger"));
    }
}
