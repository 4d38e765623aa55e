/*
 * Builds the HTML for a section page by putting JSON in place of the template's "{jsonStr}"
 * marker. The two template flags, fetchData and ignoreCategory, together with whether a category
 * ID was given, decide which JSON is used. The options are the skeleton array, the full loaded
 * data, or one matched category. After that, a device-ID script and, when the user settings have a
 * localization URL, a localization script are inserted before "</head>". The method returns ""
 * when the template has no section settings or fetchData is empty. It also returns "" when no
 * branch matches or a JSONException is thrown before any template text is set.
 */
package com.garlalix.defaultapp.io;

import android.app.Activity;
import android.text.TextUtils;

import com.garlalix.android.lib.R;
import com.garlalix.defaultapp.GarlalixCruzActivity;
import com.garlalix.defaultapp.dto.Template;
import com.garlalix.defaultapp.manager.BaseManager;
import com.garlalix.defaultapp.manager.FileSystemJsonManager;
import com.garlalix.defaultapp.manager.TemplateManager;
import com.garlalix.defaultapp.manager.UserSettingManager;
import com.garlalix.defaultapp.util.Utility;
import com.garlalix.model.ModelFactory;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SectionHTMLJSONMerger extends BaseManager {

    /**
     * Dereferenced on every use, so createAndMergeSectionPage must run while the activity is still
     * alive.
     */
    private WeakReference<Activity> mActivity;

    private ArrayList<String> paths;

    private static final String TAG = SectionHTMLJSONMerger.class.getSimpleName();
    private static final String SKELETON = "skeleton";
    private static final String TRUE = "true";
    /**
     * Flags are compared ignoring case, so "True" or "FALSE" match. Any other text matches no
     * branch and leaves the result "".
     */
    private static final String FALSE = "false";

    public SectionHTMLJSONMerger(Activity activity) {
        mActivity = new WeakReference<>(activity);
        paths = new ArrayList<>();
    }

    public String createAndMergeSectionPage(String categoryJsonId) {
        // The template's data holds the "{jsonStr}" marker. String.replace swaps every occurrence
        // of it, not just the first.
        Template template = TemplateManager.getInstance(mActivity.get()).getSectionTemplate();
        String htmlJsonMerged = "";
        try {
            // If json settings is not present do nothing.

            if (template.sectionSetting != null) {
                if (!TextUtils.isEmpty(template.sectionSetting.fetchData)) {
                    // fetchData false, ignoreCategory false, no category: the page gets the whole
                    // skeleton array.
                    if (template.sectionSetting.fetchData.equalsIgnoreCase(FALSE) && template.sectionSetting.ignoreCategory.equalsIgnoreCase(FALSE) && TextUtils.isEmpty(categoryJsonId)) { // With fetch data false Only use skeletonJSON

                        String mergedJsonStr = ModelFactory.getModelInstance(mActivity.get()).getJSONSkeletonArray().toString();
                        htmlJsonMerged = template.data.replace("{jsonStr}", mergedJsonStr);

                    } else if (template.sectionSetting.fetchData.equalsIgnoreCase(FALSE) && template.sectionSetting.ignoreCategory.equalsIgnoreCase(FALSE) && !TextUtils.isEmpty(categoryJsonId)) {
                        JSONObject response = null;
                        boolean iterate = false;
                        JSONArray skeletonJSON = ModelFactory.getModelInstance(mActivity.get()).getJSONSkeletonArray();

                        // Finds the category with this ID in the skeleton; a null response leaves
                        // the result "".
                        response = FileSystemJsonManager.getInstance(mActivity.get()).getJsonDataForMerging(skeletonJSON, categoryJsonId, iterate);

                        if (response != null) {
                            // Only the matched category's "subcats" array is used. If that key is
                            // missing, getJSONArray throws, the catch is reached and the method
                            // returns "".
                            String mergedJsonStr = response.getJSONArray("subcats").toString();
                            htmlJsonMerged = template.data.replace("{jsonStr}", mergedJsonStr);
                        }


                    } else if (template.sectionSetting.fetchData.equalsIgnoreCase(FALSE) && template.sectionSetting.ignoreCategory.equalsIgnoreCase(TRUE)) {

                        // With ignoreCategory true and fetchData false, the whole skeleton is used
                        // whether or not a category ID was given.
                        String mergedJsonStr = ModelFactory.getModelInstance(mActivity.get()).getJSONSkeletonArray().toString();
                        htmlJsonMerged = template.data.replace("{jsonStr}", mergedJsonStr);

                    } else if (template.sectionSetting.fetchData.equalsIgnoreCase(FALSE) && template.sectionSetting.ignoreCategory.equalsIgnoreCase(TRUE)) {
                        //Use skeleton irrespective of cat

                        String mergedJsonStr = FileSystemJsonManager.getInstance(mActivity.get()).getJSONSkeletonArray().toString();
                        htmlJsonMerged = template.data.replace("{jsonStr}", mergedJsonStr);

                    } else if (template.sectionSetting.fetchData.equalsIgnoreCase(TRUE) && template.sectionSetting.ignoreCategory.equalsIgnoreCase(FALSE) && TextUtils.isEmpty(categoryJsonId)) {// Entire JSON

                        // fetchData true, ignoreCategory false, no category: the full loaded data
                        // array.
                        String jsonStr = ModelFactory.getModelInstance(mActivity.get()).getJsonArray().toString();
                        htmlJsonMerged = template.data.replace("{jsonStr}", jsonStr);

                    } else if (template.sectionSetting.fetchData.equalsIgnoreCase(TRUE) && template.sectionSetting.ignoreCategory.equalsIgnoreCase(FALSE) && !TextUtils.isEmpty(categoryJsonId)) { // Only selected category JSON

                        JSONObject response = null;
                        String mergedJsonStr = null;
                        boolean iterate = false;
                        JSONArray jsonArray = ModelFactory.getModelInstance(mActivity.get()).getJsonArray();
                        // A null or empty data array is treated as nothing loaded yet.
                        if (jsonArray != null && jsonArray.length() > 0) {
                            response = FileSystemJsonManager.getInstance(mActivity.get()).getJsonDataForMerging(jsonArray, categoryJsonId, iterate);

                            // The whole matched object is used here, unlike the skeleton branch,
                            // which keeps only "subcats". A category not in the data leaves the
                            // result "", as there.
                            if (response != null) {
                                mergedJsonStr = response.toString();
                                htmlJsonMerged = template.data.replace("{jsonStr}", mergedJsonStr);
                            }
                        } else { // No data loaded yet, fall back to the category's skeleton

                            // Takes the single category object matching the ID from the skeleton
                            // instead of from the loaded data.
                            String skeletonJSONStr = FileSystemJsonManager
                                    .getInstance(mActivity.get()).getCategoryJSONByCatID(
                                            ModelFactory.getModelInstance(mActivity.get())
                                                    .getJSONSkeletonArray(), categoryJsonId).toString();
                            htmlJsonMerged = template.data.replace("{jsonStr}", skeletonJSONStr);
                        }


                    } else if (template.sectionSetting.fetchData.equalsIgnoreCase(TRUE) && template.sectionSetting.ignoreCategory.equalsIgnoreCase(TRUE) && TextUtils.isEmpty(categoryJsonId)) {// Entire JSON
                        // fetchData true and ignoreCategory true: this branch and the next both
                        // put in the full data, so a category ID changes nothing.
                        String jsonStr = ModelFactory.getModelInstance(mActivity.get()).getJsonArray().toString();
                        htmlJsonMerged = template.data.replace("{jsonStr}", jsonStr);

                    } else if (template.sectionSetting.fetchData.equalsIgnoreCase(TRUE) && template.sectionSetting.ignoreCategory.equalsIgnoreCase(TRUE) && !TextUtils.isEmpty(categoryJsonId)) { //Use JSON irrespective of  cat

                        String jsonStr = ModelFactory.getModelInstance(mActivity.get()).getJsonArray().toString();
                        htmlJsonMerged = template.data.replace("{jsonStr}", jsonStr);
                    }


                    // Adding deviceID in template html, passing it as a param here
                    htmlJsonMerged = htmlJsonMerged.replace("</head>", mActivity.get().getString(R.string.fetch_deviceId_script,
                            GarlalixCruzActivity.uniqueId) + " </head>");

                    /*
                     * If templateand json has Data localization objects adds the
                     * script to template to fetch those values into html
                     */
                    if (null != UserSettingManager.getInstance(mActivity.get()).getUserSettings().localizationUrl) {
                        // Goes in at the same "</head>", after the device script. For example,
                        // "<head>x</head>" becomes "<head>x<D> </head>" and then "<head>x<D>
                        // <L></head>".
                        htmlJsonMerged = htmlJsonMerged.replace("</head>", mActivity.get().getString(R.string.fetch_localize_message_script, Utility.getLocalizationData(mActivity.get())) + "</head>");
                    }
                }


            }

        } catch (JSONException e) {
        }
        // When the template has no "</head>", both script insertions do nothing and only the JSON
        // substitution remains.
        return htmlJsonMerged;
    }
}
