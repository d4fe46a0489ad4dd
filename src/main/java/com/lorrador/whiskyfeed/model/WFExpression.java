/*
 * Holds one whisky expression: text, image URLs, four flavour-axis scores, a rating and its
 * distillery, plus in-memory links to a favourite, a filter result and a shelf item. Three static
 * generators build placeholder lists of different sizes for debug screens. toMap flattens the
 * scalar fields into a ContentValues row whose only outward reference is the distillery id.
 */
package com.lorrador.whiskyfeed.model;

import android.content.ContentValues;

import java.util.ArrayList;
import java.util.Date;

public class WFExpression {
    public int age;
    public String descriptionImageUrl;
    public String descriptionText;
    public boolean isFeatured;
    public String featuredImageUrl;
    /**
     * Each flavour axis is a double between two named poles, and every debug entry sets the four
     * axes near -0.6, -0.3, 0.3 and 0.6 in this order.
     */
    public double flavourDelicateToComplex;
    public double flavourDryToSweet;
    public double flavourLightToRich;
    public double flavourPeatedToUnpeated;
    public String largeImageUrl;
    public String name;
    public double rating;
    public String thumbnailUrl;
    public Date updatedAt;
    public String variant;
    public WFDistillery distillery;
    public int id;
    /**
     * favourite, filterResult and myShelfItem are never written by toMap, and of the three only
     * the wishlist generator sets favourite.
     */
    public WFWhiskyFavourite favourite;
    public WFExpressionFilterResult filterResult;
    public WFMyShelfItem myShelfItem;
    public static ArrayList<WFExpression> generateDebugEntries() {
        ArrayList<WFExpression> results = new ArrayList<>();

        // Builds twenty entries for i from 0 to 19, and each one carries i in its text fields and
        // its distillery name.
        for (int i = 0; i < 20; i++) {
            WFExpression dummy = new WFExpression();
            dummy.age = i;
            dummy.descriptionImageUrl = "http://lorempixel.com/640/480/abstract/ " + i + "/";
            dummy.descriptionText = "here is some dummy text to go with item number " + i;
            // Every fourth entry is featured, which means i = 0, 4, 8, 12 and 16, or five of the
            // twenty.
            dummy.isFeatured = i % 4 == 0;
            dummy.featuredImageUrl = "http://lorempixel.com/640/480/abstract/ " + i + "/";
            dummy.flavourDelicateToComplex = -0.6f;
            dummy.flavourDryToSweet = -0.3f;
            dummy.flavourLightToRich = 0.3f;
            dummy.flavourPeatedToUnpeated = 0.6f;
            dummy.largeImageUrl = "http://lorempixel.com/640/480/abstract/ " + i + "/";
            dummy.name = "Expression name with number " + i;
            // The float cast keeps half steps: i = 3 gives 5.0 - 1.5 = 3.5, while integer division
            // would give 4. Ratings fall from 5.0 at i = 0 to -4.5 at i = 19.
            dummy.rating = 5.0f - ((float) i / 2);
            dummy.thumbnailUrl = "http://lorempixel.com/640/480/abstract/ " + i + "/";
            dummy.updatedAt = new Date();
            dummy.variant = "variant " + i;
            dummy.distillery = WFDistillery.getDebugDistillery(i);
            results.add(dummy);
        }

        return results;
    }

