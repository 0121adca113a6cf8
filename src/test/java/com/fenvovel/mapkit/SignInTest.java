package com.fenvovel.mapkit;

import static org.junit.Assert.assertEquals;

import com.fenvovel.stubs.MapServicesServer;
import com.fenvovel.stubs.ShadowGLEngineJNI;

import java.io.IOException;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;

/** Job 22 on both views: the copyright notice the sign-in service gives appears on the map. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class SignInTest {
    static final String NOTICE = "(c) Example Map Data";

    @Parameters(name = "{0}")
    public static List<Object[]> kinds() {
        return MapFixture.KINDS;
    }

    private final String kind;
    private MapServicesServer server;
    private MapFixture map;

    public SignInTest(String kind) {
        this.kind = kind;
    }

    @Before
    public void setUp() throws IOException {
        server = new MapServicesServer("key-1", "secret-1", NOTICE);
        server.useForMapServices();
    }

    @After
    public void tearDown() {
        map.close();
        server.stop();
        AuthenticationTask.copyrightNotice = "";
        AuthenticationTask.connStatus = null;
    }

    private void signIn(MapViewEventListener listener, List<String> events) {
        MapService.provideApiKeyAndSecret("key-1", "secret-1", listener);
        MapFixture.await("Authenticated", () -> events.contains("Authenticated"));
    }

    /** Waits for the notice on the map and checks it sits at the bottom right of the view. */
    private void assertNoticeAtBottomRight() {
        MapFixture.await("notice at (width - 160, height - 20)", () -> {
            for (ShadowGLEngineJNI.Annotation a : map.engine.annotations.values()) {
                if (NOTICE.equals(a.params.text) && a.shown && a.screenX != null && a.screenX == map.width - 160
                        && a.screenY == map.height - 20) {
                    return true;
                }
            }
            return false;
        });
    }

    @Test
    public void noticeAppearsWhenSignInAnswersAfterTheViewIsCreatedAndFollowsAResize() {
        map = new MapFixture(kind);
        signIn(map, map.events);
        assertNoticeAtBottomRight();
        map.resize(map.height, map.width);
        MapFixture.await("Resized", () -> map.events.contains("Resized"));
        assertNoticeAtBottomRight();
    }

    @Test
    public void noticeAppearsWhenSignInAnswersBeforeTheViewIsCreated() {
        MapFixture first = new MapFixture(kind);
        signIn(first, first.events);
        first.close();
        map = new MapFixture(kind);
        assertNoticeAtBottomRight();
        assertEquals(AuthenticationTask.copyrightNotice, NOTICE);
    }
}
