package com.fenvovel.mapkit;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;

/** Runs each test once on a MapView and once on a TextureMapView, each set up in an Activity. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public abstract class MapKindTest {
    @Parameters(name = "{0}")
    public static List<Object[]> kinds() {
        return MapFixture.KINDS;
    }

    protected final String kind;
    protected MapFixture map;

    protected MapKindTest(String kind) {
        this.kind = kind;
    }

    @Before
    public void startMap() {
        map = new MapFixture(kind);
    }

    @After
    public void closeMap() {
        map.close();
    }
}
