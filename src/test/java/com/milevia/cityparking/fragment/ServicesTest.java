/*
 * Exercises the page bridge calls that hand off to payment, WeChat, navigation and the PDF reader.
 * serve() starts a loopback HTTP server on a free port that records each requested path, giving
 * the share thumbnail and the PDF a real URL; stopServer shuts it down after each test. Some
 * answers arrive later than the bridge call returns, so several tests poll with short sleeps until
 * a script, a request or a rendered page shows up.
 */
package com.milevia.cityparking.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.amap.api.navi.AMapNavi;
import com.amap.api.navi.enums.NaviType;
import com.amap.api.navi.model.AMapNaviPath;
import com.milevia.cityparking.R;
import com.milevia.cityparking.activity.MainActivity;
import com.milevia.cityparking.activity.NaviActivity;
import com.milevia.cityparking.activity.PDFReaderActivity;
import com.milevia.cityparking.configs.AppConfig;
import com.milevia.cityparking.wxapi.WXPayEntryActivity;
import com.sun.net.httpserver.HttpServer;
import com.tencent.mm.opensdk.channel.MMessageActV2;
import com.tencent.mm.opensdk.modelpay.PayResp;
import com.tom_roush.pdfbox.pdmodel.PDDocument;
import com.tom_roush.pdfbox.pdmodel.PDPage;
import com.tom_roush.pdfbox.pdmodel.PDPageContentStream;

