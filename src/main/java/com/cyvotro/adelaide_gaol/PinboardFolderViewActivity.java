/*
 * Renders the folder stored in appglobals.selectedPinboardItem. It shows a header thumbnail, a
 * title, an optional app number and summary, an HTML caption in a WebView, and up to four
 * horizontal strips of child thumbnails. Each optional section is hidden first and shown again
 * only when its data exists. Non-empty strips fill the four fixed strip layouts in order, and each
 * child becomes a 400x400 ImageView tagged with its ElockerItem. Tapping a thumbnail stores its
 * item globally and opens PinboardItemViewActivity.
 */
package com.cyvotro.adelaide_gaol;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cyvotro.adelaide_gaol.globals.ApplicationGlobals;
import com.cyvotro.adelaide_gaol.item_models.ElockerItem;
import com.cyvotro.adelaide_gaol.item_models.PinboardItemStrip;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

public class PinboardFolderViewActivity extends AppCompatActivity implements View.OnClickListener {

    private final String TAG = "PinboardFolderActivity";
    private ApplicationGlobals appglobals;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        appglobals = (ApplicationGlobals) getApplication();

        if (appglobals.siteBeaconList == null) {
            Intent i = new Intent(this, VideoSplashActivity.class);
            startActivity(i);
            finish();
            // Returning here stops onCreate before the layout is set, so none of the view lookups
            // below run after the redirect.
            return;
        }

        setContentView(R.layout.pinboard_folder_view);

        LinearLayout layoutOne = (LinearLayout) findViewById(R.id.layoutOne);
        layoutOne.setVisibility(View.GONE);
        LinearLayout layoutTwo = (LinearLayout) findViewById(R.id.layoutTwo);
        layoutTwo.setVisibility(View.GONE);
        LinearLayout layoutThree = (LinearLayout) findViewById(R.id.layoutThree);
        layoutThree.setVisibility(View.GONE);
        LinearLayout layoutFour = (LinearLayout) findViewById(R.id.layoutFour);
        layoutFour.setVisibility(View.GONE);

        LinearLayout layoutLinearOneStrip = (LinearLayout) findViewById(R.id.layoutOneItems);
        LinearLayout layoutLinearTwoStrip = (LinearLayout) findViewById(R.id.layoutTwoItems);
        LinearLayout layoutLinearThreeStrip = (LinearLayout) findViewById(R.id.layoutThreeItems);
        LinearLayout layoutLinearFourStrip = (LinearLayout) findViewById(R.id.layoutFourItems);

        TextView txtTitle = (TextView) findViewById(R.id.txtTitle);

        TextView txtAppNo = (TextView) findViewById(R.id.txtAppNo);
        txtAppNo.setVisibility(View.GONE);

        TextView txtSummary = (TextView) findViewById(R.id.txtSummary);
        txtSummary.setVisibility(View.GONE);

        WebView webViewCaption = (WebView) findViewById(R.id.webViewCaption);
        webViewCaption.setVisibility(View.GONE);

        ImageView imgHeaderThumb = (ImageView) findViewById(R.id.imgHeaderThumb);
        imgHeaderThumb.setVisibility(View.GONE);

        // Both null and empty preview URLs leave the header thumbnail hidden.
        if (appglobals.selectedPinboardItem.getPreviewUrl() != null && !appglobals.selectedPinboardItem.getPreviewUrl().isEmpty()) {
            Picasso.with(this).load(appglobals.selectedPinboardItem.getPreviewUrl()).into(imgHeaderThumb);
            imgHeaderThumb.setVisibility(View.VISIBLE);
        }

        // Without templateData the title keeps its layout text, and the app number, summary and
        // caption stay hidden.
        if (appglobals.selectedPinboardItem.templateData != null) {

            txtTitle.setText(appglobals.selectedPinboardItem.templateData.getTitle());

            if (appglobals.selectedPinboardItem.templateData.getAppNo() != null) {

                txtAppNo.setText(appglobals.selectedPinboardItem.templateData.getAppNo());
                txtAppNo.setVisibility(View.VISIBLE);

            }

            if (appglobals.selectedPinboardItem.templateData.getSummary() != null) {

                txtSummary.setText(appglobals.selectedPinboardItem.templateData.getSummary());
                txtSummary.setVisibility(View.VISIBLE);

            }

            // A non-empty caption replaces the summary: the WebView is shown and txtSummary hidden
            // again, even if it was filled just above.
            if (!appglobals.selectedPinboardItem.templateData.getCaption().isEmpty()) {

                // Load Caption into WebView if available
                StringBuilder webviewHTML = new StringBuilder();
                webviewHTML.append("<HTML>");
                webviewHTML.append("<HEAD>");
                webviewHTML.append("<LINK href=\"nms-styles.css\" type=\"text/css\" rel=\"stylesheet\"/>");
                webviewHTML.append("</HEAD>");
                webviewHTML.append("<body>");
                webviewHTML.append(appglobals.selectedPinboardItem.templateData.getCaption());
                webviewHTML.append("</body>");
                webviewHTML.append("</HTML>");
                // With this base URL the relative nms-styles.css link resolves against the app's
                // assets folder.
                webViewCaption.loadDataWithBaseURL("file:///android_asset/", webviewHTML.toString(), "text/html", "utf-8", null);
                webViewCaption.setBackgroundColor(Color.TRANSPARENT);
                webViewCaption.setVisibility(View.VISIBLE);
                txtSummary.setVisibility(View.GONE);

            }
        }

