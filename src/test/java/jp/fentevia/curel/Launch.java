package jp.fentevia.curel;

import org.junit.runner.JUnitCore;
import org.junit.runner.Result;

/** main() for `mvn exec:java`: starts the server stand-in, then the app (LaunchApp) outside Surefire. */
public final class Launch {
    public static void main(String[] args) {
        // Real drawing needs Robolectric's native graphics, whose library exists for x86-64 Linux,
        // macOS and Windows; elsewhere the app still starts, and the picture stays blank.
        String arch = System.getProperty("os.arch");
        boolean nativeGraphics = !System.getProperty("os.name").startsWith("Linux")
                || arch.equals("amd64") || arch.equals("x86_64");
        System.setProperty("robolectric.graphicsMode", nativeGraphics ? "NATIVE" : "LEGACY");
        TestSupport.startServer();
        Result result = JUnitCore.runClasses(LaunchApp.class);
        result.getFailures().forEach(f -> System.err.println(f.getTrace()));
        System.out.println(result.wasSuccessful() ? "launched: see target/screens/" : "launch failed");
        // Robolectric leaves non-daemon threads behind, which exec:java would wait for forever
        System.exit(result.wasSuccessful() ? 0 : 1);
    }
}
