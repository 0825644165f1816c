// Phone stand-in (Robolectric): the start command. Starts the stand-in game server, points the app
// at it, launches AndroidLauncher and reads a person's commands, printing the screen after each
// with what the app started, posted and logged. Between two commands the phone runs in real time.
package com.jaldevik.dwf.phone;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.badlogic.gdx.math.Vector2;
import com.jaldevik.dwf.server.StandInServer;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Console {
    private static final StandInServer.Settings settings = new StandInServer.Settings();
    private static StandInServer server;

    /** Usage: Console [commands-file]; without a file the commands come from standard input. */
    public static void main(String[] args) throws Exception {
        if (args.length > 0 && !args[0].isEmpty()) System.setProperty("phone.script", args[0]);
        Result result = new JUnitCore().run(Console.class);
        result.getFailures().forEach(f -> System.out.println(f.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void session() throws Exception {
        // Started here, in the phone's class loader, so that `offline` reaches it.
        server = new StandInServer(0, settings);
        server.start();
        Phone.setServerUrl("ws://127.0.0.1:" + server.getPort());
        Phone phone = Phone.launch(null);
        String script = System.getProperty("phone.script");
        BufferedReader in = new BufferedReader(script == null ? new InputStreamReader(System.in) : new FileReader(script));
        BlockingQueue<Optional<String>> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try {
                for (String l; (l = in.readLine()) != null; ) lines.put(Optional.of(l));
            } catch (Exception e) {
                System.out.println("! " + e);
            }
            lines.add(Optional.empty());
        });
        reader.setDaemon(true);
        reader.start();
        System.out.print(phone.screen() + Phone.news());
        long last = System.nanoTime();
        while (true) {
            // The phone lives on while the person reads: its clock follows the real time.
            Optional<String> next = lines.poll(Phone.FRAME_MILLIS, TimeUnit.MILLISECONDS);
            long now = System.nanoTime();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofNanos(now - last));
            last = now;
            if (next == null) continue;
            if (!next.isPresent()) break;
            String line = next.get().trim();
            if (line.isEmpty() || line.startsWith("#")) continue;
            System.out.println("> " + line);
            if (line.equals("quit")) break;
            try {
                phone = run(phone, line);
                if (!line.equals("screen")) phone.frames(2);
                System.out.print(phone.screen());
            } catch (RuntimeException e) {
                System.out.println("! " + e.getMessage());
            }
            System.out.print(Phone.news());
            last = System.nanoTime();
        }
        phone.quit();
        server.stop();
    }

    /** Runs one command; opening a notification replaces the activity (CLEAR_TOP). */
    private static Phone run(Phone phone, String line) throws InterruptedException {
        String[] w = line.split("\\s+", 2);
        String rest = w.length > 1 ? w[1] : "";
        String[] n = rest.split("\\s+");
        switch (w[0]) {
            case "screen": break;
            case "tap":
                if (n.length == 2 && rest.matches("[-0-9.]+\\s+[-0-9.]+")) phone.tap(Float.parseFloat(n[0]), Float.parseFloat(n[1]));
                else phone.tap(rest);
                break;
            case "drag":
                // drag X1 Y1 X2 Y2, or drag TEXT X2 Y2 (from the thing shown with that text)
                int to = n.length - 2;
                Vector2 from = to == 2 && rest.matches("[-0-9.]+\\s+[-0-9.]+\\s.*") ? new Vector2(Float.parseFloat(n[0]), Float.parseFloat(n[1]))
                        : phone.where(String.join(" ", Arrays.copyOf(n, to)));
                phone.drag(from.x, from.y, Float.parseFloat(n[to]), Float.parseFloat(n[to + 1]));
                break;
            case "type": phone.type(rest); break;
            case "key": phone.key(rest); break;
            case "wait": phone.waitSeconds(Double.parseDouble(rest)); break;
            case "signin": phone.signIn(rest); break;
            case "cancel": phone.cancel(); break;
            case "pick": phone.pick(new File(rest)); break;
            case "allow": phone.permit(true); break;
            case "deny": phone.permit(false); break;
            case "push": Phone.push(pairs(rest)); break;
            case "token": phone.refreshToken(); break;
            case "offline": server.stop(1000, "offline"); break;
            case "server": configure(pairs(rest)); break;
            case "restart":
                phone.quit();
                return Phone.launch(null);
            case "reinstall":
                phone.quit();
                Phone.clearData();
                Phone.setServerUrl("ws://127.0.0.1:" + server.getPort());
                return Phone.launch(null);
            case "notification":
                phone.quit();
                return Phone.openNotification();
            default: throw new IllegalArgumentException("Unknown command: " + w[0]);
        }
        return phone;
    }

    /** Sets the stand-in server's number settings by their names in StandInServer.Settings. */
    private static void configure(Map<String, String> values) {
        for (Map.Entry<String, String> v : values.entrySet()) {
            try {
                Field f = StandInServer.Settings.class.getField(v.getKey());
                if (f.getType() == long.class) f.setLong(settings, Long.parseLong(v.getValue()));
                else if (f.getType() == int.class) f.setInt(settings, Integer.parseInt(v.getValue()));
                else throw new IllegalArgumentException("Not a number setting: " + v.getKey());
            } catch (NoSuchFieldException | IllegalAccessException e) {
                throw new IllegalArgumentException("Unknown setting: " + v.getKey());
            }
        }
    }

    /** "type=turn data={...}" as a map; a value runs to the next " key=". */
    private static Map<String, String> pairs(String text) {
        Map<String, String> map = new LinkedHashMap<>();
        for (String part : text.split("\\s+(?=[A-Za-z_]+=)")) {
            int eq = part.indexOf('=');
            map.put(part.substring(0, eq), part.substring(eq + 1));
        }
        return map;
    }
}