    public static ArrayList<WFExpression> generateDebugEntriesRated() {
        ArrayList<WFExpression> results = new ArrayList<>();

        // Steps by two below four, so only i = 0 and i = 2 run, giving two unfeatured entries
        // rated 5.0 and 4.0.
        for (int i = 0; i < 4; i += 2) {
            WFExpression dummy = new WFExpression();
            dummy.age = i;
            dummy.descriptionImageUrl = "http://lorempixel.com/640/480/abstract/ " + i + "/";
            dummy.descriptionText = "here is some dummy text to go with item number " + i;
            dummy.isFeatured = false;
            dummy.featuredImageUrl = "http://lorempixel.com/640/480/abstract/ " + i + "/";
            dummy.flavourDelicateToComplex = -0.6f;
            dummy.flavourDryToSweet = -0.3f;
            dummy.flavourLightToRich = 0.3f;
            dummy.flavourPeatedToUnpeated = 0.6f;
            dummy.largeImageUrl = "http://lorempixel.com/640/480/abstract/ " + i + "/";
            dummy.name = "Expression name with number " + i;
            dummy.rating = 5.0f - ((float) i / 2);
            dummy.thumbnailUrl = "http://lorempixel.com/640/480/abstract/ " + i + "/";
            dummy.updatedAt = new Date();
            dummy.variant = "variant " + i;
            dummy.distillery = WFDistillery.getDebugDistillery(i);
            results.add(dummy);
        }

        return results;
    }

    public static ArrayList<WFExpression> generateDebugEntriesWishlist() {
        ArrayList<WFExpression> results = new ArrayList<>();

        // Steps by three below thirty, giving ten entries for i = 0, 3, …, 27, rated 5.0 down to 5
        // - 13.5 = -8.5.
        for (int i = 0; i < 30; i += 3) {
            WFExpression dummy = new WFExpression();
            dummy.age = i;
            dummy.descriptionImageUrl = "http://lorempixel.com/640/480/abstract/ " + i + "/";
            dummy.descriptionText = "here is some dummy text to go with item number " + i;
            dummy.isFeatured = false;
            dummy.featuredImageUrl = "http://lorempixel.com/640/480/abstract/ " + i + "/";
            dummy.flavourDelicateToComplex = -0.6f;
            dummy.flavourDryToSweet = -0.3f;
            dummy.flavourLightToRich = 0.3f;
            dummy.flavourPeatedToUnpeated = 0.6f;
            dummy.largeImageUrl = "http://lorempixel.com/640/480/abstract/ " + i + "/";
            dummy.name = "Expression name with number " + i;
            dummy.rating = 5.0f - ((float) i / 2);
            dummy.thumbnailUrl = "http://lorempixel.com/640/480/abstract/ " + i + "/";
            dummy.updatedAt = new Date();
            dummy.variant = "variant " + i;
            dummy.distillery = WFDistillery.getDebugDistillery(i);
            // Each wishlist entry gets a debug favourite with the same number, but the favourite's
            // expression field is not pointed back at this entry.
            dummy.favourite = WFWhiskyFavourite.getDebugFavourite(i);
            results.add(dummy);
        }

        return results;
    }

    public ContentValues toMap() {
        ContentValues cv = new ContentValues();
        cv.put("age", age);
        cv.put("description_image_url", descriptionImageUrl);
        cv.put("description_text", descriptionText);
        // Stored as a Boolean, unlike the 1/0 integer that WFNewsFavourite writes.
        cv.put("featured", isFeatured);
        cv.put("featured_image_url", featuredImageUrl);
        cv.put("flavour_delicate_to_complex", flavourDelicateToComplex);
        cv.put("flavour_dry_to_sweet", flavourDryToSweet);
        cv.put("flavour_light_to_rich", flavourLightToRich);
        cv.put("flavour_peated_to_unpeated", flavourPeatedToUnpeated);
        cv.put("large_image_url", largeImageUrl);
        cv.put("name", name);
        cv.put("rating", rating);
        cv.put("thumbnail_url", thumbnailUrl);
        // updatedAt must be set. Milliseconds become whole seconds since the epoch, truncated, so
        // 1500 ms is stored as 1.
        cv.put("updated_at", updatedAt.getTime() / 1000);
        cv.put("variant", variant);
        cv.put("id", id);
        // distillery must be non-null, and only its id goes into this row.
        cv.put("distillery_id", distillery.id);
        return cv;
    }
}
