/*
 * Collects the values of a template's labelled fields from a plist array of dictionaries and hands
 * them out through getters. Each element is read as a dictionary with a "label" key, and its
 * "value" goes to the field matching that label. Unknown labels are skipped. The "Details" entry
 * also reads "isHtml" to decide whether its caption text is kept as HTML or converted.
 */
package com.cyvotro.adelaide_gaol.item_models;

import com.dd.plist.NSArray;
import com.dd.plist.NSDictionary;

public class TemplateData {

    public TemplateData(NSArray thisTemplateData) {

        // i runs from 1 to count and each read uses i - 1, so every element is visited once. When
        // a label appears twice, the later entry overwrites the earlier one.
        for (int i=1; i<=thisTemplateData.count(); i++) {
            // String.valueOf on a missing key gives the text "null", which matches no label, so
            // such an entry is ignored rather than failing.
            String labelCheck = String.valueOf(((NSDictionary) thisTemplateData.objectAtIndex(i - 1)).objectForKey("label"));
            if(labelCheck.equals("Title")) {
                title = String.valueOf(((NSDictionary)thisTemplateData.objectAtIndex(i-1)).objectForKey("value"));
            }else if(labelCheck.equals("Heading")) {
                heading = String.valueOf(((NSDictionary)thisTemplateData.objectAtIndex(i-1)).objectForKey("value"));
            }else if(labelCheck.equals("Summary")){
                summary = String.valueOf(((NSDictionary)thisTemplateData.objectAtIndex(i-1)).objectForKey("value"));
            }else if(labelCheck.equals("AppNo")){
                appNo = String.valueOf(((NSDictionary)thisTemplateData.objectAtIndex(i-1)).objectForKey("value"));
            }else if(labelCheck.equals("Map Summary")){
                mapSummary = String.valueOf(((NSDictionary)thisTemplateData.objectAtIndex(i-1)).objectForKey("value"));
            }else if(labelCheck.equals("Details")){
                caption = String.valueOf(((NSDictionary)thisTemplateData.objectAtIndex(i-1)).objectForKey("value"));
                // A missing "isHtml" key becomes "null", and Boolean.parseBoolean returns true
                // only for "true" in any case, so the caption is then treated as plain text.
                String isHtml = String.valueOf(((NSDictionary)thisTemplateData.objectAtIndex(i-1)).objectForKey("isHtml"));
                if(Boolean.parseBoolean(isHtml)) {
                    captionIsHtml = true;
                } else{
                    // In plain text, each carriage return becomes a <br/> tag, so "a\rb" becomes
                    // "a<br/>b".
                    caption = caption.replaceAll("\r", "<br/>");
                    captionIsHtml = false;
                }
            }

        }

    }

    public String getSummary() {
        return summary;
    }

    public String getTitle() {
        // The fallback order is title, then heading, then "". For example, with no "Title" entry
        // and a "Heading" of "Cells", this returns "Cells".
        if(title == null) {
            if (heading == null) {
                return "";
            }
            else {
                return heading;
            }
        }else{
            return title;
        }
    }

    public String getCaption() {
        return caption;
    }

    public boolean isCaptionIsHtml() {
        return captionIsHtml;
    }

    public String getAppNo() {
        return appNo;
    }

    public String getMapSummary() {
        return mapSummary;
    }

    private String heading, appNo, mapSummary;

    private boolean captionIsHtml;
    /**
     * Only caption is initialised to ""; summary and title stay null unless an entry sets them.
     */
    private String summary, title, caption = "";
}
