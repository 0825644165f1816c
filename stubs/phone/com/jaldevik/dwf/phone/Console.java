// Phone stand-in (Robolectric): the start command. Starts the stand-in game server, points the app
// at it, launches AndroidLauncher and reads a person's commands, printing the screen after each.
package com.jaldevik.dwf.phone;

import android.view.KeyEvent;

import com.jaldevik.dwf.server.StandInServer;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.InputStreamReader;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Console {

    /** Usage: Console [commands-file]; without a file the commands come from standard input. */
    public static void main(String[] args) throws Exception {
        if (args.length > 0 && !args[0].isEmpty()) System.setProperty("phone.script", args[0]);
        StandInServer server = new StandInServer(0, new StandInServer.Settings());
        server.start();
        System.setProperty("phone.server", "ws://127.0.0.1:" + server.getPort());
        Result result = new JUnitCore().run(Console.class);
        result.getFailures().forEach(f -> System.out.println(f.getTrace()));
        server.stop();
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void session() throws Exception {
        Phone.setServerUrl(System.getProperty("phone.server"));
        Phone phone = Phone.launch(null);
        String script = System.getProperty("phone.script");
        BufferedReader in = new BufferedReader(script == null ? new InputStreamReader(System.in) : new FileReader(script));
        System.out.println(phone.screen());
        String line;
        while ((line = in.readLine()) != null) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) continue;
            System.out.println("> " + line);
            if (line.equals("quit")) break;
            try {
                phone = run(phone, line);
                if (!line.equals("screen")) phone.frames(2);
                System.out.println(phone.screen());
            } catch (RuntimeException e) {
                System.out.println("! " + e.getMessage());
            }
        }
        phone.quit();
    }

    /** Runs one command; opening a notification replaces the activity (CLEAR_TOP). */
    private static Phone run(Phone phone, String line) {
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
                phone.drag(Float.parseFloat(n[0]), Float.parseFloat(n[1]), Float.parseFloat(n[2]), Float.parseFloat(n[3]));
                break;
            case "type": phone.type(rest); break;
            case "key": phone.key(rest.equalsIgnoreCase("BACK") ? KeyEvent.KEYCODE_BACK : KeyEvent.KEYCODE_ENTER); break;
            case "wait": phone.waitSeconds(Double.parseDouble(rest)); break;
            case "signin": phone.signIn(rest); break;
            case "cancel": phone.cancel(); break;
            case "pick": phone.pick(new File(rest)); break;
            case "push": Phone.push(pairs(rest)); break;
            case "notification":
                phone.quit();
                return Phone.openNotification();
            default: throw new IllegalArgumentException("Unknown command: " + w[0]);
        }
        return phone;
    }

    /** "type=turn data={...}" as a map; a value runs to the next " key=". */
    private static Map<String, String> pairs(String text) {
        Map<String, String> map = new LinkedHashMap<>();
        for (String part : text.split("\\s+(?=[a-z_]+=)")) {
            int eq = part.indexOf('=');
            map.put(part.substring(0, eq), part.substring(eq + 1));
        }
        return map;
    }
}