        //============ Attractions Strips Template ====================================================//

        int stripIterationCount = 1;
        ArrayList<PinboardItemStrip> stripItemList = appglobals.selectedPinboardItem.getStripItemsList();
        if (!stripItemList.isEmpty()) {
            for (PinboardItemStrip currentStripItem : stripItemList) {

                // Strips with no children are skipped without advancing stripIterationCount, so
                // the next non-empty strip takes the same slot. For example, strips A (3
                // children), B (0) and C (2) put A in slot 1 and C in slot 2.
                if (!currentStripItem.getChildItems().isEmpty()) {

                    // Add attraction items to their respective layouts
                    LinearLayout currentStripLayoutView = null;

                    // Show the heading and layout for this strip
                        switch (stripIterationCount) {
                            // Slots 1 to 4 map to the fixed layouts. A fifth non-empty strip
                            // matches no case, so it leaves currentStripLayoutView null and is not
                            // shown.
                            case 1:

                                currentStripLayoutView = layoutLinearOneStrip;

                                TextView textOneHeading = (TextView) findViewById(R.id.textOneHeading);
                                textOneHeading.setText(currentStripItem.getName());

                                layoutOne.setVisibility(View.VISIBLE);

                                break;

                            case 2:

                                currentStripLayoutView = layoutLinearTwoStrip;

                                TextView textTwoHeading = (TextView) findViewById(R.id.textTwoHeading);
                                textTwoHeading.setText(currentStripItem.getName());

                                layoutTwo.setVisibility(View.VISIBLE);

                                break;

                            case 3:

                                currentStripLayoutView = layoutLinearThreeStrip;

                                TextView textThreeHeading = (TextView) findViewById(R.id.textThreeHeading);
                                textThreeHeading.setText(currentStripItem.getName());

                                layoutThree.setVisibility(View.VISIBLE);

                                break;

                            case 4:

                                currentStripLayoutView = layoutLinearFourStrip;

                                TextView textFourHeading = (TextView) findViewById(R.id.textFourHeading);
                                textFourHeading.setText(currentStripItem.getName());

                                layoutFour.setVisibility(View.VISIBLE);

                                break;
                        }

                    if (currentStripLayoutView != null) {

                        ArrayList<ElockerItem> childItems = currentStripItem.getChildItems();
                        for (ElockerItem stripItemItem: childItems) {

                            LinearLayout.LayoutParams lparams;

                            // These sizes and margins are raw pixels, not dp, so the thumbnails
                            // look smaller on denser screens.
                            lparams = new LinearLayout.LayoutParams(400, 400);
                            lparams.setMargins(20, 0, 20, 20);

                            ImageView currentAttractionStripItemImageView = new ImageView(this);
                            // The placeholder background stays visible while Picasso loads, and
                            // stays on its own when there is no preview URL.
                            currentAttractionStripItemImageView.setBackgroundResource(R.drawable.icon_image);
                            // The tag carries the child ElockerItem so that onClick can read it
                            // back.
                            currentAttractionStripItemImageView.setTag(stripItemItem);

                            if (stripItemItem.getPreviewUrl() != null && !stripItemItem.getPreviewUrl().isEmpty()) {
                                // fit() waits until the view has been measured, which the fixed
                                // 400x400 layout params make possible.
                                Picasso.with(this).load(stripItemItem.getPreviewUrl()).fit().centerCrop().into(currentAttractionStripItemImageView);
                            }

                            currentAttractionStripItemImageView.setOnClickListener(this);
                            currentAttractionStripItemImageView.setLayoutParams(lparams);

                            currentStripLayoutView.addView(currentAttractionStripItemImageView);
                        }

                    }

                    // Iterate strip count
                    stripIterationCount += 1;

                }
            }
        }
    }



    // Click strip attraction item
    @Override
    public void onClick(View v) {

        // In this screen only strip thumbnails get this listener, and each one carries an
        // ElockerItem tag.
        appglobals.selectedPinboardItem = (ElockerItem) v.getTag();

        Intent i = new Intent(this, PinboardItemViewActivity.class);
        startActivity(i);
        overridePendingTransition(R.anim.slide_in_right, R.anim.stay_still);
    }



    // Banner buttons helper method
    // Central onClick Event Handler (mainly for layout containers)
    public void itemSelected(View v) {

        switch (v.getId()) {

            // Banner Back Button and Icon
            case R.id.imageBackButton:

                finish();
                // Runs after finish so the folder slides out to the right while the previous
                // screen stays still.
                overridePendingTransition(R.anim.stay_still, R.anim.slide_out_right);
                break;
        }
    }
}
