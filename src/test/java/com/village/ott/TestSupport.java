package com.village.ott;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.RecyclerView;

import app.data.AppPrefs;
import app.data.UserSession;
import app.ui.fragments.ProfileFragment;

import com.zenvizo.xtreamproiptv.activities.DashboardActivity;

import iptv.StubIptvServer;

import org.robolectric.Robolectric;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** What the tests share: the stub server, a signed-in account, waiting, the menu, media files. */
final class TestSupport {
    static final String DATA = "stubs/iptv/iptv-data.properties";

    private TestSupport() {
    }

    static StubIptvServer startServer() throws IOException {
        return new StubIptvServer(0, DATA);
    }

    static String url(StubIptvServer server) {
        return "http://127.0.0.1:" + server.getPort();
    }

    /** The account that a sign-in against the stub server stores. */
    static void signIn(String displayName, String serverUrl) {
        UserSession.instance.save(displayName, "demo", "demo123", serverUrl, "1893499200");
        AppPrefs.instance.setPlaylistType("xtream code api");
    }

    /** Runs the main looper, in steps of clock time, until the condition holds (20 s of real time at most). */
    static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20_000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** A dashboard with its drawer open, and the profile fragment in it. */
    static DashboardActivity openDashboard() {
        DashboardActivity activity = Robolectric.buildActivity(DashboardActivity.class).setup().get();
        ((DrawerLayout) activity.findViewById(R.id.drawerLayout)).openDrawer(GravityCompat.START, false);
        return activity;
    }

    /** Whether the drawer is open once its animation, frame by frame, has settled. */
    static boolean drawerOpen(DashboardActivity activity) {
        DrawerLayout drawer = activity.findViewById(R.id.drawerLayout);
        for (int frame = 0; frame < 100; frame++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            drawer.computeScroll();
        }
        return drawer.isDrawerOpen(GravityCompat.START);
    }

    /** The menu's rows, bound as the list binds them. */
    static List<View> menuRows() {
        RecyclerView list = ProfileFragment.getInstance().getView().findViewById(R.id.recyclerView);
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            RecyclerView.ViewHolder holder = list.getAdapter().createViewHolder(list, 0);
            list.getAdapter().bindViewHolder(holder, i);
            rows.add(holder.itemView);
        }
        return rows;
    }

    static List<String> menu() {
        List<String> titles = new ArrayList<>();
        for (View row : menuRows()) {
            titles.add(((TextView) row.findViewById(R.id.tvTitle)).getText().toString());
        }
        return titles;
    }

    static void tap(String title) {
        menuRows().get(menu().indexOf(title)).performClick();
    }

    /** A WAV file of silence: 16-bit mono PCM at 8 kHz. */
    static byte[] wav(int millis) {
        int dataSize = 8000 * 2 * millis / 1000;
        ByteBuffer header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
        header.put("RIFF".getBytes()).putInt(36 + dataSize).put("WAVEfmt ".getBytes()).putInt(16)
                .putShort((short) 1).putShort((short) 1).putInt(8000).putInt(16000).putShort((short) 2)
                .putShort((short) 16).put("data".getBytes()).putInt(dataSize);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(header.array(), 0, 44);
        out.write(new byte[dataSize], 0, dataSize);
        return out.toByteArray();
    }
}
