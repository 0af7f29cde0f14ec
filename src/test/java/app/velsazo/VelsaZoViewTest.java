package app.velsazo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class VelsaZoViewTest {

    private final List<String> calls = new ArrayList<String>();

    @After
    public void tearDown() {
        System.clearProperty("edulecture.server");
    }

    /** Navigates the page's WebView to url, as a link on the page would. */
    private boolean navigate(VelsaZoView view, String url) {
        WebView web = (WebView) view.getChildAt(0);
        WebViewClient client = shadowOf(web).getWebViewClient();
        // Returns whether the client took the URL over instead of letting the WebView load it.
        return client.shouldOverrideUrlLoading(web, url);
    }

    @Test
    public void registerPageReportsRegisteredIdAndClose() {
        System.setProperty("edulecture.server", "http://127.0.0.1:8080");
        VelsaZoView view = new VelsaZoView(RuntimeEnvironment.getApplication(), VelsaZoView.VelsaZoMode.REGISTER, "");
        view.setOnRegisterActionListener(new VelsaZoView.RegisterActionListener() {
            @Override
            public void onClose() {
                calls.add("close");
            }

            @Override
            public void onRegistered(String id) {
                calls.add("registered " + id);
            }
        });
        // The register URL is the property's value plus the page path, with the empty user id from
        // the constructor as the parameter.
        assertEquals("http://127.0.0.1:8080/edu_register.asp?user_id=",
                shadowOf((WebView) view.getChildAt(0)).getLastLoadedUrl());
        navigate(view, "velsazo://registered?id=newuser");
        navigate(view, "velsazo://close");
        // An ordinary http link is not taken over and calls no listener.
        assertFalse(navigate(view, "http://127.0.0.1:8080/terms.html"));
        assertEquals("[registered newuser, close]", calls.toString());
    }

    @Test
    public void flipBookReportsOpenedLink() {
        VelsaZoView view = new VelsaZoView(RuntimeEnvironment.getApplication(), VelsaZoView.VelsaZoMode.FLIP_BOOK, "tester");
        view.setOnVelsaZoActionListener(new VelsaZoView.VelsaZoActionListener() {
            @Override
            public void onClose() {
                calls.add("close");
            }

            @Override
            public void onOpenLink(String link, int velsazoId) {
                calls.add(link + " " + velsazoId);
            }
        });
        // The link parameter arrives URL-decoded and the id as an int.
        navigate(view, "velsazo://open?link=http%3A%2F%2F127.0.0.1%2Flecture.lec&id=7");
        navigate(view, "velsazo://close");
        assertEquals("[http://127.0.0.1/lecture.lec 7, close]", calls.toString());
    }
}
