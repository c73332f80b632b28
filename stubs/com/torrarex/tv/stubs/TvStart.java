package com.torrarex.tv.stubs;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.URI;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start on this machine: the TV service stand-in on the origin that torrarex.tv.origin names,
 * and MainActivity under Robolectric, the Android host's stand-in, reading the remote's keys from
 * standard input; once the app has closed, `open` opens it again as the launcher does. After each
 * line it prints what the screen shows and writes a PNG of it under target/screens. Run by
 * ./start, not by the test suite.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TvStart {
    private static final String HELP = "keys: up down left right ok back menu | wait [seconds]"
            + " | portal <command> (portal help lists them) | open (once the app has closed) | quit";
    private static final String CLOSED = "The app has closed: open opens it again, quit ends the run.";

    @Test
    public void run() throws Exception {
        URI origin = URI.create(System.getProperty("torrarex.tv.origin", "https://localhost:8443"));
        TvServiceStandIn service = TvServiceStandIn.start(origin.getPort());
        try {
            service.trust();
            AndroidKeyStoreStandIn.install();
            TvRemote remote = TvRemote.open();
            System.out.println(HELP);
            show(remote, 0);
            BufferedReader input = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
            for (int step = 1; ; step++) {
                System.out.print("> ");
                System.out.flush();
                String line = input.readLine();
                if (line == null || line.trim().equals("quit")) break;
                String[] words = line.trim().split("\\s+", 2);
                if (words[0].equals("portal")) {
                    System.out.println("portal: " + service.command(words.length > 1 ? words[1] : "help"));
                    remote.settle();
                } else if (words[0].equals("wait")) {
                    remote.pass(1_000L * (words.length > 1 ? Long.parseLong(words[1]) : 1L));
                } else if (remote.finished()) {
                    // The app has closed: only `open` starts it again, on the same device data.
                    if (!words[0].equals("open")) {
                        System.out.println(CLOSED);
                        continue;
                    }
                    remote = TvRemote.open();
                } else if (words[0].matches("up|down|left|right|ok|back|menu")) {
                    remote.press(words[0]);
                } else {
                    System.out.println(HELP);
                    continue;
                }
                if (remote.finished()) {
                    // The system destroys a finished activity.
                    remote.close();
                    System.out.println(CLOSED);
                } else {
                    show(remote, step);
                }
            }
            System.out.println("Stopped.");
        } finally {
            service.stop();
        }
    }

    private static void show(TvRemote remote, int step) throws Exception {
        File png = new File("target/screens", String.format("screen-%03d.png", step));
        remote.snapshot(png);
        System.out.print("=== screen (" + png.getPath() + ") ===\n" + remote.screen());
    }
}
