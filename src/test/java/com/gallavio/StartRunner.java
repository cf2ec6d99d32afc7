package com.gallavio;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.media.MediaMetadataRetriever;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.WindowManagerGlobal;
import android.widget.EditText;
import android.widget.TextView;

import com.altarel.IMP.configuration.AppConfig;
import com.altarel.realtimes.MediaItem;
import com.altarel.realtimes.PhotoCollageViewer;
import com.altarel.realtimes.RealTimesSDK;
import com.altarel.realtimes.StoryPlayer;
import com.altarel.standin.FeaturedTracksServer;
import com.altarel.standin.MediaStoreProvider;
import com.altarel.standin.StickerServer;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.source.local.DefaultLocalTwinDetectionPolicy;
import com.gallavio.client.source.local.DefaultLocalUpdateDetectionPolicy;
import com.gallavio.client.source.local.GalleryPlugin;
import com.gallavio.client.source.local.LocalOperationsHandler;
import com.gallavio.client.source.local.SourceDigitalLifeConstraint;
import com.gallavio.client.source.local.SourceExcludedItemsConstraint;
import com.gallavio.client.source.metadata.MediaMetadataUtils;
import com.gallavio.montage.factory.MediaItemFactory;
import com.gallavio.montage.factory.StoryFactory;
import com.coremedia.iso.IsoFile;
import com.coremedia.iso.boxes.MovieHeaderBox;
import com.coremedia.iso.boxes.TrackBox;
import com.coremedia.iso.boxes.TrackHeaderBox;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import static org.robolectric.Shadows.shadowOf;

