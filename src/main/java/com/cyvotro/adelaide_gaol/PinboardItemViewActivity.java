package com.cyvotro.adelaide_gaol;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.cyvotro.adelaide_gaol.globals.ApplicationGlobals;
import com.cyvotro.adelaide_gaol.item_models.CaptureFavouriteObject;
import com.squareup.picasso.Picasso;

/**
 * Shows a single non-folder item: a header image, title, summary or HTML caption. The item can be
 * kept as a favourite, which then appears in the collection.
 */
public class PinboardItemViewActivity extends AppCompatActivity {

    private ApplicationGlobals appglobals;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        appglobals = (ApplicationGlobals) getApplication();

        // Without the beacon list, the shared state is not set up, so the user is sent back
        // through the splash screen. No item is selected then, so nothing else is set up.
        if (appglobals.siteBeaconList == null) {
            Intent i = new Intent(this, VideoSplashActivity.class);
            startActivity(i);
            finish();
            return;
        }

        setContentView(R.layout.pinboard_item_view);

        TextView txtTitle = (TextView) findViewById(R.id.txtTitle);

        TextView txtSummary = (TextView) findViewById(R.id.txtSummary);
        txtSummary.setVisibility(View.GONE);

        WebView webViewCaption = (WebView) findViewById(R.id.webViewCaption);
        webViewCaption.setVisibility(View.GONE);

        ImageView imgHeaderThumb = (ImageView) findViewById(R.id.imgHeaderThumb);
        imgHeaderThumb.setVisibility(View.GONE);

        // A missing preview arrives as the text "null"; the header thumbnail then stays hidden.
        String previewUrl = appglobals.selectedPinboardItem.getPreviewUrl();
        if (!"null".equals(previewUrl) && !previewUrl.isEmpty()) {
            Picasso.with(this).load(previewUrl).into(imgHeaderThumb);
            imgHeaderThumb.setVisibility(View.VISIBLE);
        }

        if (appglobals.selectedPinboardItem.templateData != null) {

            txtTitle.setText(appglobals.selectedPinboardItem.templateData.getTitle());

            if (appglobals.selectedPinboardItem.templateData.getSummary() != null) {

                txtSummary.setText(appglobals.selectedPinboardItem.templateData.getSummary());
                txtSummary.setVisibility(View.VISIBLE);

            }

            // A non-empty caption replaces the summary, as in the folder view.
            if (!appglobals.selectedPinboardItem.templateData.getCaption().isEmpty()) {

                // Load Caption into WebView if available
                StringBuilder webviewHTML = new StringBuilder();
                webviewHTML.append("<HTML>");
                webviewHTML.append("<HEAD>");
                // This relative stylesheet link resolves against the base URL passed to
                // loadDataWithBaseURL below.
                webviewHTML.append("<LINK href=\"nms-styles.css\" type=\"text/css\" rel=\"stylesheet\"/>");
                webviewHTML.append("</HEAD>");
                webviewHTML.append("<body>");
                webviewHTML.append(appglobals.selectedPinboardItem.templateData.getCaption());
                webviewHTML.append("</body>");
                webviewHTML.append("</HTML>");
                webViewCaption.loadDataWithBaseURL("file:///android_asset/", webviewHTML.toString(), "text/html", "utf-8", null);
                // Transparent, so the activity background shows behind the caption.
                webViewCaption.setBackgroundColor(Color.TRANSPARENT);
                webViewCaption.setVisibility(View.VISIBLE);
                txtSummary.setVisibility(View.GONE);

            }

        } else {

            // Without template data the file name, less its extension, is the title.
            txtTitle.setText(appglobals.checkAndTrimExtension(appglobals.selectedPinboardItem.getName()));

        }
    }



    // Banner buttons helper method
    // Central onClick Event Handler (mainly for layout containers)
    public void itemSelected(View v) {

        switch (v.getId()) {

            // Banner Back Button and Icon
            case R.id.imageBackButton:

                finish();
                overridePendingTransition(R.anim.stay_still, R.anim.slide_out_right);
                break;

            // Keep this item as a favourite in the collection
            case R.id.imageFavourite:

                if (new CaptureFavouriteObject(appglobals.selectedPinboardItem, appglobals.selectedTopicID)
                        .saveFavouriteObject(this))
                    Toast.makeText(this, R.string.favourite_saved, Toast.LENGTH_SHORT).show();
                break;
        }
    }
}
