package net.normelia.app;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

import stubs.ForumServer;

/**
 * Runs a test class under Robolectric against the stub forum server, started once per JVM on a
 * free port that the normelia.site setting hands to Api. The server class stays outside the
 * sandboxes, so every sandbox and test sees the same server.
 */
public class StubRunner extends RobolectricTestRunner {
    static final int PORT;
    static {
        try { PORT = ForumServer.start(0); } catch (Exception e) { throw new ExceptionInInitializerError(e); }
        System.setProperty("normelia.site", "http://127.0.0.1:" + PORT);
    }

    public StubRunner(Class<?> c) throws InitializationError { super(c); }

    @Override protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod m) {
        return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(m))
                .doNotAcquireClass(ForumServer.class).build();
    }
}
