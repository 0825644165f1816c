// Phone stand-in (Robolectric): the screen and the hands of a person holding the phone, shared by the
// start command (Console) and the tests. Touches and keys go through the Android view and activity.
package com.jaldevik.dwf.phone;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.InputProcessor;
import com.badlogic.gdx.backends.android.AndroidGraphics;
import com.badlogic.gdx.graphics.TextureData;
import com.badlogic.gdx.graphics.glutils.FileTextureData;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.physics.box2d.Body;
import com.badlogic.gdx.physics.box2d.World;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.ScrollPane;
import com.badlogic.gdx.scenes.scene2d.ui.SelectBox;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.jaldevik.dwf.AndroidLauncher;
import com.jaldevik.dwf.DwfGame;
import com.jaldevik.dwf.GameConfig;
import com.jaldevik.dwf.MessagingService;
import com.jaldevik.dwf.RegistrationTokenService;
import com.jaldevik.dwf.actors.GameTableActor;
import com.jaldevik.dwf.model.Domino;
import com.jaldevik.dwf.model.DominoPlay;
import com.jaldevik.dwf.screens.GameScreen;
import com.google.firebase.messaging.RemoteMessage;
import com.kotcrab.vis.ui.VisUI;
import com.kotcrab.vis.ui.widget.VisCheckBox;
import com.kotcrab.vis.ui.widget.VisTextField;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Deque;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

public class Phone {
    /** One frame of the main looper's clock; the waits also sleep it, so the server's real time keeps pace. */
    public static final long FRAME_MILLIS = ShadowGdxGLSurfaceView.frameMillis;

    public final ActivityController<AndroidLauncher> controller;
    public final AndroidLauncher activity;
    public final DwfGame game;

    private Phone(ActivityController<AndroidLauncher> controller) {
        this.controller = controller;
        this.activity = controller.get();
        this.game = (DwfGame) activity.getApplicationListener();
    }

    /** Points the app's "server_url" setting at a server of this machine (before a launch). */
    public static void setServerUrl(String url) {
        RuntimeEnvironment.getApplication().getSharedPreferences(GameConfig.PREFERENCES_NAME, Context.MODE_PRIVATE)
                .edit().putString("server_url", url).commit();
    }

    /** Starts AndroidLauncher as the home screen does, or with the given intent (a notification's). */
    public static Phone launch(Intent intent) {
        // VisUI is static: a previous launch in this JVM may have left it loaded.
        if (VisUI.isLoaded()) VisUI.dispose();
        if (intent == null) intent = new Intent(RuntimeEnvironment.getApplication(), AndroidLauncher.class);
        Phone phone = new Phone(Robolectric.buildActivity(AndroidLauncher.class, intent).setup());
        phone.frames(3);
        return phone;
    }

    /** Finishes the activity as the BACK/home of a person would end it: dispose() runs. */
    public void quit() {
        activity.finish();
        controller.pause().stop().destroy();
        if (game.client != null) game.client.dispose();
    }

    // ---------------------------------------------------------------- time

