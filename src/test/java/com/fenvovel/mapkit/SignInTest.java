package com.fenvovel.mapkit;

import static org.junit.Assert.assertEquals;

import com.fenvovel.stubs.MapServicesServer;
import com.fenvovel.stubs.ShadowGLEngineJNI;

import java.io.IOException;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** Job 22 on both views: the copyright notice the sign-in service gives appears on the map. */
public class SignInTest extends MapKindTest {
    /**
     * The server returns this text only for the key pair "key-1"/"secret-1", and the notice check
     * compares annotation text with it exactly.
     */
    static final String NOTICE = "(c) Example Map Data";

    private MapServicesServer server;

    public SignInTest(String kind) {
        super(kind);
    }

    @Before
    public void setUp() throws IOException {
        server = new MapServicesServer("key-1", "secret-1", NOTICE);
        // Sets the fenvovel.auth.url and fenvovel.log.url system properties to the server's
        // loopback port, which the OS picks at random, so this runs before any sign-in.
        server.useForMapServices();
    }

    @After
    public void tearDown() {
        server.stop();
        // Without this reset, a later test or test class would start with this test's notice
        // already in place.
        AuthenticationTask.copyrightNotice = "";
        AuthenticationTask.connStatus = null;
    }

    private void signIn() {
        MapService.provideApiKeyAndSecret("key-1", "secret-1", map);
        MapFixture.await("Authenticated", () -> map.events.contains("Authenticated"));
    }

    /** Waits for the notice on the map and checks it sits at the bottom right of the view. */
    private void assertNoticeAtBottomRight() {
        MapFixture.await("notice at (width - 160, height - 20)", () -> {
            for (ShadowGLEngineJNI.Annotation a : map.engine.annotations.values()) {
                // screenX stays null until Reposition2DAnnotation places the annotation, and the
                // null check keeps the comparison from unboxing null; for a 480x800 view the
                // expected point is (320, 780).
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
        signIn();
        assertNoticeAtBottomRight();
        // Passes height and width exchanged, so unless the view is square the expected point moves
        // and the notice has to be repositioned.
        map.resize(map.height, map.width);
        MapFixture.await("Resized", () -> map.events.contains("Resized"));
        assertNoticeAtBottomRight();
    }

    @Test
    public void noticeAppearsWhenSignInAnswersBeforeTheViewIsCreated() {
        signIn();
        map.close();
        // The first view is closed after authentication finished, so this new view is created with
        // the notice already known and has to take it from AuthenticationTask's static field.
        map = new MapFixture(kind);
        assertNoticeAtBottomRight();
        assertEquals(AuthenticationTask.copyrightNotice, NOTICE);
    }
}
