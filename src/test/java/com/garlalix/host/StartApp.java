package com.garlalix.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import com.garlalix.defaultapp.GarlalixCruzActivity;
import com.garlalix.defaultapp.LauncherActivityFactory;
import com.garlalix.stubs.ContentServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWebView;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.Permission;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

/**
 * The host's part of a start: Robolectric is the Android device. It starts the content stand-in
 * server, launches LauncherActivityFactory as Android does, starts the activity it asks for, runs
 * the main looper until the first page shows, and prints what the screen shows.
 * Run it with: mvn -B -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    private static ContentServer sServer;
    private static ActivityController<? extends Activity> sController;

    public static void startServer() {
        if (sServer == null) {
            sServer = ContentServer.start();
        }
    }

    /** Makes the stand-in serve a fresh copy of its content, which the test may change; returns its folder. */
    public static Path copyContent() throws IOException {
        Path from = Paths.get("stubs/content");
        Path content = Files.createTempDirectory("content");
        try (Stream<Path> files = Files.walk(from)) {
            for (Path f : (Iterable<Path>) files::iterator) {
                Path to = content.resolve(from.relativize(f).toString());
                if (!Files.isDirectory(to)) {
                    Files.copy(f, to);
                }
            }
        }
        System.setProperty("stub.content.dir", content.toString());
        return content;
    }

    /** Stops the content server (the app is offline until startServer). */
    public static void stopServer() {
        if (sServer != null) {
            sServer.stop();
            sServer = null;
        }
    }

    /** Launches the app from its launcher activity; returns the activity the launcher started. */
    public static Activity launch() {
        startServer();
        return launchActivity();
    }

    /** Launches the app as it is, with or without the server running. */
    public static Activity launchActivity() {
        // An activity that finishes in onCreate is never started or resumed; Android destroys it
        // once the activity it started is in front.
        ActivityController<LauncherActivityFactory> launcher =
                Robolectric.buildActivity(LauncherActivityFactory.class).create();
        boolean routed = launcher.get().isFinishing();
        if (!routed) {
            launcher.start().postCreate(null).resume().visible();
        }
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        if (next == null) {
            return null;
        }
        Class<? extends Activity> type;
        try {
            type = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        sController = Robolectric.buildActivity(type, next).setup();
        if (routed) {
            launcher.destroy();
        }
        return sController.get();
    }

    /** Starts an activity straight from an intent, as Android does for a link or a notification. */
    public static <T extends Activity> T start(Class<T> type, Intent intent) {
        startServer();
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        sController = controller;
        return controller.get();
    }

    /** The controller of the launched activity, to move it through its lifecycle. */
    public static ActivityController<? extends Activity> controller() {
        return sController;
    }

    /** Closes the launched activity as leaving the app would, so the next launch starts afresh. */
    public static void close() {
        if (sController != null) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            sController.pause().stop().destroy();
            sController = null;
        }
    }

    /** Waits for the next activity the app starts; returns its intent. */
    public static Intent started() {
        Intent[] next = new Intent[1];
        if (!waitFor(() -> (next[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null)) {
            throw new AssertionError("no activity started");
        }
        return next[0];
    }

    /**
     * Makes System.exit throw SecurityException("exit") instead of ending the test's JVM (Java 17
     * still allows a security manager); System.setSecurityManager(null) ends it.
     */
    public static void trapExit() {
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit");
            }
        });
    }

    /** Runs the main looper (and lets background work finish) until the condition holds. */
    public static boolean waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                return false;
            }
        }
        return true;
    }

    /** True once the current page of the pager shows: the splash is gone and its frame is in place. */
    public static boolean pageShown(GarlalixCruzActivity activity) {
        return activity.mPagerFragment != null && activity.mCurrentFrame != null
                && activity.mCurrentFrame.getTranslationY() == 0 && currentPage(activity) != null;
    }

    /** The web view of the pager's current page. */
    public static WebView currentPage(GarlalixCruzActivity activity) {
        return activity.mPagerFragment == null ? null : activity.mPagerFragment.getMainWebView();
    }

    /** The HTML the web view was last given; null while there is no page or it has no HTML yet. */
    public static String html(WebView webView) {
        ShadowWebView.LoadDataWithBaseURL data = webView == null ? null : shadowOf(webView).getLastLoadDataWithBaseURL();
        return data == null ? null : data.data;
    }

    /** True once the page has HTML that holds text; false while it is not built or has no HTML yet. */
    public static boolean shows(WebView webView, String text) {
        String html = html(webView);
        return html != null && html.contains(text);
    }

    public static String title(WebView webView) {
        String html = html(webView);
        Matcher m = Pattern.compile("<title>(.*?)</title>", Pattern.DOTALL).matcher(html == null ? "" : html);
        return m.find() ? m.group(1).trim() : null;
    }

    /** The number of URLs the page was given so far: a check marks it before its request. */
    public static int given(WebView page) {
        return ((RecordingWebView) Shadow.extract(page)).mLoaded.size();
    }

    /** The URLs the page was given after the first {@code from}, oldest first. */
    public static List<String> since(WebView page, int from) {
        List<String> loaded = ((RecordingWebView) Shadow.extract(page)).mLoaded;
        synchronized (loaded) {
            return new ArrayList<>(loaded.subList(from, loaded.size()));
        }
    }

    /** Runs the looper until the page was given, after the first {@code from}, a URL matching regex; returns it, else null. */
    public static String answer(WebView page, int from, String regex) {
        String[] found = new String[1];
        waitFor(() -> (found[0] = since(page, from).stream().filter(u -> u.matches("(?s)" + regex))
                .findFirst().orElse(null)) != null);
        return found[0];
    }

    /** The first URL given after {@code from} that starts with prefix, waiting for it; else null. */
    public static String answerStarting(WebView page, int from, String prefix) {
        return answer(page, from, Pattern.quote(prefix) + ".*");
    }

    /**
     * Follows an appsurl link as the page would (its callback parameter last); returns what the
     * app then passed to that callback ("javascript:[obj.]callback(answer)").
     */
    public static String ask(WebView page, String link) {
        String cb = link.substring(link.lastIndexOf('=') + 1) + "(";
        int from = given(page);
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "http://appsurl/" + link);
        String url = answer(page, from, "javascript:(\\w+\\.)?" + Pattern.quote(cb) + ".*");
        if (url == null) {
            throw new AssertionError("no answer to " + link);
        }
        return url.substring(url.indexOf(cb) + cb.length(), url.lastIndexOf(')'));
    }

    @Test
    public void start() {
        Activity activity = launch();
        System.out.println("Activity: " + (activity == null ? null : activity.getClass().getName()));
        if (activity instanceof GarlalixCruzActivity) {
            GarlalixCruzActivity main = (GarlalixCruzActivity) activity;
            boolean shown = waitFor(() -> pageShown(main));
            WebView page = currentPage(main);
            System.out.println("Page shown: " + shown);
            System.out.println("Page URL: " + main.mSourceUrl);
            System.out.println("Template type: " + main.mTemplateType);
            System.out.println("Page title: " + (page == null ? null : title(page)));
            System.out.println("Pager pages: " + (main.mPagerFragment == null ? 0
                    : main.mPagerFragment.mViewPager.getAdapter().getCount()));
        }
    }
}
