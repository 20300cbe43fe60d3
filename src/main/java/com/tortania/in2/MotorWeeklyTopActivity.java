/*
 * Shows a remote weekly ranking page in a WebView. The last downloaded HTML is kept in an
 * app-private file, and its download time in the activity's preferences. onCreate binds the views
 * and calls loadPage, which shows the copy directly when it is under two hours old and otherwise
 * fetches the page asynchronously. A successful fetch refreshes the copy before display, and a
 * failure falls back to any existing copy whatever its age. onDestroy cancels an unfinished
 * request and releases the WebView.
 */
package com.tortania.in2;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Muestra el Top semanal de IN2 Motor y conserva la última versión
 * descargada como copia local.
 */
public final class MotorWeeklyTopActivity extends AppCompatActivity {

    static final String PAGE_URL = "https://top.example/motoin2/topsemanal";
    /**
     * Two hours in milliseconds: 2 × 60 × 60 × 1000 = 7,200,000.
     */
    static final long CACHE_MAX_AGE_MS = 2L * 60L * 60L * 1000L;

    private static final String CACHE_FILE = "in2-motor-top-semanal.html";
    private static final String CACHE_TIME = "motor.top.cache.time";

    /**
     * One client per activity. A connection taking over 15 seconds, or a read stalling over 20
     * seconds, ends in onFailure.
     */
    private final OkHttpClient http = new OkHttpClient.Builder()
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(20, TimeUnit.SECONDS)
            .build();

    private TextView status;
    private WebView webView;
    private Call activeCall;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_motor_weekly_top);
        SafeInsets.applyTopAndBottom(findViewById(R.id.motor_top_root));
        status = findViewById(R.id.motor_top_status);
        webView = findViewById(R.id.motor_top_web);
        findViewById(R.id.motor_top_back).setOnClickListener(view -> finish());
        loadPage();
    }

    private void loadPage() {
        File cache = new File(getFilesDir(), CACHE_FILE);
        long cachedAt = getPreferences(MODE_PRIVATE).getLong(CACHE_TIME, 0L);
        long age = System.currentTimeMillis() - cachedAt;
        // With no stored time, cachedAt is 0 and the age is huge, which forces a download. A
        // negative age means the clock moved backwards, and that forces one too.
        if (cache.isFile() && age >= 0 && age < CACHE_MAX_AGE_MS) {
            showHtml(read(cache));
            return;
        }

        status.setText("Actualizando Top semanal…");
        status.setVisibility(View.VISIBLE);
        Request request = new Request.Builder().url(PAGE_URL).get().build();
        activeCall = http.newCall(request);
        activeCall.enqueue(new Callback() {
            // Runs on an OkHttp thread, so all view work is posted to the UI thread. A stale copy
            // is shown in preference to an error message.
            @Override public void onFailure(Call call, IOException error) {
                runOnUiThread(() -> {
                    if (cache.isFile()) {
                        showHtml(read(cache));
                        status.setText("Mostrando la última lista disponible.");
                        status.setVisibility(View.VISIBLE);
                    } else {
                        status.setText("No fue posible cargar el Top semanal.");
                    }
                });
            }

            // A non-success status or a missing body goes through onFailure and gets the same
            // fallback. The timestamp is stored only after the file write succeeds, so a failed
            // write never marks an old copy as fresh.
            @Override public void onResponse(Call call, Response response) throws IOException {
                try (response) {
                    if (!response.isSuccessful() || response.body() == null) {
                        onFailure(call, new IOException("http_" + response.code()));
                        return;
                    }
                    String html = response.body().string();
                    try {
                        write(cache, html);
                        getPreferences(MODE_PRIVATE).edit()
                                .putLong(CACHE_TIME, System.currentTimeMillis()).apply();
                    } catch (IOException ignored) {
                        // El contenido recibido puede mostrarse aun si la copia local falla.
                    }
                    runOnUiThread(() -> showHtml(html));
                }
            }
        });
    }

    private void showHtml(String html) {
        if (html == null || html.isEmpty()) {
            status.setText("No fue posible leer el Top semanal.");
            status.setVisibility(View.VISIBLE);
            return;
        }
        // The page URL plus a slash is the base, so relative links and resources in the HTML
        // resolve under the page's path.
        webView.loadDataWithBaseURL(PAGE_URL + "/", html, "text/html",
                StandardCharsets.UTF_8.name(), null);
        webView.setVisibility(View.VISIBLE);
        status.setVisibility(View.GONE);
    }

    /**
     * Reads at most the length the file reported and stops early at end of stream. Any error
     * returns an empty string, which showHtml reports as unreadable.
     */
    private static String read(File file) {
        try (FileInputStream input = new FileInputStream(file)) {
            int total = (int) file.length();
            byte[] bytes = new byte[total];
            int offset = 0;
            while (offset < total) {
                int read = input.read(bytes, offset, total - offset);
                if (read < 0) break;
                offset += read;
            }
            return new String(bytes, 0, offset, StandardCharsets.UTF_8);
        } catch (Exception error) {
            return "";
        }
    }

    private static void write(File file, String html) throws IOException {
        // Passing false opens the file for truncation, so each write replaces the previous copy.
        try (FileOutputStream output = new FileOutputStream(file, false)) {
            output.write(html.getBytes(StandardCharsets.UTF_8));
        }
    }

    @Override protected void onDestroy() {
        if (activeCall != null) activeCall.cancel();
        if (webView != null) webView.destroy();
        super.onDestroy();
    }
}
