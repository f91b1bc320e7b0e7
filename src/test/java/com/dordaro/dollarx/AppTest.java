package com.dordaro.dollarx;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import com.dordaro.dollarx.activities.MainActivity;
import com.dordaro.dollarx.classes.Utils;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import backend.StandInBackend;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** Base of the app's tests: the stand-in backend behind the proxy setting, and waits on the app's background work. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    protected static final String EMAIL = "ana@mail.example", PASSWORD = "segredo1";
    private static final String BACKEND_PORT = System.getProperty("http.proxyPort");
    protected StandInBackend backend;
    private HttpServer failing;
    private CountDownLatch failingAnswer;

    @Before
    public void startBackend() {
        backend = StandInBackend.start();
        backend.reset();
    }

    /** Until backendAgain() or the test's end, the app's requests miss the backend: each gets this HTTP status
     *  once the returned latch counts down, or with status 0 finds nothing listening, as with no network. */
    protected CountDownLatch backendFails(int status) throws IOException {
        backendAgain();
        CountDownLatch answer = failingAnswer = new CountDownLatch(1);
        int port;
        if (status == 0) {
            try (ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) { port = closed.getLocalPort(); }
        } else {
            failing = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
            failing.createContext("/", ex -> {
                try { answer.await(); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
                ex.sendResponseHeaders(status, -1);
                ex.close();
            });
            failing.start();
            port = failing.getAddress().getPort();
        }
        System.setProperty("http.proxyPort", String.valueOf(port));
        return answer;
    }

    /** Lets the app's AsyncTasks end within their own test: they run one after another, so once this runnable has run
     *  theirs have, and idling the main looper delivers their answers here instead of into the next test. */
    @After
    public void endBackgroundWork() throws InterruptedException {
        backendAgain();
        CountDownLatch done = new CountDownLatch(1);
        AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
        done.await(15, TimeUnit.SECONDS);
        ShadowLooper.idleMainLooper();
    }

    protected void backendAgain() {
        if (failing != null) {
            failingAnswer.countDown();
            failing.stop(0);
            failing = null;
        }
        System.setProperty("http.proxyPort", BACKEND_PORT);
    }

    /** Idles the main looper until the condition holds: AsyncTasks and Retrofit answer on it. */
    protected static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            ShadowLooper.idleMainLooper();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting");
            try { Thread.sleep(10); } catch (InterruptedException e) { throw new AssertionError(e); }
        }
    }

    protected static void waitForText(TextView view, String text) {
        waitFor(() -> view.getText().toString().equals(text));
    }

    protected static void waitForToast(String text) {
        waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    protected static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    protected static String string(int id) {
        return context().getString(id);
    }

    /** Calls the backend as the app does (Utils, through the proxy) and returns its JSON. */
    protected static JSONObject api(String pathAndQuery) throws Exception {
        return Utils.API_Execute(new URL("http://203.0.113.10/" + pathAndQuery));
    }

    /** A registered user whose session is saved as LoginActivity saves it. */
    protected void signedIn() throws Exception {
        api("api/signup.php?email=" + EMAIL + "&password=" + PASSWORD + "&name=Ana&last=Souza");
        JSONObject login = api("api/login.php?email=" + EMAIL + "&password=" + PASSWORD);
        context().getSharedPreferences("LoginData", Context.MODE_PRIVATE).edit()
                .putString("email", EMAIL).putString("hash", login.getString("hash"))
                .putString("password", PASSWORD).commit();
    }

    protected static Intent nextStarted() {
        return shadowOf((android.app.Application) context()).getNextStartedActivity();
    }

    /** MainActivity, opened with the storage permission granted. */
    protected static MainActivity mainScreen() {
        shadowOf((android.app.Application) context()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** Switches MainActivity to this bottom-navigation tab, its fragment transaction done. */
    protected static void tab(MainActivity main, int id) {
        ((BottomNavigationView) main.findViewById(R.id.bottom_navigation)).setSelectedItemId(id);
        main.getSupportFragmentManager().executePendingTransactions();
    }

    /** Signed in, MainActivity switched to this bottom-navigation tab once the tab's view shows. */
    protected MainActivity mainScreenOn(int tab, int view) throws Exception {
        signedIn();
        MainActivity main = mainScreen();
        tab(main, tab);
        waitFor(() -> main.findViewById(view) != null);
        return main;
    }

    /** Signed in, one transaction of valor cents made through the backend; the transactions list (MainActivity) once its card shows. */
    protected MainActivity transactionsList(String valor) throws Exception {
        signedIn();
        api("api/newtransacao.php?email=" + EMAIL + "&hash=" + backend.sessionHash(EMAIL) + "&nome=Bia+Lima&valor=" + valor
                + "&emailbeneficiario=bia@mail.example&cpf=12345678909&banco=001&agencia=1234&digagencia=5&conta=98765&digconta=&tipoconta=Corrente&total=63.26");
        MainActivity main = mainScreen();
        waitFor(() -> main.findViewById(R.id.card) != null);
        return main;
    }
}