/**
 * The program's start (not a test: run it with -Dtest=StartRunner, see start.sh). It plays the device
 * and the user: it launches the manifest's launcher activity, clicks what start.click names, prints the
 * texts of every window on screen and saves a screenshot of the topmost one under target/start/. With
 * start.activity = StoryEditorActivity or PhotoCollageActivity and start.files, it starts that activity
 * with the intent that StoryPlayer (or PhotoCollageViewer) builds from those files, as the host's
 * montage would, and the clicks act on it. The screen is a phone's: 360x640 dp at xhdpi (720x1280 px).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi", shadows = DeviceMedia.Extractor.class)
public class StartRunner {

    private final File out = new File("target/start");
    private final StringWriter screen = new StringWriter();
    /** The surface callbacks and texture listeners the window has given their surface. */
    private final Set<Object> surfaces = Collections.newSetFromMap(new IdentityHashMap<>());
    private int toasts;
    private FeaturedTracksServer tracks;
    private StickerServer stickers;
    /** The SDK activities on screen, the shown one last, each with the start that brought it up. */
    private final List<ActivityController<? extends Activity>> activities = new ArrayList<>();
    private final List<ShadowActivity.IntentForResult> starts = new ArrayList<>();

    @Test
    public void start() throws Exception {
        out.mkdirs();
        Context context = RuntimeEnvironment.getApplication();
        // The device: frames come with the clock, the data partition has free space (the SDK checks
        // it), and the public folders lie on the external storage volume
        ShadowChoreographer.setPaused(true);
        ShadowChoreographer.setFrameDelay(Duration.ofMillis(16));
        ReflectionHelpers.setStaticField(Environment.class, "DIR_ANDROID_DATA", context.getDataDir());
        ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath());
        // its media store lists the photos, videos and audio files of that volume
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        // and it plays and decodes the media files the SDK opens
        DeviceMedia.install();
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(context.getPackageName());
        List<ResolveInfo> launchers = context.getPackageManager().queryIntentActivities(launch, 0);
        Class<? extends Activity> launcher = Class.forName(launchers.get(0).activityInfo.name).asSubclass(Activity.class);
        ActivityController<? extends Activity> host = Robolectric.buildActivity(launcher, launch).setup();
        idle();
        String name = System.getProperty("start.activity", "");
        Activity shown = name.isEmpty() ? host.get() : startSdkActivity(host, name, list("start.files"));
        for (String click : list("start.click")) {
            screen.write("click [" + click + "]: " + click(click) + "\n");
            idle();
            if (!activities.isEmpty()) {
                shown = follow();
            }
        }
        print(shown);
        try (PrintWriter w = new PrintWriter(new File(out, "screen.txt"), "UTF-8")) {
            w.print(screen);
        }
        System.out.print(screen);
        if (tracks != null) {
            tracks.stop();
        }
        if (stickers != null) {
            stickers.stop();
        }
    }

    private Activity startSdkActivity(ActivityController<? extends Activity> hostController, String name, List<String> paths) throws Exception {
        Activity host = hostController.get();
        // The user grants the permissions the manifest asks for
        shadowOf(host.getApplication()).grantPermissions(host.getPackageManager().getPackageInfo(
                host.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions);
        // The SDK's start up to its key check (which keeps the application), as a host with a key would
        try {
            RealTimesSDK.initialize(host.getApplication(), "none");
        } catch (RuntimeException e) {
            screen.write("RealTimesSDK.initialize: " + e + "\n");
        }
        // The stand-in servers asked for, from their folders, with the settings pointing at them
        if (!System.getProperty("start.tracks", "").isEmpty()) {
            tracks = new FeaturedTracksServer(new File(System.getProperty("start.tracks")), 0);
            AppConfig.setValue("featured_tracks_server_url", tracks.getUrl());
        }
        if (!System.getProperty("start.stickers", "").isEmpty()) {
            stickers = new StickerServer(new File(System.getProperty("start.stickers")), 0);
            AppConfig.setValue("sticker_service_url", stickers.getUrl());
        }
        List<MediaItem> items = new ArrayList<>();
        GalleryPlugin gallery = (GalleryPlugin) Controller.getInstance().getRefreshablePluginManager().getRefreshablePlugin(GalleryPlugin.ID);
        LocalOperationsHandler handler = new LocalOperationsHandler(gallery.getMediaMetadata(), gallery,
                new DefaultLocalTwinDetectionPolicy(), new DefaultLocalUpdateDetectionPolicy(),
                new SourceDigitalLifeConstraint(gallery, false).setIntentionalOperation(true),
                new SourceExcludedItemsConstraint(gallery));
        for (String path : paths) {
            // the given files lie where a camera puts them, audio files under Music/
            boolean audio = path.matches("(?i).*\\.(m4a|mp3)");
            File file = new File(Environment.getExternalStoragePublicDirectory(audio ? Environment.DIRECTORY_MUSIC
                    : Environment.DIRECTORY_DCIM + "/Camera"), new File(path).getName());
            file.getParentFile().mkdirs();
            Files.copy(new File(path).toPath(), file.toPath(), StandardCopyOption.COPY_ATTRIBUTES);
            if (file.getName().matches("(?i).*\\.(mp4|m4v|mov|3gp|m4a)")) {
                DeviceMedia.open(file.getPath());
            }
            if (!audio) {
                handler.handleAddOrUpdateOperation(file);
                MediaItemFactory.createLocal(MediaMetadataUtils.findItemForLocalFile(file, gallery.getMetadataTable()))
                        .ifPresent(items::add);
            }
        }
        Map<String, Object> options = new HashMap<>();
        Intent intent;
        if (name.equals("PhotoCollageActivity")) {
            Method build = PhotoCollageViewer.class.getDeclaredMethod("buildIntent", List.class, Map.class);
            build.setAccessible(true);
            intent = (Intent) build.invoke(new PhotoCollageViewer(host), items, options);
        } else {
            options.put(StoryPlayer.OPTION_SAVED_VIDEOS_DIRECTORY, host.getCacheDir());
            options.put(StoryPlayer.OPTION_STORY_MEDIA_DIRECTORY, host.getCacheDir());
            Method build = StoryPlayer.class.getDeclaredMethod("buildPlayIntent", com.altarel.realtimes.Story.class, Map.class);
            build.setAccessible(true);
            intent = (Intent) build.invoke(new StoryPlayer(host, (story, success, response, ex) -> { }),
                    StoryFactory.createStory(items, "My movie"), options);
        }
        // The host goes behind the new activity, as on a device
        hostController.pause().stop();
        host.getWindow().getDecorView().setVisibility(View.INVISIBLE);
        Class<? extends Activity> target = Class.forName("com.altarel.IMP.ui.application." + name).asSubclass(Activity.class);
        activities.add(Robolectric.buildActivity(target, intent).setup());
        starts.add(null);
        idle();
        return activities.get(0).get();
    }

    /**
     * The device brings up an activity of the app that the shown SDK activity starts, which the clicks
     * then act on; when one finishes, its result goes back to the one that started it, shown again.
     */
    private Activity follow() throws Exception {
        ActivityController<? extends Activity> top = activities.get(activities.size() - 1);
        Intent next = shadowOf(top.get()).peekNextStartedActivity();
        if (next != null && next.getComponent() != null && next.getComponent().getPackageName().equals(top.get().getPackageName())) {
            shadowOf(top.get()).getNextStartedActivity();
            starts.add(shadowOf(top.get()).getNextStartedActivityForResult());
            top.pause();
            top.get().getWindow().getDecorView().setVisibility(View.INVISIBLE);
            Class<? extends Activity> target = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
            activities.add(Robolectric.buildActivity(target, next).setup());
            top.stop();
            idle();
        } else if (top.get().isFinishing() && activities.size() > 1) {
            ShadowActivity.IntentForResult start = starts.remove(activities.size() - 1);
            activities.remove(top);
            top.pause().stop().destroy();
            ActivityController<? extends Activity> below = activities.get(activities.size() - 1);
            below.get().getWindow().getDecorView().setVisibility(View.VISIBLE);
            below.restart();
            if (start.requestCode >= 0) {
                shadowOf(below.get()).receiveResult(start.intent, shadowOf(top.get()).getResultCode(), shadowOf(top.get()).getResultIntent());
            }
            below.resume();
            idle();
        }
        return activities.get(activities.size() - 1).get();
    }

    /** The device's metadata retriever: a video's (or audio file's) duration (returned, in ms) and picture size, from the file. */
    static long readMetadata(File file) throws Exception {
        try (IsoFile iso = new IsoFile(file.getPath())) {
            MovieHeaderBox header = iso.getMovieBox().getMovieHeaderBox();
            long duration = header.getDuration() * 1000 / header.getTimescale();
            metadata(file, MediaMetadataRetriever.METADATA_KEY_DURATION, duration);
            for (TrackBox track : iso.getMovieBox().getBoxes(TrackBox.class)) {
                TrackHeaderBox trackHeader = track.getTrackHeaderBox();
                if (trackHeader.getWidth() > 0) {
                    metadata(file, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, (long) trackHeader.getWidth());
                    metadata(file, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, (long) trackHeader.getHeight());
                }
            }
            return duration;
        }
    }

    private static void metadata(File file, int key, long value) {
        ShadowMediaMetadataRetriever.addMetadata(file.getPath(), key, Long.toString(value));
    }

    private static List<String> list(String property) {
        List<String> values = new ArrayList<>();
        for (String value : System.getProperty(property, "").split(",")) {
            if (!value.trim().isEmpty()) {
                values.add(value.trim());
            }
        }
        return values;
    }

    /**
     * Runs the main looper with the clock, frame by frame, until the screen is ready: its texts (the
     * times shown aside) unchanged for two seconds, at most a minute. An exception thrown on the main
     * thread is printed, as the program's end.
     */
    private void idle() throws InterruptedException {
        String last = "";
        long end = System.currentTimeMillis() + 60000;
        for (int still = 0; still < 20 && System.currentTimeMillis() < end; ) {
            try {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            } catch (RuntimeException e) {
                screen.write("main thread stopped by " + e + "\n");
                e.printStackTrace();
            }
            StringWriter texts = new StringWriter();
            for (View window : WindowManagerGlobal.getInstance().getWindowViews()) {
                if (window.getVisibility() == View.VISIBLE) {
                    // the screen draws the window on each frame (views load what they show when drawn)
                    window.draw(new Canvas(Bitmap.createBitmap(Math.max(window.getWidth(), 1), Math.max(window.getHeight(), 1), Bitmap.Config.ARGB_8888)));
                }
                for (View view : views(window, new ArrayList<>())) {
                    giveSurface(view);
                    text(view, texts);
                }
            }
            String now = texts.toString().replaceAll("\\d+:\\d\\d", "");
            still = now.equals(last) ? still + 1 : 0;
            last = now;
            Thread.sleep(50);
        }
        if (ShadowToast.shownToastCount() > toasts) {
            toasts = ShadowToast.shownToastCount();
            screen.write("toast: ");
            if (ShadowToast.getTextOfLatestToast() != null) {
                screen.write(ShadowToast.getTextOfLatestToast() + "\n");
            } else {
                for (View view : views(ShadowToast.getLatestToast().getView(), new ArrayList<>())) {
                    text(view, screen);
                }
            }
        }
    }

    /** The window gives a surface view on screen its surface, at the view's size. */
    private void giveSurface(View view) {
        if (view instanceof SurfaceView && view.getWidth() > 0) {
            ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf((SurfaceView) view).getFakeSurfaceHolder();
            for (SurfaceHolder.Callback callback : new ArrayList<>(holder.getCallbacks())) {
                if (surfaces.add(callback)) {
                    callback.surfaceCreated(holder);
                    callback.surfaceChanged(holder, PixelFormat.RGBA_8888, view.getWidth(), view.getHeight());
                }
            }
        }
        // and a texture view its surface texture
        TextureView.SurfaceTextureListener listener = view instanceof TextureView ? ((TextureView) view).getSurfaceTextureListener() : null;
        if (listener != null && view.getWidth() > 0 && surfaces.add(listener)) {
            listener.onSurfaceTextureAvailable(new SurfaceTexture(0), view.getWidth(), view.getHeight());
        }
    }

    /** The visible views of a window, in drawing order. */
    private static List<View> views(View view, List<View> into) {
        if (view.getVisibility() == View.VISIBLE) {
            into.add(view);
            if (view instanceof ViewGroup) {
                for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                    views(((ViewGroup) view).getChildAt(i), into);
                }
            }
        }
        return into;
    }

    /**
     * The user's click on the view with that text, else on the view with that resource id name, in the
     * windows on screen, topmost first; "ID#N" clicks the Nth view of that id name on screen (top to
     * bottom, left to right; in a list of that id name, its Nth tile); "type:ID=TEXT" types the text
     * into that EditText; "ID@X:Y" touches (see touch). A click is a finger's tap; a disabled view is not pressed.
     */
    private static String click(String entry) {
        if (entry.contains("@")) {
            return String.valueOf(touch(entry));
        }
        boolean type = entry.startsWith("type:") && entry.contains("=");
        String target = type ? entry.substring(5, entry.indexOf('=')) : entry;
        int nth = target.matches(".+#\\d+") ? Integer.parseInt(target.substring(target.lastIndexOf('#') + 1)) : 0;
        List<View> windows = windows();
        for (boolean byId : new boolean[] {type, true}) {
            String name = byId && nth > 0 ? target.substring(0, target.lastIndexOf('#')) : target;
            for (View window : windows) {
                List<View> found = new ArrayList<>();
                for (View view : views(window, new ArrayList<>())) {
                    if (byId ? view.getId() != View.NO_ID && name.equals(idName(view))
                            : view instanceof TextView && name.contentEquals(((TextView) view).getText())) {
                        found.add(view);
                    }
                }
                if (byId && nth > 0) {
                    // in a list of that id name, the views a finger can press in it
                    for (View list : new ArrayList<>(found)) {
                        List<View> tiles = views(list, new ArrayList<>());
                        tiles.removeIf(view -> !view.isClickable() || view == list);
                        if (!list.isClickable() && !tiles.isEmpty()) {
                            found.remove(list);
                            found.addAll(tiles);
                        }
                    }
                    found.removeIf(view -> !view.getGlobalVisibleRect(new Rect()));
                    found.sort(Comparator.comparingInt((View view) -> onScreen(view)[1]).thenComparingInt(view -> onScreen(view)[0]));
                    found = found.subList(Math.min(nth - 1, found.size()), found.size());
                }
                if (!found.isEmpty()) {
                    View view = found.get(0);
                    View label = view;
                    if (type) {
                        ((EditText) view).setText(entry.substring(entry.indexOf('=') + 1));
                        return "true";
                    }
                    // a touch on a label reaches the clickable view around it, where the label is
                    while (!view.isClickable() && view.getParent() instanceof View) {
                        view = (View) view.getParent();
                    }
                    return view.isEnabled() ? String.valueOf(tap(view, label)) : "disabled, not pressed";
                }
            }
        }
        return "false";
    }

    /** A finger's tap on the view, at the middle of the label in it. */
    private static boolean tap(View view, View label) {
        float x = onScreen(label)[0] - onScreen(view)[0] + label.getWidth() / 2f;
        float y = onScreen(label)[1] - onScreen(view)[1] + label.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        boolean down = view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        return view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0)) && down;
    }

    private static int[] onScreen(View view) {
        int[] at = new int[2];
        view.getLocationOnScreen(at);
        return at;
    }

    /**
     * The user's finger on the view with that resource id name, in the windows on screen, topmost first:
     * "ID@X:Y" touches it at that point (fractions of its width and height), "ID@X:Y>X:Y" drags from the
     * first point to the second.
     */
    private static boolean touch(String entry) {
        String[] parts = entry.split("[@>:]");
        float[] xy = new float[parts.length - 1];
        for (int i = 0; i < xy.length; i++) {
            xy[i] = Float.parseFloat(parts[i + 1]);
        }
        for (View window : windows()) {
            for (View view : views(window, new ArrayList<>())) {
                if (parts[0].equals(idName(view))) {
                    long down = SystemClock.uptimeMillis();
                    window.dispatchTouchEvent(touchEvent(view, down, MotionEvent.ACTION_DOWN, xy[0], xy[1]));
                    // a drag moves in small steps
                    for (int step = 1; xy.length > 2 && step <= 10; step++) {
                        window.dispatchTouchEvent(touchEvent(view, down, MotionEvent.ACTION_MOVE,
                                xy[0] + (xy[2] - xy[0]) * step / 10, xy[1] + (xy[3] - xy[1]) * step / 10));
                    }
                    window.dispatchTouchEvent(touchEvent(view, down, MotionEvent.ACTION_UP, xy[xy.length - 2], xy[xy.length - 1]));
                    return true;
                }
            }
        }
        return false;
    }

    /** The windows on screen, topmost first. */
    private static List<View> windows() {
        List<View> windows = new ArrayList<>(WindowManagerGlobal.getInstance().getWindowViews());
        Collections.reverse(windows);
        return windows;
    }

    /** A touch event at that point of the view (fractions of its size), in its window. */
    private static MotionEvent touchEvent(View view, long down, int action, float x, float y) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        return MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, at[0] + x * view.getWidth(), at[1] + y * view.getHeight(), 0);
    }

    private static String idName(View view) {
        try {
            return view.getResources().getResourceEntryName(view.getId());
        } catch (RuntimeException e) {
            return null;
        }
    }

    private void print(Activity activity) throws Exception {
        screen.write("== " + activity.getClass().getSimpleName() + (activity.isFinishing() ? " (finished)" : "") + "\n");
        Intent next = shadowOf(activity).peekNextStartedActivity();
        if (next != null) {
            screen.write("started " + next.getComponent() + "\n");
        }
        // the screenshot: the windows on screen, each at its place, dimming behind a dialog that asks it
        View decor = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(decor.getWidth(), 1), Math.max(decor.getHeight(), 1), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        for (View window : WindowManagerGlobal.getInstance().getWindowViews()) {
            if (window.getVisibility() == View.VISIBLE) {
                WindowManager.LayoutParams params = (WindowManager.LayoutParams) window.getLayoutParams();
                if (window != decor) {
                    screen.write("-- window\n");
                }
                for (View view : views(window, new ArrayList<>())) {
                    text(view, screen);
                }
                if ((params.flags & WindowManager.LayoutParams.FLAG_DIM_BEHIND) != 0) {
                    canvas.drawColor(Color.argb((int) (params.dimAmount * 255), 0, 0, 0));
                }
                int[] at = new int[2];
                window.getLocationOnScreen(at);
                canvas.save();
                canvas.translate(at[0], at[1]);
                window.draw(canvas);
                canvas.restore();
            }
        }
        File png = new File(out, activity.getClass().getSimpleName() + ".png");
        try (FileOutputStream stream = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
        screen.write("screenshot: " + png.getPath() + "\n");
    }

    private static void text(View view, StringWriter into) {
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            into.write((view instanceof android.widget.Button ? "[" + ((TextView) view).getText() + "]" : ((TextView) view).getText()) + "\n");
        }
    }
}
