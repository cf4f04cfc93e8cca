/*
 * Downloads a PDF through an asynchronous OkHttp call and renders each page with PdfBox-Android on
 * the callback thread. Each page becomes a full-width ImageView appended to ll_pages. Only
 * showPage touches views, and it is posted with runOnUiThread, so pages appear one at a time in
 * page order. A download failure shows a toast, and so does a load or render error.
 */
package com.milevia.cityparking.activity;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.milevia.cityparking.R;
import com.tom_roush.pdfbox.android.PDFBoxResourceLoader;
import com.tom_roush.pdfbox.pdmodel.PDDocument;
import com.tom_roush.pdfbox.rendering.PDFRenderer;

import java.io.IOException;
import java.io.InputStream;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Downloads the PDF of the extra "url" and shows its pages one under another.
 */
public class PDFReaderActivity extends Activity {

    private LinearLayout ll_pages;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pdf_reader);
        ll_pages = findViewById(R.id.ll_pages);
        // PdfBox-Android needs its resources initialised before any document is loaded.
        PDFBoxResourceLoader.init(getApplicationContext());

        Request request = new Request.Builder().url(getIntent().getStringExtra("url")).get().build();
        new OkHttpClient().newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                runOnUiThread(() -> Toast.makeText(PDFReaderActivity.this, "文件下载失败", Toast.LENGTH_SHORT).show());
            }

            @Override
            public void onResponse(Call call, Response response) {
                // try-with-resources closes both the document and the body stream, even when
                // loading or rendering throws.
                try (InputStream in = response.body().byteStream(); PDDocument document = PDDocument.load(in)) {
                    PDFRenderer renderer = new PDFRenderer(document);
                    for (int i = 0; i < document.getNumberOfPages(); i++) {
                        // A scale of 1 renders at 72 dpi, so the scale is the screen density. For
                        // example, at density 2 a 612x792-point page becomes a 1224x1584-pixel
                        // bitmap.
                        Bitmap page = renderer.renderImage(i, getResources().getDisplayMetrics().density);
                        // page is a fresh effectively-final variable on each pass, so each posted
                        // lambda shows its own page.
                        runOnUiThread(() -> showPage(page));
                    }
                } catch (IOException e) {
                    // Load and render errors reuse the failure path, so a broken PDF shows the
                    // same toast as a failed download.
                    onFailure(call, e);
                }
            }
        });
    }

    private void showPage(Bitmap page) {
        ImageView imageView = new ImageView(this);
        // With adjustViewBounds, a match_parent width and a wrap_content height, the view keeps
        // the page's aspect ratio at full width.
        imageView.setAdjustViewBounds(true);
        imageView.setImageBitmap(page);
        ll_pages.addView(imageView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
    }
}
