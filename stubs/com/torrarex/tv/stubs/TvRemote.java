package com.torrarex.tv.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.torrarex.tv.MainActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;

/**
 * Stand-in for the TV's remote control and screen: MainActivity under Robolectric, driven by the
 * remote's keys, with what the screen shows as text and as a PNG. Time passes on Robolectric's
 * clock (the app's monotonic clock and the main thread) and in real time (the worker's polls)
 * together.
 */
public final class TvRemote {
    private final ActivityController<MainActivity> controller;

    private TvRemote(ActivityController<MainActivity> controller) {
        this.controller = controller;
        settle();
    }

    /**
     * Opens the app as the launcher does, on a screen out of touch mode as a TV's is; its window
     * takes the focus once the start has settled.
     */
    public static TvRemote open() {
        InstrumentationRegistry.getInstrumentation().setInTouchMode(false);
        TvRemote remote = new TvRemote(Robolectric.buildActivity(MainActivity.class).setup());
        remote.controller.windowFocusChanged(true);
        remote.settle();
        return remote;
    }

    /** Closes the app as the system does when it leaves the screen for good. */
    public void close() {
        if (!activity().isDestroyed()) controller.pause().stop().destroy();
        settle();
    }

    public MainActivity activity() {
        return controller.get();
    }

    /**
     * Presses one key: up, down, left, right, ok, back or menu. What the app's threads posted while
     * the TV sat idle runs first, as a device's main thread would have run it at once.
     */
    public void press(String key) {
        settle();
        int code;
        switch (key) {
            case "up": code = KeyEvent.KEYCODE_DPAD_UP; break;
            case "down": code = KeyEvent.KEYCODE_DPAD_DOWN; break;
            case "left": code = KeyEvent.KEYCODE_DPAD_LEFT; break;
            case "right": code = KeyEvent.KEYCODE_DPAD_RIGHT; break;
            case "ok": code = KeyEvent.KEYCODE_DPAD_CENTER; break;
            case "back": code = KeyEvent.KEYCODE_BACK; break;
            case "menu": code = KeyEvent.KEYCODE_MENU; break;
            default: throw new IllegalArgumentException("Unknown key: " + key);
        }
        Dialog dialog = dialog();
        View root = dialog != null ? dialog.getWindow().getDecorView()
                : activity().getWindow().getDecorView();
        KeyEvent down = new KeyEvent(KeyEvent.ACTION_DOWN, code);
        boolean handled = dialog != null ? dialog.dispatchKeyEvent(down)
                : activity().dispatchKeyEvent(down);
        KeyEvent up = new KeyEvent(KeyEvent.ACTION_UP, code);
        handled |= dialog != null ? dialog.dispatchKeyEvent(up) : activity().dispatchKeyEvent(up);
        int direction = code == KeyEvent.KEYCODE_DPAD_UP ? View.FOCUS_UP
                : code == KeyEvent.KEYCODE_DPAD_DOWN ? View.FOCUS_DOWN
                : code == KeyEvent.KEYCODE_DPAD_LEFT ? View.FOCUS_LEFT
                : code == KeyEvent.KEYCODE_DPAD_RIGHT ? View.FOCUS_RIGHT : 0;
        // The window moves focus for an unhandled d-pad key, as a device's view root does.
        View focused = root.findFocus();
        if (!handled && direction != 0 && focused != null) {
            View next = focused.focusSearch(direction);
            if (next != null) next.requestFocus(direction);
        }
        settle();
    }

    /** Lets time pass, a quarter of a second at a time. */
    public void pass(long millis) {
        for (long passed = 0; passed < millis; passed += 250) {
            sleep(250);
            shadowOf(Looper.getMainLooper()).idleFor(250, TimeUnit.MILLISECONDS);
            settle();
        }
    }

    /** Lets time pass until the screen shows the text; false if it did not within the time. */
    public boolean passUntil(String text, long maxMillis) {
        for (long passed = 0; !screen().contains(text); passed += 250) {
            if (passed >= maxMillis) return false;
            pass(250);
        }
        return true;
    }

    /**
     * Waits for the work already queued on the app's journal and worker threads, and runs what they
     * posted to the main thread, until nothing new arrives.
     */
    public void settle() {
        for (int round = 0; round < 20; round++) {
            try {
                ((ExecutorService) staticField("journalWorker")).submit(() -> { }).get(20, TimeUnit.SECONDS);
                ((ExecutorService) staticField("worker")).submit(() -> { }).get(20, TimeUnit.SECONDS);
            } catch (Exception e) {
                throw new IllegalStateException("The app's threads did not settle", e);
            }
            if (shadowOf(Looper.getMainLooper()).isIdle()) return;
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    public boolean finished() {
        return activity().isFinishing();
    }

    /**
     * What the screen shows: the visible texts and buttons (focused marked with *, disabled in
     * parentheses), a shown QR code, what a web page shows, and an open dialog below a line.
     */
    public String screen() {
        StringBuilder out = new StringBuilder();
        describe(activity().getWindow().getDecorView(), out);
        Dialog dialog = dialog();
        if (dialog != null) {
            out.append("--- dialog ---\n");
            describe(dialog.getWindow().getDecorView(), out);
        }
        return out.toString();
    }

    /** Draws the screen, with an open dialog over it, into a PNG file. */
    public void snapshot(File png) throws IOException {
        View root = activity().getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()),
                Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        root.draw(canvas);
        Dialog dialog = dialog();
        if (dialog != null) {
            View window = dialog.getWindow().getDecorView();
            canvas.translate((root.getWidth() - window.getWidth()) / 2f,
                    (root.getHeight() - window.getHeight()) / 2f);
            window.draw(canvas);
        }
        png.getParentFile().mkdirs();
        try (FileOutputStream output = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, output);
        }
    }

    private static Dialog dialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    private static void describe(View view, StringBuilder out) {
        if (!view.isShown()) return;
        if (view instanceof ListView) {
            ListView list = (ListView) view;
            for (int i = 0; i < list.getCount(); i++) {
                boolean selected = list.hasFocus() && list.getSelectedItemPosition() == i;
                out.append(selected ? "*" : " ").append("[").append(list.getItemAtPosition(i)).append("]\n");
            }
            return;
        }
        if (view instanceof Button) {
            Button button = (Button) view;
            String label = "[" + button.getText() + "]";
            out.append(button.isFocused() ? "*" : " ")
                    .append(button.isEnabled() ? label : "(" + label + ")").append('\n');
        } else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append(((TextView) view).getText()).append('\n');
        } else if (view instanceof ImageView && ((ImageView) view).getDrawable() != null
                && ((ImageView) view).getContentDescription() != null) {
            out.append("[image: ").append(((ImageView) view).getContentDescription()).append("]\n");
        } else if (view instanceof WebView) {
            out.append("[web page]\n");
            JSONObject shown = ((ShadowTvWebView) Shadow.extract(view)).getShownDisplay();
            if (shown != null) {
                JSONObject config = shown.optJSONObject("configuration");
                config = config == null ? null : config.optJSONObject("config");
                JSONObject theme = config == null ? null : config.optJSONObject("theme");
                out.append(shown.optString("title")).append(" · ").append(shown.optString("status"))
                        .append(" · 版本 ").append(shown.optString("version"))
                        .append(theme == null ? "" : " · 主题 " + theme.optString("themeId")).append('\n');
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) describe(group.getChildAt(i), out);
        }
    }

    private static Object staticField(String name) throws ReflectiveOperationException {
        Field field = MainActivity.class.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(null);
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
