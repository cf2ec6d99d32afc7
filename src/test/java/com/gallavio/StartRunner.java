package com.gallavio;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.altarel.realtimes.MediaItem;
import com.altarel.realtimes.PhotoCollageViewer;
import com.altarel.realtimes.RealTimesSDK;
import com.altarel.realtimes.StoryPlayer;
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

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

/**
 * The program's start (not a test: run it with -Dtest=StartRunner, see start.sh). It launches the
 * manifest's launcher activity, clicks the buttons named in start.click, prints the texts of the
 * screen and saves a screenshot under target/start/. With start.activity = StoryEditorActivity or
 * PhotoCollageActivity and start.files, it starts that activity with the intent that StoryPlayer
 * (or PhotoCollageViewer) builds from those files, as the host's montage would.
 */
@RunWith(RobolectricTestRunner.class)
public class StartRunner {

    private final File out = new File("target/start");
    private final StringWriter screen = new StringWriter();
    private int toasts;

    @Test
    public void start() throws Exception {
        out.mkdirs();
        Context context = RuntimeEnvironment.getApplication();
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(context.getPackageName());
        List<ResolveInfo> launchers = context.getPackageManager().queryIntentActivities(launch, 0);
        Class<? extends Activity> launcher = Class.forName(launchers.get(0).activityInfo.name).asSubclass(Activity.class);
        Activity host = Robolectric.buildActivity(launcher, launch).setup().get();
        idle();
        for (String click : list("start.click")) {
            screen.write("click [" + click + "]: " + click(host.getWindow().getDecorView(), click) + "\n");
            idle();
        }
        String name = System.getProperty("start.activity", "");
        Activity shown = name.isEmpty() ? host : startSdkActivity(host, name, list("start.files"));
        print(shown);
        try (PrintWriter w = new PrintWriter(new File(out, "screen.txt"), "UTF-8")) {
            w.print(screen);
        }
        System.out.print(screen);
    }

    private Activity startSdkActivity(Activity host, String name, List<String> paths) throws Exception {
        // A device has its data partition (the SDK checks its free space)
        android.os.Environment.getDataDirectory().mkdirs();
        // The user grants the permissions the manifest asks for
        shadowOf(host.getApplication()).grantPermissions(host.getPackageManager().getPackageInfo(
                host.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions);
        // The SDK's start up to its key check (which keeps the application), as a host with a key would
        try {
            RealTimesSDK.initialize(host.getApplication(), "none");
        } catch (RuntimeException e) {
            screen.write("RealTimesSDK.initialize: " + e + "\n");
        }
        List<MediaItem> items = new ArrayList<>();
        GalleryPlugin gallery = (GalleryPlugin) Controller.getInstance().getRefreshablePluginManager().getRefreshablePlugin(GalleryPlugin.ID);
        LocalOperationsHandler handler = new LocalOperationsHandler(gallery.getMediaMetadata(), gallery,
                new DefaultLocalTwinDetectionPolicy(), new DefaultLocalUpdateDetectionPolicy(),
                new SourceDigitalLifeConstraint(gallery, false).setIntentionalOperation(true),
                new SourceExcludedItemsConstraint(gallery));
        for (String path : paths) {
            File file = new File(path).getAbsoluteFile();
            handler.handleAddOrUpdateOperation(file);
            MediaItemFactory.createLocal(MediaMetadataUtils.findItemForLocalFile(file, gallery.getMetadataTable()))
                    .ifPresent(items::add);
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
        Class<? extends Activity> target = Class.forName("com.altarel.IMP.ui.application." + name).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(target, intent).setup().get();
        idle();
        return activity;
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

    /** Runs the main looper a while; an exception thrown on it is printed, as the program's end. */
    private void idle() throws InterruptedException {
        for (int i = 0; i < 40; i++) {
            try {
                shadowOf(Looper.getMainLooper()).idle();
            } catch (RuntimeException e) {
                screen.write("main thread stopped by " + e + "\n");
            }
            Thread.sleep(50);
        }
        if (ShadowToast.shownToastCount() > toasts) {
            toasts = ShadowToast.shownToastCount();
            screen.write("toast: " + ShadowToast.getTextOfLatestToast() + "\n");
        }
    }

    private static boolean click(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view.performClick();
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (click(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    private void print(Activity activity) throws Exception {
        screen.write("== " + activity.getClass().getSimpleName() + (activity.isFinishing() ? " (finished)" : "") + "\n");
        Intent next = shadowOf(activity).peekNextStartedActivity();
        if (next != null) {
            screen.write("started " + next.getComponent() + "\n");
        }
        View root = activity.getWindow().getDecorView();
        texts(root);
        int width = root.getWidth() > 0 ? root.getWidth() : 480, height = root.getHeight() > 0 ? root.getHeight() : 800;
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File(out, activity.getClass().getSimpleName() + ".png");
        try (FileOutputStream stream = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
        screen.write("screenshot: " + png.getPath() + "\n");
    }

    private void texts(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            screen.write((view instanceof android.widget.Button ? "[" + ((TextView) view).getText() + "]" : ((TextView) view).getText()) + "\n");
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
