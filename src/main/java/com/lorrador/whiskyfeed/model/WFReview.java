/*
 * Holds one user review of an expression: text, four flavour-axis scores, a rating, a location, a
 * photo URL and the author. fromJSON reads reviews from API objects and fills every field except
 * expression. toMap writes a review to a ContentValues row keyed by snake_case columns, with the
 * expression reduced to its id. getDebugReviews builds placeholder reviews.
 */
package com.lorrador.whiskyfeed.model;

import android.content.ContentValues;

import com.lorrador.whiskyfeed.http.WFHttpClient;

import java.util.ArrayList;
import java.util.Date;

import org.json.JSONObject;

public class WFReview {
    public Date createdAt;
    public String descriptionText;
    public double flavourDelicateToComplex;
    public double flavourDryToSweet;
    public double flavourLightToRich;
    public double flavourPeatedToUnpeated;
    public double locationLatitude;
    public double locationLongitude;
    public String locationName;
    public String photoUrl;
    public double rating;
    public int userId;
    public String username;
    public int id;
    public WFExpression expression;

    public static ArrayList<WFReview> getDebugReviews() {
        ArrayList<WFReview> reviews = new ArrayList<>();

        // Five reviews for i from 0 to 4, where rating, user id, id and both coordinates all equal
        // i, so ratings run from 0 to 4.
        for (int i = 0; i < 5; i++) {
            WFReview r = new WFReview();
            r.createdAt = new Date();
            r.descriptionText = "lorem ipsum description description";
            r.flavourDelicateToComplex = -0.6;
            r.flavourDryToSweet = -0.3;
            r.flavourLightToRich = 0.3;
            r.flavourPeatedToUnpeated = 0.6;
            r.locationLatitude = i;
            r.locationLongitude = i;
            r.locationName = "location number " + i;
            // An empty photo URL, the same value toMap writes in place of null.
            r.photoUrl = "";
            r.rating = i;
            r.userId = i;
            r.username = "user number " + i;
            // A blank expression with id 0, so toMap writes expression_id 0 for these reviews.
            r.expression = new WFExpression();
            r.id = i;

            reviews.add(r);
        }

        return reviews;
    }

    /**
     * Reads one review as account/reviews.json and expressions/{id}/reviews.json give it; the
     * expression is left for the caller to set.
     */
    public static WFReview fromJSON(JSONObject json) {
        WFReview review = new WFReview();
        // Missing keys do not throw: optInt gives 0, optString gives an empty string and optDouble
        // gives NaN, so a review without a rating has rating NaN rather than 0.
        review.id = json.optInt("id");
        review.createdAt = WFHttpClient.APIFormatToDate(json.optString("created_at"));
        // The API's body and member_name keys fill descriptionText and username.
        review.descriptionText = json.optString("body");
        review.flavourDelicateToComplex = json.optDouble("flavour_delicate_to_complex");
        review.flavourDryToSweet = json.optDouble("flavour_dry_to_sweet");
        review.flavourLightToRich = json.optDouble("flavour_light_to_rich");
        review.flavourPeatedToUnpeated = json.optDouble("flavour_peated_to_unpeated");
        review.locationLatitude = json.optDouble("location_latitude");
        review.locationLongitude = json.optDouble("location_longtitude");
        review.locationName = json.optString("location_name");
        review.photoUrl = json.optString("photo_url");
        review.rating = json.optDouble("rating");
        review.userId = json.optInt("user_id");
        review.username = json.optString("member_name");
        return review;
    }

    public ContentValues toMap() {
        ContentValues cv = new ContentValues();
        cv.put("created_at", createdAt.getTime() / 1000);
        cv.put("description_text", descriptionText);
        cv.put("id", id);
        cv.put("flavour_delicate_to_complex", flavourDelicateToComplex);
        cv.put("flavour_dry_to_sweet", flavourDryToSweet);
        cv.put("flavour_light_to_rich", flavourLightToRich);
        cv.put("flavour_peated_to_unpeated", flavourPeatedToUnpeated);
        cv.put("location_latitude", locationLatitude);
        cv.put("location_longitude", locationLongitude);
        cv.put("location_name", locationName);
        // A null photo URL is stored as an empty string, so the column gets text either way.
        cv.put("photo_url", photoUrl != null ? photoUrl : "");
        cv.put("rating", rating);
        cv.put("user_id", userId);
        cv.put("username", username);

        // With no expression attached, as after fromJSON, expression_id is left out of the row
        // rather than written as 0.
        if (expression != null) {
            cv.put("expression_id", expression.id);
        }

        return cv;
    }
}