import dalravex.Cards;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ServicesTest {

    private final Page page = Page.open(MainActivity.class, new Intent(RuntimeEnvironment.getApplication(), MainActivity.class));
    /**
     * Paths the server was asked for, in order, so a test can tell that the app fetched its URL.
     */
    private final List<String> served = new ArrayList<>();
    private HttpServer server;

    /** Serves the bytes on this machine; returns their URL */
    private String serve(String path, byte[] body) throws Exception {
        // Port 0 lets the system choose a free port, which is read back to build the URL.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext(path, exchange -> {
            served.add(exchange.getRequestURI().getPath());
            // The declared length matches the body, and the try block closes the response body so
            // the exchange completes.
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    @After
    public void stopServer() {
        if (server != null) server.stop(0);
    }

    @Test
    public void aliPayAnswersUnpaidAndThePageHearsOfIt() throws Exception {
        // An empty order string sends nothing to the page within 200 ms; a filled one ends in
        // payResult(), polled for up to 50 × 50 ms.
        page.api().payByAli("");
        Thread.sleep(200);
        assertNull(page.js());
        page.api().payByAli("app_id=1&biz_content=order");
        for (int i = 0; i < 50 && page.js() == null; i++) Thread.sleep(50);
        assertEquals("javascript:payResult()", page.js());
    }

    @Test
    public void weChatPayMiniProgramAndShareGoToTheSdk() throws Exception {
        // Each WeChat call stores the app id it was given in AppConfig.WX_APP_ID, so the most
        // recent call's id is the one left.
        page.api().payByWx("wx123", "partner", "prepay", "nonce", "1700000000", "sign");
        assertEquals("wx123", AppConfig.WX_APP_ID);
        page.api().launchWXMiniProgram("wx456", "gh_mini", "pages/index", 0);
        assertEquals("wx456", AppConfig.WX_APP_ID);
        page.api().share("0", "停车", "desc", "", "https://h5.example/s", "wx789");
        assertEquals("wx789", AppConfig.WX_APP_ID);
        // Sharing with a thumbnail URL makes the app fetch that image, which the server records.
        String image = serve("/thumb.jpg", Cards.jpeg(Cards.card(null)));
        page.api().share("1", "停车", "desc", image, "https://h5.example/s", "wx789");
        for (int i = 0; i < 50 && served.isEmpty(); i++) Thread.sleep(50);
        assertEquals("/thumb.jpg", served.get(0));
    }

    @Test
    public void weChatsPayAnswersReachThePageThatAsked() {
        page.api().payByWx("wx123", "partner", "prepay", "nonce", "1700000000", "sign");
        for (int errCode : new int[]{0, -2}) {
            // Evaluating an empty script resets the last evaluated script, so the payResult() read
            // after each answer comes from that answer.
            page.web().evaluateJavascript("", null);
            PayResp resp = new PayResp();
            resp.errCode = errCode;
            // The pay response is sent as an intent aimed at WXPayEntryActivity in this package;
            // the started intent then gets the wx_token_key extra before the entry activity is
            // built from it, handles it and finishes.
            MMessageActV2.Args args = new MMessageActV2.Args();
            args.targetPkgName = page.activity.getPackageName();
            args.targetClassName = WXPayEntryActivity.class.getName();
            args.bundle = new Bundle();
            resp.toBundle(args.bundle);
            MMessageActV2.send(page.activity, args);
            Intent answer = page.nextStarted().putExtra("wx_token_key", "com.tencent.mm.openapi.token");
            assertTrue(Robolectric.buildActivity(WXPayEntryActivity.class, answer).setup().get().isFinishing());
            assertEquals("javascript:payResult()", page.js());
        }
    }

    @Test
    public void startNaviPlansAndStartsADriveBetweenThePoints() {
        // Arguments are start longitude, start latitude, end longitude and end latitude, as the
        // path assertions show.
        page.api().startNavi("116.39", "39.90", "116.40", "39.91");
        Intent intent = page.nextStarted();
        assertEquals(NaviActivity.class.getName(), intent.getComponent().getClassName());
        NaviActivity navi = Robolectric.buildActivity(NaviActivity.class, intent).setup().get();
        AMapNaviPath path = AMapNavi.getInstance(navi).getNaviPath();
        assertEquals(39.90, path.getStartPoint().getLatitude(), 1e-9);
        assertEquals(116.39, path.getStartPoint().getLongitude(), 1e-9);
        assertEquals(39.91, path.getEndPoint().getLatitude(), 1e-9);
        assertEquals(116.40, path.getEndPoint().getLongitude(), 1e-9);
        assertEquals(NaviType.GPS, AMapNavi.getInstance(navi).getNaviType());

        // A start longitude that is not a number starts no activity.
        page.api().startNavi("east", "39.90", "116.40", "39.91");
        assertNull(page.nextStarted());
    }

    @Test
    public void aPdfLinkOpensTheReaderWhichShowsEachPage() throws Exception {
        ByteArrayOutputStream pdf = new ByteArrayOutputStream();
        // Builds a two-page PDF, each page with a 300×400 rectangle filled at the origin, which
        // PDF places at the bottom left.
        try (PDDocument document = new PDDocument()) {
            for (int i = 0; i < 2; i++) {
                PDPage pdfPage = new PDPage();
                document.addPage(pdfPage);
                try (PDPageContentStream content = new PDPageContentStream(document, pdfPage)) {
                    content.addRect(0, 0, 300, 400);
                    content.fill();
                }
            }
            document.save(pdf);
        }
        String url = serve("/rules.pdf", pdf.toByteArray());
        // The WebViewClient takes over this PDF link, returning true, and starts the reader
        // instead of loading it.
        assertTrue(page.shadow().getWebViewClient().shouldOverrideUrlLoading(page.web(), Page.request(url)));
        Intent intent = page.nextStarted();
        assertEquals(PDFReaderActivity.class.getName(), intent.getComponent().getClassName());

        PDFReaderActivity reader = Robolectric.buildActivity(PDFReaderActivity.class, intent).setup().get();
        LinearLayout pages = reader.findViewById(R.id.ll_pages);
        // Rendering completes later, so the test polls up to 100 × 50 ms, draining the looper each
        // time so page views get added, until both pages are present.
        for (int i = 0; i < 100 && pages.getChildCount() < 2; i++) {
            Thread.sleep(50);
            Page.idle();
        }
        assertEquals(2, pages.getChildCount());
        Bitmap first = ((BitmapDrawable) ((ImageView) pages.getChildAt(0)).getDrawable()).getBitmap();
        // the filled rectangle at the page's bottom left, white elsewhere
        assertEquals(0xff000000, first.getPixel(10, first.getHeight() - 10));
        assertEquals(0xffffffff, first.getPixel(first.getWidth() - 10, 10));
    }
}
