package net.normelia.app;

import static org.junit.Assert.assertEquals;

import java.util.Properties;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.model.InitializationError;
import org.robolectric.RuntimeEnvironment;

/** Job 18: with an asset seed_login.xml the app starts logged in as its user, unless a session is saved. */
@RunWith(SeedDebugTest.WithSeedAsset.class)
public class SeedDebugTest {
    /**
     * Loads the app's package with the test asset seed_login.xml added (target/seed.ap_). Robolectric
     * keeps that package for the rest of its JVM, so the pom runs this class in a JVM of its own.
     */
    public static class WithSeedAsset extends StubRunner {
        public WithSeedAsset(Class<?> c) throws InitializationError { super(c); }

        @Override protected Properties getBuildSystemApiProperties() {
            Properties p = super.getBuildSystemApiProperties();
            p.setProperty("android_resource_apk", "target/seed.ap_");
            return p;
        }
    }

    static String session() { return U.token() + " " + U.uid() + " " + U.uname() + " " + U.avatar(); }

    @Test public void theAppStartsAsTheSeedUserWithValuesInBodiesAndAttributes() {
        assertEquals("seed-token-7f3a 2 小林 /avatar/2.png", session());
    }

    @Test public void aSavedSessionIsKept() {
        U.saveLogin("mine", 1, "admin", "");
        SeedDebug.importIfEmpty(RuntimeEnvironment.getApplication());
        assertEquals("mine 1 admin ", session());
    }
}