    public void frames(int n) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(FRAME_MILLIS * n));
    }

    /** Lets that long pass both in frames (the animations' time) and in real time (the server's):
     *  each frame also sleeps its length. */
    public void waitSeconds(double seconds) {
        for (long i = 0; i < frameCount(seconds); i++) frame();
    }

    /** Runs frames until the condition holds; false when it did not within the time. */
    public boolean until(BooleanSupplier condition, double seconds) {
        for (long i = 0; !condition.getAsBoolean(); i++) {
            if (i >= frameCount(seconds)) return false;
            frame();
        }
        return true;
    }

    private static long frameCount(double seconds) {
        return Math.round(seconds * 1000 / FRAME_MILLIS);
    }

    /** Runs frames until the screen shows the text, then lets the animations (0.6 s at most) end. */
    public boolean untilShown(String text, double seconds) {
        if (!until(() -> find(text) != null, seconds)) return false;
        waitSeconds(0.7);
        return true;
    }

    private void frame() {
        frames(1);
        try {
            Thread.sleep(FRAME_MILLIS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    // ---------------------------------------------------------------- the screen

    /** The stages that take input now: the current screen's, overlays included. */
    public List<Stage> stages() {
        List<Stage> stages = new ArrayList<>();
        for (InputProcessor p : game.inputMultiplexer.getProcessors()) {
            if (p instanceof Stage) stages.add((Stage) p);
        }
        return stages;
    }

    /** A thing a person sees: its text, its centre in stage coordinates, and the actor that shows it. */
    public static class Shown {
        public final String text;
        public final Vector2 at;
        public final Actor actor;

        Shown(String text, Vector2 at, Actor actor) {
            this.text = text;
            this.at = at;
            this.actor = actor;
        }
    }

    /** Everything visible that shows a text or an image, in drawing order; an open list shows each item. */
    public List<Shown> shown() {
        List<Shown> shown = new ArrayList<>();
        for (Stage stage : stages()) collect(stage.getRoot(), shown);
        return shown;
    }

    /** Every visible actor that shows a text or an image, in drawing order. */
    public List<Actor> visibleActors() {
        List<Actor> actors = new ArrayList<>();
        for (Shown s : shown()) {
            if (actors.isEmpty() || actors.get(actors.size() - 1) != s.actor) actors.add(s.actor);
        }
        return actors;
    }

    private static void collect(Actor actor, List<Shown> out) {
        if (!actor.isVisible() || actor.getColor().a == 0) return;
        if (actor instanceof com.badlogic.gdx.scenes.scene2d.ui.List) {
            com.badlogic.gdx.scenes.scene2d.ui.List<?> list = (com.badlogic.gdx.scenes.scene2d.ui.List<?>) actor;
            float top = list.getHeight() - (list.getStyle().background == null ? 0 : list.getStyle().background.getTopHeight());
            for (int i = 0; i < list.getItems().size; i++) {
                Vector2 at = actor.localToStageCoordinates(new Vector2(list.getWidth() / 2, top - list.getItemHeight() * (i + 0.5f)));
                if (onScreen(actor, at)) out.add(new Shown(String.valueOf(list.getItems().get(i)), at, actor));
            }
        } else {
            String text = describe(actor);
            Vector2 at = centre(actor);
            if (!text.isEmpty() && onScreen(actor, at)) out.add(new Shown(text, at, actor));
        }
        if (actor instanceof Group) {
            for (Actor child : ((Group) actor).getChildren()) collect(child, out);
        }
    }

    /** Whether the point lies inside the actor's stage and inside every scroll pane around the actor. */
    private static boolean onScreen(Actor actor, Vector2 c) {
        if (c.x < 0 || c.y < 0 || c.x > actor.getStage().getWidth() || c.y > actor.getStage().getHeight()) return false;
        for (Actor a = actor.getParent(); a != null; a = a.getParent()) {
            if (a instanceof ScrollPane) {
                Vector2 local = a.stageToLocalCoordinates(new Vector2(c));
                if (local.x < 0 || local.y < 0 || local.x > a.getWidth() || local.y > a.getHeight()) return false;
            }
        }
        return true;
    }

    /** The text a person reads on the actor (a check box's label with its state, a select box's chosen
     *  item), a domino's values, or its image's file name; empty for anything else. */
    public static String describe(Actor actor) {
        if (actor instanceof Label && actor.getParent() instanceof VisCheckBox) {
            return (((VisCheckBox) actor.getParent()).isChecked() ? "[x] " : "[ ] ") + ((Label) actor).getText();
        }
        if (actor instanceof Label) return ((Label) actor).getText().toString();
        if (actor instanceof VisTextField) return "[" + ((VisTextField) actor).getText() + "]";
        if (actor instanceof SelectBox) return "{" + ((SelectBox<?>) actor).getSelected() + "}";
        if (actor.getUserObject() instanceof Domino) return "<domino " + values((Domino) actor.getUserObject()) + ">";
        if (actor instanceof Image && ((Image) actor).getDrawable() instanceof TextureRegionDrawable) {
            TextureData data = ((TextureRegionDrawable) ((Image) actor).getDrawable()).getRegion().getTexture().getTextureData();
            return data instanceof FileTextureData ? "<" + ((FileTextureData) data).getFileHandle().path() + ">" : "<image>";
        }
        return "";
    }

    private static String values(Domino d) {
        return d.top + "|" + d.bottom;
    }

    /** The screen as text: one line a visible thing, with its centre in stage coordinates; in a game
     *  also the dominoes on the table and its open ends (drawn from box2d bodies, not actors); only
     *  "== app closed" once the app has ended its activity. */
    public String screen() {
        if (activity.isFinishing() || activity.isDestroyed()) return "== app closed\n";
        StringBuilder sb = new StringBuilder();
        sb.append("== ").append(game.getScreen() == null ? "no screen" : game.getScreen().getClass().getSimpleName()).append('\n');
        for (Shown s : shown()) line(sb, s.text, s.at);
        if (game.getScreen() instanceof GameScreen && ((GameScreen) game.getScreen()).gameTableActor != null) table(sb, ((GameScreen) game.getScreen()).gameTableActor);
        return sb.toString();
    }

    private static void line(StringBuilder sb, String text, Vector2 at) {
        sb.append(String.format("%-40s (%d, %d)%n", text, Math.round(at.x), Math.round(at.y)));
    }

    /** Body positions are metres, drawn at 75 px a metre in stage coordinates. */
    private static void table(StringBuilder sb, GameTableActor table) {
        Deque<DominoPlay> plays = field(table, "dominoList");
        if (plays.isEmpty()) {
            line(sb, "table: empty, any domino", centre(table));
            return;
        }
        com.badlogic.gdx.utils.Array<Body> bodies = new com.badlogic.gdx.utils.Array<>();
        ((World) field(table, "world")).getBodies(bodies);
        Vector2 top = null, bottom = null;
        for (Body b : bodies) {
            if (!(b.getUserData() instanceof Domino)) continue;
            Vector2 at = new Vector2(b.getPosition()).scl(75);
            line(sb, "table <" + values((Domino) b.getUserData()) + ">", at);
            if (b.getUserData().equals(plays.getFirst().domino)) top = at;
            if (b.getUserData().equals(plays.getLast().domino)) bottom = at;
        }
        if (top != null) line(sb, "open end " + table.getExposedTop(), top);
        if (bottom != null) line(sb, "open end " + table.getExposedBottom(), bottom);
    }

    @SuppressWarnings("unchecked")
    private static <T> T field(Object owner, String name) {
        try {
            Field f = owner.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return (T) f.get(owner);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The last visible thing (the one drawn on top) whose text contains the text, or the text that
     *  the i18n bundle gives for it as a key; null when none. */
    public Shown findShown(String text) {
        String shown = text;
        try {
            shown = game.i18n.get(text);
        } catch (java.util.MissingResourceException e) {
            // not a key: the text itself
        }
        Shown found = null;
        for (Shown s : shown()) {
            if (s.text.contains(text) || s.text.contains(shown)) found = s;
        }
        return found;
    }

    /** The actor of {@link #findShown}, or null. */
    public Actor find(String text) {
        Shown s = findShown(text);
        return s == null ? null : s.actor;
    }

    public static Vector2 centre(Actor actor) {
        return actor.localToStageCoordinates(new Vector2(actor.getWidth() / 2, actor.getHeight() / 2));
    }

    // ---------------------------------------------------------------- hands

    public View view() {
        return ((AndroidGraphics) Gdx.graphics).getView();
    }

    /** Taps the visible actor whose text or image name contains the text. */
    public void tap(String text) {
        Shown s = shownOrFail(text);
        touch(s.actor.getStage(), MotionEvent.ACTION_DOWN, s.at.x, s.at.y);
        touch(s.actor.getStage(), MotionEvent.ACTION_UP, s.at.x, s.at.y);
    }

    /** Where the visible thing with that text is; fails with the screen when it is not shown. */
    public Vector2 where(String text) {
        return shownOrFail(text).at;
    }

    private Shown shownOrFail(String text) {
        Shown s = findShown(text);
        if (s == null) throw new IllegalStateException("Not on the screen: " + text + "\n" + screen());
        return s;
    }

    /** Taps at a point of the current screen's stage. */
    public void tap(float x, float y) {
        touch(stages().get(0), MotionEvent.ACTION_DOWN, x, y);
        touch(stages().get(0), MotionEvent.ACTION_UP, x, y);
    }

    /** Drags as a finger does, over a moment of real time (libGDX drag and drop counts it). */
    public void drag(float x1, float y1, float x2, float y2) {
        Stage stage = stages().get(0);
        touch(stage, MotionEvent.ACTION_DOWN, x1, y1);
        int steps = 10;
        for (int i = 1; i <= steps; i++) {
            touch(stage, MotionEvent.ACTION_MOVE, x1 + (x2 - x1) * i / steps, y1 + (y2 - y1) * i / steps);
            frame();
        }
        touch(stage, MotionEvent.ACTION_UP, x2, y2);
    }

    private void touch(Stage stage, int action, float x, float y) {
        Vector2 p = stage.stageToScreenCoordinates(new Vector2(x, y));
        long t = SystemClock.uptimeMillis();
        MotionEvent e = MotionEvent.obtain(t, t, action, p.x, p.y, 0);
        view().dispatchTouchEvent(e);
        e.recycle();
        frames(1);
    }

    /** Types text through the activity, as a soft keyboard sends it. */
    public void type(String text) {
        activity.dispatchKeyEvent(new KeyEvent(SystemClock.uptimeMillis(), text, 0, 0));
        frames(2);
    }

    /** Presses and releases a key named as Android names it (ENTER, BACK, DEL, ...). */
    public void key(String name) {
        int keyCode = KeyEvent.keyCodeFromString("KEYCODE_" + name.toUpperCase());
        if (keyCode == KeyEvent.KEYCODE_UNKNOWN) throw new IllegalArgumentException("Unknown key: " + name);
        key(keyCode);
    }

    /** Presses and releases a key (KeyEvent.KEYCODE_ENTER, KEYCODE_BACK, ...). */
    public void key(int keyCode) {
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
        frames(2);
    }

    // ---------------------------------------------------------------- what the app asks of the phone

    /** The activity the app last started for a result and that is not answered yet, or null. */
    public ShadowActivity.IntentForResult pending() {
        frames(1);
        return shadowOf(activity).peekNextStartedActivityForResult();
    }

    private void answer(int resultCode, Intent data) {
        ShadowActivity.IntentForResult asked = shadowOf(activity).getNextStartedActivityForResult();
        if (asked == null) throw new IllegalStateException("Nothing asks for an answer");
        shadowOf(activity).receiveResult(asked.intent, resultCode, data);
        frames(2);
    }

    /** Answers a pending Google or Facebook sign-in with the account a person types. */
    public void signIn(String name) {
        answer(Activity.RESULT_OK, new Intent().putExtra("account", name));
    }

    /** Cancels a pending sign-in or image pick. */
    public void cancel() {
        answer(Activity.RESULT_CANCELED, null);
    }

    /** Answers a pending image pick with a file. */
    public void pick(File file) {
        answer(Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
    }

    /** Answers the app's pending permission request, as a person taps Allow or Deny. */
    public void permit(boolean allow) {
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        if (asked == null || asked == answeredPermission) throw new IllegalStateException("Nothing asks for a permission");
        answeredPermission = asked;
        int[] results = new int[asked.requestedPermissions.length];
        if (allow) shadowOf(activity).grantPermissions(asked.requestedPermissions);
        else java.util.Arrays.fill(results, PackageManager.PERMISSION_DENIED);
        // The request's dialog is answered with it, so it no longer waits for an answer.
        ShadowActivity.IntentForResult dialog = shadowOf(activity).peekNextStartedActivityForResult();
        if (dialog != null && "android.content.pm.action.REQUEST_PERMISSIONS".equals(dialog.intent.getAction())) {
            shadowOf(activity).getNextStartedActivityForResult();
        }
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, results);
        frames(2);
    }

    private ShadowActivity.PermissionsRequest answeredPermission;

    /** Clears what an uninstall takes with the app: its preferences (the stand-ins' per-install ones
     *  too), files, notifications and granted permissions. What lives outside the phone stays. */
    public static void clearData() {
        Application app = RuntimeEnvironment.getApplication();
        File[] prefs = new File(app.getDataDir(), "shared_prefs").listFiles();
        for (File f : prefs == null ? new File[0] : prefs) {
            app.getSharedPreferences(f.getName().replaceFirst("\\.xml$", ""), Context.MODE_PRIVATE).edit().clear().commit();
        }
        deleteContents(app.getFilesDir());
        deleteContents(app.getCacheDir());
        ((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
        shadowOf(app).denyPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    private static void deleteContents(File dir) {
        File[] files = dir.listFiles();
        for (File f : files == null ? new File[0] : files) {
            deleteContents(f);
            f.delete();
        }
    }

    /** Delivers a push message to MessagingService, as the push service of the phone does. */
    public static void push(Map<String, String> data) {
        MessagingService service = Robolectric.buildService(MessagingService.class).create().get();
        service.onMessageReceived(new RemoteMessage("push", data, null));
    }

    /** The push service makes a new registration token and starts RegistrationTokenService's refresh. */
    public void refreshToken() {
        RuntimeEnvironment.getApplication().getSharedPreferences("firebase_iid", Context.MODE_PRIVATE).edit().clear().commit();
        Robolectric.buildService(RegistrationTokenService.class).create().get().onTokenRefresh();
        frames(2);
    }

    /** The last notification posted by the app, or null. */
    public static Notification lastNotification() {
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> all = shadowOf(nm).getAllNotifications();
        return all.isEmpty() ? null : all.get(all.size() - 1);
    }

    /** Opens the last notification: its intent launches AndroidLauncher again; a one-shot intent is used up. */
    public static Phone openNotification() {
        Notification n = lastNotification();
        if (n == null) throw new IllegalStateException("No notification");
        Intent intent = shadowOf(n.contentIntent).getSavedIntent();
        if ((shadowOf(n.contentIntent).getFlags() & PendingIntent.FLAG_ONE_SHOT) != 0) n.contentIntent.cancel();
        return launch(intent);
    }

    // ---------------------------------------------------------------- what the app did

    private static final Map<Notification, Boolean> notificationsSeen = new IdentityHashMap<>();
    private static int logsSeen;

    /** What the app did since the last call, once each: the activities it started (action, data,
     *  type, text), the notifications it posted (title and text) and its log lines, as logcat shows them. */
    public static String news() {
        StringBuilder sb = new StringBuilder();
        Application app = RuntimeEnvironment.getApplication();
        for (Intent i; (i = shadowOf(app).getNextStartedActivity()) != null; ) {
            sb.append("activity: ").append(i.getAction()).append(i.getData() == null ? "" : " " + i.getData())
                    .append(i.getType() == null ? "" : " " + i.getType())
                    .append(i.getStringExtra(Intent.EXTRA_TEXT) == null ? "" : " \"" + i.getStringExtra(Intent.EXTRA_TEXT) + "\"").append('\n');
        }
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        for (Notification n : shadowOf(nm).getAllNotifications()) {
            if (notificationsSeen.put(n, true) == null) {
                sb.append("notification: ").append(n.extras.getCharSequence(Notification.EXTRA_TITLE)).append(": ")
                        .append(n.extras.getCharSequence(Notification.EXTRA_TEXT)).append('\n');
            }
        }
        List<ShadowLog.LogItem> logs = ShadowLog.getLogs();
        for (; logsSeen < logs.size(); logsSeen++) {
            ShadowLog.LogItem l = logs.get(logsSeen);
            sb.append("VVDIWEA".charAt(Math.min(Math.max(l.type, 1), 7) - 1)).append('/').append(l.tag).append(": ").append(l.msg)
                    .append(l.throwable == null ? "" : " " + l.throwable).append('\n');
        }
        return sb.toString();
    }
}
