/*
 * Runs the app by hand: main starts the service, publishes its API domain in the avocado.api
 * system property and runs the run test through JUnit. That test points the app's preferences at
 * the domain, launches SplashActivity in a Host and reads commands from standard input. The
 * property is the only link between the two halves, so run does nothing when JUnit starts it any
 * other way. Each turn settles the phone, reports what changed, then acts on one command.
 */
package io.avocado.android;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.BufferedReader;
import java.io.InputStreamReader;

import standin.StandInService;

/**
 * The start: the stand-in service, then the app under Robolectric (the phone), from SplashActivity
 * as the manifest declares it. It prints each screen and takes commands on standard input:
 * tap ID-OR-TEXT, type ID-OR-HINT TEXT, back, wait, quit.
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {

    /**
     * The JUnit result is ignored: once run returns, the service is stopped and the process exits
     * with status 0, whether the test passed or failed.
     */
    public static void main(String[] args) throws Exception {
        StandInService service = StandInService.start();
        System.setProperty("avocado.api", service.apiDomain());
        System.out.println("Stand-in service at " + service.baseUrl());
        JUnitCore.runClasses(Launcher.class);
        service.stop();
        System.exit(0);
    }

    @Test
    public void run() throws Exception {
        String api = System.getProperty("avocado.api");
        if (api == null) {
            return; // only main starts the app
        }
        // Set before launch, so the domain is stored before any of the app's screens start.
        new Preferences(RuntimeEnvironment.getApplication()).setAPIDomain(api);
        Host host = new Host();
        host.launch(SplashActivity.class);
        String shown = host.screen();
        System.out.println(shown);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        Intent asked = null;
        while (true) {
            // Each turn first lets the phone run for up to 3000 ms, then reports only changes: a
            // request to the phone is printed when host.asked() returns a different Intent object
            // than last time, and the screen is printed when its text differs from the last one
            // shown.
            host.settle(3000);
            if (host.asked() != asked) {
                asked = host.asked();
                System.out.println("The phone's own app is asked: " + asked.getAction() + " " + asked.getData());
            }
            String screen = host.screen();
            if (!screen.equals(shown)) {
                System.out.println(screen);
                shown = screen;
            }
            System.out.print("> ");
            System.out.flush();
            String line = in.readLine();
            if (line == null || line.trim().equals("quit")) {
                return;
            }
            // A limit of three words keeps the spaces in typed text: "type note Buy milk now"
            // gives the target note and the text "Buy milk now". Tap instead takes everything
            // after "tap ", so "tap Create list" taps "Create list".
            String[] words = line.trim().split(" ", 3);
            try {
                switch (words[0]) {
                    case "tap": host.tap(line.trim().substring(4)); break;
                    case "type": host.type(words[1], words.length > 2 ? words[2] : ""); break;
                    case "back": host.back(); break;
                    case "wait": break;
                    default: System.out.println("tap ID-OR-TEXT | type ID-OR-HINT TEXT | back | wait | quit");
                }
            } catch (AssertionError e) {
                // A failed tap or type prints its message, and the loop goes on to the next
                // command.
                System.out.println(e.getMessage());
            }
        }
    }
}
