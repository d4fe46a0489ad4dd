/*
 * Keeps the app's local SQLite store of whiskies, distilleries, countries, shelf and wishlist
 * entries, reviews, news and the signed-in user, and turns its rows into model objects. One shared
 * Model, reached through getInstance, owns the schema and every read and write, and each method
 * fetches the helper's database on each call, so callers need no setup beyond holding the
 * instance. Reads follow the stored link ids by calling the other lookups in turn: an expression
 * loads its distillery, which loads its country. Most writes update the row matching the id column
 * and insert only when nothing matched. Timestamps are stored as whole seconds and become Date
 * objects on read, and marking a news article as a favourite also starts an HTTP request whose
 * reply fills in that favourite's full text.
 */
package com.lorrador.whiskyfeed.model;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.support.v4.app.FragmentActivity;
import android.widget.Toast;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.lorrador.whiskyfeed.http.WFHttpClient;
import com.lorrador.whiskyfeed.widgets.BalvenieSpinnerSourceItem;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import org.json.JSONObject;

/**
 * As an SQLiteOpenHelper subclass, the framework runs onCreate the first time the database file is
 * opened and then hands back the same open database from later getWritableDatabase calls.
 */
public class Model extends SQLiteOpenHelper {

	/**
	 * Table names that callers pass to countRowsInTable and emptyTable; they must match the create
	 * statements in onCreate.
	 */
	public static final String TABLE_COUNTRY = "country";
	public static final String TABLE_DISTILLERY = "distillery";
	public static final String TABLE_EXPRESSION = "expression";
	public static final String TABLE_EXPRESSION_FILTER_RESULT = "expression_filter_result";
	public static final String TABLE_MY_SHELF_ITEM = "my_shelf_item";
	public static final String TABLE_NEWS_ARTICLE = "news_article";
	public static final String TABLE_NEWS_FAVOURITE = "news_favourite";
	public static final String TABLE_NEWS_SOURCE = "news_source";
	public static final String TABLE_REVIEW = "review";
	public static final String TABLE_USER_ACCOUNT = "user_account";
	public static final String TABLE_WHISKY_FAVOURITE = "whisky_favourite";

	private static final String DATABASE_NAME = "WhiskyFeedDB";
	/**
	 * onCreate runs only when no database file exists yet, and onUpgrade is called only when this
	 * number is raised above the version stored in an existing file.
	 */
	private static final int DATABASE_VERSION = 1;

	/**
	 * Created lazily by getInstance, which has no locking, so the first call should come from a
	 * single thread.
	 */
	private static Model mInstance = null;

	public static Model getInstance(Context context) {
		if (mInstance == null) {
			// Wraps the application context rather than the caller's, so the helper never holds on
			// to an activity.
			mInstance = new Model(context.getApplicationContext());
		}
		return mInstance;
	}

	/**
	 * Constructor. Calls super ctor SQLiteOpenHelper.
	 * 
	 * @param context
	 *            The context used to open the database.
	 */
	public Model(Context context) {
		// A null cursor factory means SQLite's default cursor class is used.
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	/**
	 * Creates tables and indexes on a SQLiteDatabase.
	 * 
	 * @param database
	 *            The database to deploy the schema to.
	 */
	@Override
	public void onCreate(SQLiteDatabase database) {
		// Step 1, create the tables
		database.execSQL("create table country (_id integer primary key, id integer, country_code text not null, local_fqdn text not null, name string not null)");
		// In every table _id is the local SQLite row key, while id holds the separately assigned
		// identifier that lookups and updates match on; columns ending in _id store that id of the
		// linked row, not its _id.
		database.execSQL("create table distillery (_id integer primary key, id integer, name text not null, country_id integer)");
		// featured holds 0 or 1 and is read back as a boolean, updated_at holds seconds since the
		// epoch, and the four flavour columns are reals read back as doubles; text columns are not
		// null, so toMap must supply each of them or the insert fails.
		database.execSQL("create table expression (_id integer primary key, id integer, age integer, description_image_url text not null, description_text text not null, featured integer, featured_image_url text not null, flavour_delicate_to_complex real, flavour_dry_to_sweet real, flavour_light_to_rich real, flavour_peated_to_unpeated real, large_image_url text not null, name text not null, rating real, thumbnail_url text not null, updated_at integer, variant text not null, distillery_id integer, favourite_id integer, filter_result_id integer, my_shelf_item integer)");
		database.execSQL("create table expression_filter_result (_id integer primary key, id integer, order_index integer, expression_id integer)");
		// Links a shelf entry to an expression and optionally to a review, both by their id
		// values.
		database.execSQL("create table my_shelf_item (_id integer primary key, id integer, created_at integer, review_id integer, expression_id integer)");
		database.execSQL("create table news_article (_id integer primary key, id integer, date integer, description_text text not null, title text not null, url text not null, favourite_id integer, source_id integer)");
		// is_favourite holds 0 or 1; a favourite that is switched off keeps its row with the flag
		// at 0.
		database.execSQL("create table news_favourite (_id integer primary key, id integer, article_id integer, full_text text not null, is_favourite integer)");
		database.execSQL("create table news_source (_id integer primary key, id integer, bio text not null, country_code text not null, created_at integer, is_enabled integer, name text not null, url text not null)");
		database.execSQL("create table review (_id integer primary key, id integer, created_at integer, description_text string not null, flavour_delicate_to_complex real, flavour_dry_to_sweet real, flavour_light_to_rich real, flavour_peated_to_unpeated real, location_latitude real, location_longitude real, location_name text not null, photo_url text not null, rating real, user_id integer, username text not null, expression_id integer)");
		database.execSQL("create table user_account (_id integer primary key, id integer, country text not null, dob integer, email text not null, firstname text not null, lastname text not null, title text not null)");
		database.execSQL("create table whisky_favourite (_id integer primary key, id integer, comment text not null, created_at integer, expression_id integer)");

		// Step 2, create the indices
		database.execSQL("create index id_idx_country on country(id)");
		// Backs the country_code lookup in getCountry(String).
		database.execSQL("create index id_idx_2_country on country(country_code)");
		database.execSQL("create index id_idx_distillery on distillery(id)");
		// These id indexes back the id=? lookups and the update-by-id writes below.
		database.execSQL("create index id_idx_expression on expression(id)");
		database.execSQL("create index id_idx_expression_filter_result on expression_filter_result(id)");
		database.execSQL("create index id_idx_my_shelf_item on my_shelf_item(id)");
		database.execSQL("create index id_idx_news_article on news_article(id)");
		database.execSQL("create index id_idx_news_favourite on news_favourite(id)");
		database.execSQL("create index id_idx_news_source on news_source(id)");
		database.execSQL("create index id_idx_review on review(id)");
		database.execSQL("create index id_idx_user_account on user_account(id)");
		database.execSQL("create index id_idx_whisky_favourite on whisky_favourite(id)");

		// Speeds up the expression_id and review_id lookups used by doesMyShelfItemExist,
		// getReviewsForExpression, getIsFavourite and removeFavouriteForExpression.
		database.execSQL("create index id_idx_2_my_shelf_item on my_shelf_item(expression_id)");
		database.execSQL("create index id_idx_3_my_shelf_item on my_shelf_item(review_id)");
		database.execSQL("create index id_idx_2_review on review(expression_id)");
		database.execSQL("create index id_idx_2expression_filter_result on expression_filter_result(expression_id)");
		database.execSQL("create index id_idx_2news_article on news_article(favourite_id)");
		database.execSQL("create index id_idx_2whisky_favourite on whisky_favourite(expression_id)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {

	}

	/**
	 * select count(*) always yields exactly one row, so moveToFirst needs no check; tableName is
	 * placed straight into the SQL text, so it must be an actual table name such as one of the
	 * TABLE_ constants.
	 */
	public int countRowsInTable(Context context, String tableName) {
		SQLiteDatabase db = getWritableDatabase();
		Cursor countCursor = db.rawQuery("select count(*) from " + tableName, null);
		countCursor.moveToFirst();
		int numRows = countCursor.getInt(0);
		countCursor.close();
		return numRows;
	}

	/**
	 * Deletes the rows matching whereClause, with its ? placeholders filled from whereArgs; a null
	 * whereClause removes every row of the table.
	 */
	public void emptyTable(Context context, String tableName, String whereClause, String[] whereArgs) {
		SQLiteDatabase db = getWritableDatabase();
		db.delete(tableName, whereClause, whereArgs);
	}

	/**
	 * Updates the row whose id matches and inserts a new row only when no row matched, so saving
	 * the same expression id twice leaves one row carrying the later values.
	 */
	public void addOrUpdateExpression(Context context, WFExpression newExpression) {
		SQLiteDatabase db = getWritableDatabase();
		int rowsAffected = db.update(TABLE_EXPRESSION, newExpression.toMap(), "id=?", new String[] { "" + newExpression.id });

		if (rowsAffected == 0) {
			db.insert(TABLE_EXPRESSION, null, newExpression.toMap());
		}
	}

	/**
	 * A plain insert with no id check, so adding the same filter result twice stores two rows.
	 */
	public void addExpressionFilterResult(FragmentActivity activity, WFExpressionFilterResult newExpressionFilterResult) {
		SQLiteDatabase db = getWritableDatabase();
		db.insert(TABLE_EXPRESSION_FILTER_RESULT, null, newExpressionFilterResult.toMap());
	}

	/**
	 * Returns null when no row has this id, which the list readers use to drop entries pointing at
	 * expressions no longer stored; if several rows shared the id, the loop overwrites result and
	 * the last row wins.
	 */
	public WFExpression getExpressionForId(int expressionId) {
		SQLiteDatabase db = getWritableDatabase();
		WFExpression result = null;

		Cursor cursor = db.query(TABLE_EXPRESSION, null, "id=?", new String[] { "" + expressionId }, null, null, null);

		if (cursor != null && cursor.moveToFirst()) {
			do {
				result = new WFExpression();

				result.age = cursor.getInt(cursor.getColumnIndex("age"));
				result.descriptionImageUrl = cursor.getString(cursor.getColumnIndex("description_image_url"));
				result.descriptionText = cursor.getString(cursor.getColumnIndex("description_text"));
				result.isFeatured = cursor.getInt(cursor.getColumnIndex("featured")) > 0;
				result.featuredImageUrl = cursor.getString(cursor.getColumnIndex("featured_image_url"));
				result.flavourDelicateToComplex = cursor.getDouble(cursor.getColumnIndex("flavour_delicate_to_complex"));
				result.flavourDryToSweet = cursor.getDouble(cursor.getColumnIndex("flavour_dry_to_sweet"));
				result.flavourLightToRich = cursor.getDouble(cursor.getColumnIndex("flavour_light_to_rich"));
				result.flavourPeatedToUnpeated = cursor.getDouble(cursor.getColumnIndex("flavour_peated_to_unpeated"));
				result.largeImageUrl = cursor.getString(cursor.getColumnIndex("large_image_url"));
				result.name = cursor.getString(cursor.getColumnIndex("name"));
				result.rating = cursor.getDouble(cursor.getColumnIndex("rating"));
				result.thumbnailUrl = cursor.getString(cursor.getColumnIndex("thumbnail_url"));
				// updated_at is stored in seconds and multiplied by 1000 to get the milliseconds
				// Date expects, e.g. 1500 becomes 1,500,000; getLong makes the product a long, so
				// large values do not overflow.
				result.updatedAt = new Date(cursor.getLong(cursor.getColumnIndex("updated_at")) * 1000);
				result.variant = cursor.getString(cursor.getColumnIndex("variant"));
				result.id = cursor.getInt(cursor.getColumnIndex("id"));

				// Loads the linked distillery with a nested query; a missing distillery gives an
				// empty object, not null.
				result.distillery = getDistilleryForId(cursor.getInt(cursor.getColumnIndex("distillery_id")));
			} while (cursor.moveToNext());
		}
		cursor.close();

		return result;
	}

	/**
	 * Unlike getExpressionForId, this never returns null: with no matching row the caller gets a
	 * fresh WFDistillery with default field values, and each match costs an extra getCountry query
	 * for its country_id.
	 */
	public WFDistillery getDistilleryForId(int distilleryId) {
		SQLiteDatabase db = getWritableDatabase();
		WFDistillery result = new WFDistillery();

		Cursor cursor = db.query(TABLE_DISTILLERY, null, "id = ?", new String[] { "" + distilleryId }, null, null, null);

		if (cursor != null && cursor.moveToFirst()) {
			do {
				result.id = cursor.getInt(cursor.getColumnIndex("id"));
				result.country = getCountry(cursor.getInt(cursor.getColumnIndex("country_id")));
				result.name = cursor.getString(cursor.getColumnIndex("name"));
			} while (cursor.moveToNext());
		}
		cursor.close();

		return result;
	}

	/**
	 * Ordered by order_index, so the list keeps the stored ranking; each row costs an expression
	 * query plus that expression's distillery and country lookups.
	 */
	public ArrayList<WFExpressionFilterResult> getAllFilteredExpressions(Context context) {
		SQLiteDatabase db = getWritableDatabase();
		ArrayList<WFExpressionFilterResult> result = new ArrayList<WFExpressionFilterResult>();

		Cursor cursor = db.query(TABLE_EXPRESSION_FILTER_RESULT, null, null, null, null, null, "order_index");

		if (cursor != null && cursor.moveToFirst()) {
			do {
				WFExpressionFilterResult expressionFilterResult = new WFExpressionFilterResult();

				expressionFilterResult.id = cursor.getInt(cursor.getColumnIndex("id"));
				expressionFilterResult.index = cursor.getInt(cursor.getColumnIndex("order_index"));

				expressionFilterResult.expression = getExpressionForId(cursor.getInt(cursor.getColumnIndex("expression_id")));
				// Results whose expression row is gone are skipped, so the list can be shorter
				// than the table.
				if (expressionFilterResult.expression != null)
					result.add(expressionFilterResult);
			} while (cursor.moveToNext());
		}
		cursor.close();

		return result;
	}

	/**
	 * No orderBy is given, so expressions come back in whatever order SQLite yields them, and
	 * unlike the filtered list nothing is skipped.
	 */
	public ArrayList<WFExpression> getAllExpressions(Context context) {
		SQLiteDatabase db = getWritableDatabase();
		ArrayList<WFExpression> result = new ArrayList<WFExpression>();

		Cursor cursor = db.query(TABLE_EXPRESSION, null, null, null, null, null, null);

		if (cursor != null && cursor.moveToFirst()) {
			do {
				WFExpression expression = new WFExpression();

				// This column mapping repeats the one in getExpressionForId, so a new expression
				// column has to be read in both places.
				expression.age = cursor.getInt(cursor.getColumnIndex("age"));
				expression.descriptionImageUrl = cursor.getString(cursor.getColumnIndex("description_image_url"));
				expression.descriptionText = cursor.getString(cursor.getColumnIndex("description_text"));
				expression.isFeatured = cursor.getInt(cursor.getColumnIndex("featured")) > 0;
				expression.featuredImageUrl = cursor.getString(cursor.getColumnIndex("featured_image_url"));
				expression.flavourDelicateToComplex = cursor.getDouble(cursor.getColumnIndex("flavour_delicate_to_complex"));
				expression.flavourDryToSweet = cursor.getDouble(cursor.getColumnIndex("flavour_dry_to_sweet"));
				expression.flavourLightToRich = cursor.getDouble(cursor.getColumnIndex("flavour_light_to_rich"));
				expression.flavourPeatedToUnpeated = cursor.getDouble(cursor.getColumnIndex("flavour_peated_to_unpeated"));
				expression.largeImageUrl = cursor.getString(cursor.getColumnIndex("large_image_url"));
				expression.name = cursor.getString(cursor.getColumnIndex("name"));
				expression.rating = cursor.getDouble(cursor.getColumnIndex("rating"));
				expression.thumbnailUrl = cursor.getString(cursor.getColumnIndex("thumbnail_url"));
				expression.updatedAt = new Date(cursor.getLong(cursor.getColumnIndex("updated_at")) * 1000);
				expression.variant = cursor.getString(cursor.getColumnIndex("variant"));
				expression.id = cursor.getInt(cursor.getColumnIndex("id"));

				expression.distillery = getDistilleryForId(cursor.getInt(cursor.getColumnIndex("distillery_id")));

				result.add(expression);
			} while (cursor.moveToNext());
		}
		cursor.close();

		return result;
	}

	/**
	 * Insert only, with no id check, so calling it twice for one country stores two rows with the
	 * same id.
	 */
	public void addCountry(Context context, WFCountry newCountry) {
		SQLiteDatabase db = getWritableDatabase();
		db.insert(TABLE_COUNTRY, null, newCountry.toMap());
	}

	/**
	 * Builds spinner items for only the countries that at least one distillery refers to, in two
	 * steps: collect the distinct country_id values, then load the country rows whose id is among
	 * them.
	 */
	public ArrayList<BalvenieSpinnerSourceItem> getCountriesWithDistillery(String defaultOption) {
		SQLiteDatabase db = getWritableDatabase();
		ArrayList<BalvenieSpinnerSourceItem> result = new ArrayList<BalvenieSpinnerSourceItem>();

		// distinct set to true on the single country_id column returns each referenced country
		// once.
		Cursor cursor = db.query(true, TABLE_DISTILLERY, new String[] { "country_id" }, null, null, null, null, null, null);
		ArrayList<String> countryIds = new ArrayList<String>();

		// The loop is bounded by getCount rather than by moveToNext, so with zero rows it adds
		// nothing.
		cursor.moveToFirst();
		for (int i = 0; i < cursor.getCount(); i++) {
			countryIds.add(cursor.getString(0));
			cursor.moveToNext();
		}
		cursor.close();

		// Joins the ids with commas for the IN list, e.g. ids 3 and 7 give "3, 7" and the clause
		// becomes id IN (3, 7).
		StringBuilder countriesString = new StringBuilder();
		String loopDelim = "";
		for (String s : countryIds) {
			countriesString.append(loopDelim);
			countriesString.append(s);
			loopDelim = ", ";
		}

		cursor = db.query(TABLE_COUNTRY, null, "id IN (" + countriesString.toString() + ")", null, null, null, null);

		if (cursor != null && cursor.moveToFirst()) {
			do {
				WFCountry country = new WFCountry();

				country.id = cursor.getInt(cursor.getColumnIndex("id"));
				country.countryCode = cursor.getString(cursor.getColumnIndex("country_code"));
				country.localFqdn = cursor.getString(cursor.getColumnIndex("local_fqdn"));
				country.name = cursor.getString(cursor.getColumnIndex("name"));
				
				// Countries coded GB, US, FR or TW are inserted at the front, so they precede the
				// rest in the reverse of the order the query met them, e.g. rows FR, DE, GB give
				// [GB, FR, DE]; GB and TW are compared ignoring case, US and FR case-sensitively.
				if (country.countryCode.equalsIgnoreCase("GB") || country.countryCode.equals("US") || country.countryCode.equals("FR") || country.countryCode.equalsIgnoreCase("TW")) {
					result.add(0, country);
				} else {
					result.add(country);
				}
			} while (cursor.moveToNext());
		}
		cursor.close();

		// A non-null defaultOption adds a placeholder with id -1 and empty code at position 0,
		// ahead even of the preferred countries, e.g. [default, GB, FR, DE].
		if (defaultOption != null) {
			WFCountry newCountry = new WFCountry();
			newCountry.countryCode = "";
			newCountry.id = -1;
			newCountry.localFqdn = "";
			newCountry.name = defaultOption;

			result.add(0, newCountry);
		}

		return result;
	}

	/**
	 * Follows the same front-ordering and placeholder rules as getCountriesWithDistillery, but
	 * over every stored country.
	 */
	public ArrayList<BalvenieSpinnerSourceItem> getAllCountries(String defaultOption) {
		SQLiteDatabase db = getWritableDatabase();
		ArrayList<BalvenieSpinnerSourceItem> result = new ArrayList<BalvenieSpinnerSourceItem>();

		Cursor cursor = db.query(TABLE_COUNTRY, null, null, null, null, null, null);

		if (cursor != null && cursor.moveToFirst()) {
			do {
				WFCountry country = new WFCountry();

				country.id = cursor.getInt(cursor.getColumnIndex("id"));
				country.countryCode = cursor.getString(cursor.getColumnIndex("country_code"));
				country.localFqdn = cursor.getString(cursor.getColumnIndex("local_fqdn"));
				country.name = cursor.getString(cursor.getColumnIndex("name"));

				if (country.countryCode.equalsIgnoreCase("GB") || country.countryCode.equals("US") || country.countryCode.equals("FR") || country.countryCode.equalsIgnoreCase("TW")) {
					result.add(0, country);
				} else {
					result.add(country);
				}
			} while (cursor.moveToNext());
		}
		cursor.close();

		if (defaultOption != null) {
			WFCountry newCountry = new WFCountry();
			newCountry.countryCode = "";
			newCountry.id = -1;
			newCountry.localFqdn = "";
			newCountry.name = defaultOption;

			result.add(0, newCountry);
		}

		return result;
	}

	/**
	 * Updates the row with this id when there is one and inserts otherwise, so repeating the call
	 * does not create duplicate distilleries.
	 */
	public void addDistillery(Context context, WFDistillery newDistillery) {
		SQLiteDatabase db = getWritableDatabase();

		int rowsAffected = db.update(TABLE_DISTILLERY, newDistillery.toMap(), "id=?", new String[] { "" + newDistillery.id });
		if (rowsAffected == 0) {
			db.insert(TABLE_DISTILLERY, null, newDistillery.toMap());
		}
	}

	/**
	 * Returns an empty WFCountry, never null, when no row has this id; with several matches the
	 * last one wins.
	 */
	public WFCountry getCountry(int countryId) {
		SQLiteDatabase db = getWritableDatabase();
		WFCountry result = new WFCountry();

		Cursor cursor = db.query(TABLE_COUNTRY, null, "id = ?", new String[] { "" + countryId }, null, null, null);

		if (cursor != null && cursor.moveToFirst()) {
			do {
				result.id = cursor.getInt(cursor.getColumnIndex("id"));
				result.countryCode = cursor.getString(cursor.getColumnIndex("country_code"));
				result.localFqdn = cursor.getString(cursor.getColumnIndex("local_fqdn"));
				result.name = cursor.getString(cursor.getColumnIndex("name"));
			} while (cursor.moveToNext());
		}
		cursor.close();

		return result;
	}

	public WFCountry getCountry(String isoCode) {
		SQLiteDatabase db = getWritableDatabase();
		WFCountry result = new WFCountry();

		// SQLite's LIKE ignores ASCII case by default, so "gb" finds a GB row; the argument acts
		// as a pattern, so % or _ in it match as wildcards.
		Cursor cursor = db.query(TABLE_COUNTRY, null, "country_code LIKE ?", new String[] { "" + isoCode }, null, null, null);

		if (cursor != null && cursor.moveToFirst()) {
			do {
				result.id = cursor.getInt(cursor.getColumnIndex("id"));
				result.countryCode = cursor.getString(cursor.getColumnIndex("country_code"));
				result.localFqdn = cursor.getString(cursor.getColumnIndex("local_fqdn"));
				result.name = cursor.getString(cursor.getColumnIndex("name"));
			} while (cursor.moveToNext());
		}
		cursor.close();

		return result;
	}

	/**
	 * Sorted by name in SQL; the defaultOption placeholder is added afterwards at index 0 with id
	 * -1 and an empty WFCountry, so it stays first regardless of its text.
	 */
	public ArrayList<BalvenieSpinnerSourceItem> getAllDistilleries(String defaultOption) {
		SQLiteDatabase db = getWritableDatabase();
		ArrayList<BalvenieSpinnerSourceItem> result = new ArrayList<BalvenieSpinnerSourceItem>();

		Cursor cursor = db.query(TABLE_DISTILLERY, null, null, null, null, null, "name");

		if (cursor != null && cursor.moveToFirst()) {
			do {
				WFDistillery distillery = new WFDistillery();

				distillery.id = cursor.getInt(cursor.getColumnIndex("id"));
				// Each distillery costs one extra country query.
				distillery.country = getCountry(cursor.getInt(cursor.getColumnIndex("country_id")));
				distillery.name = cursor.getString(cursor.getColumnIndex("name"));

				result.add(distillery);
			} while (cursor.moveToNext());
		}
		cursor.close();

		if (defaultOption != null) {
			WFDistillery newDistillery = new WFDistillery();

			newDistillery.id = -1;
			newDistillery.name = defaultOption;
			newDistillery.country = new WFCountry();

			result.add(0, newDistillery);
		}

		return result;
	}

	/**
	 * Stores the account row and also saves its country under lda_saved_countryiso in the app's
	 * private preferences; commit writes synchronously before returning.
	 */
	public void addUserAccount(Context context, WFUserAccount newUserAccount) {
		SQLiteDatabase db = getWritableDatabase();
		db.insert(TABLE_USER_ACCOUNT, null, newUserAccount.toMap());
		
		SharedPreferences balvenieSettings = context.getSharedPreferences("com.lorrador.whiskyfeed.preferences", Context.MODE_PRIVATE);
		balvenieSettings.edit().putString("lda_saved_countryiso", newUserAccount.country).commit();
	}

	/**
	 * Signed-in state is just whether user_account holds any row at all.
	 */
	public boolean isLoggedIn(Context context) {
		boolean result = false;
		if (countRowsInTable(context, TABLE_USER_ACCOUNT) > 0) {
			result = true;
		}
		return result;
	}

	/**
	 * Shelf items come back oldest first by created_at; an item's review is null when review_id
	 * matches no review, and items whose expression row is missing are dropped.
	 */
	public ArrayList<WFMyShelfItem> getAllMyshelfItems(FragmentActivity activity) {
		SQLiteDatabase db = getWritableDatabase();
		ArrayList<WFMyShelfItem> result = new ArrayList<WFMyShelfItem>();

		Cursor cursor = db.query(TABLE_MY_SHELF_ITEM, null, null, null, null, null, "created_at");

		if (cursor != null && cursor.moveToFirst()) {
			do {
				WFMyShelfItem myShelfItem = new WFMyShelfItem();

				myShelfItem.id = cursor.getInt(cursor.getColumnIndex("id"));
				myShelfItem.createdAt = new Date(cursor.getLong(cursor.getColumnIndex("created_at")) * 1000);
				myShelfItem.review = getReview(cursor.getInt(cursor.getColumnIndex("review_id")));
				myShelfItem.expression = getExpressionForId(cursor.getInt(cursor.getColumnIndex("expression_id")));
				if (myShelfItem.expression != null)
					result.add(myShelfItem);
			} while (cursor.moveToNext());
		}
		cursor.close();

		return result;
	}

	/**
	 * Wishlist rows come back oldest first by created_at, dropping any whose expression row is
	 * missing.
	 */
	public ArrayList<WFWhiskyFavourite> getAllWishlistItems(FragmentActivity activity) {
		SQLiteDatabase db = getWritableDatabase();
		ArrayList<WFWhiskyFavourite> result = new ArrayList<WFWhiskyFavourite>();

		Cursor cursor = db.query(TABLE_WHISKY_FAVOURITE, null, null, null, null, null, "created_at");

		if (cursor != null && cursor.moveToFirst()) {
			do {
				WFWhiskyFavourite wishlistItem = new WFWhiskyFavourite();

				wishlistItem.id = cursor.getInt(cursor.getColumnIndex("id"));
				wishlistItem.createdAt = new Date(cursor.getLong(cursor.getColumnIndex("created_at")) * 1000);
				wishlistItem.comment = cursor.getString(cursor.getColumnIndex("comment"));

				wishlistItem.expression = getExpressionForId(cursor.getInt(cursor.getColumnIndex("expression_id")));

				if (wishlistItem.expression != null)
					result.add(wishlistItem);
			} while (cursor.moveToNext());
		}
		cursor.close();

		return result;
	}

	/**
	 * Keeps at most one shelf row per expression, inserting only when no row has this
	 * expression_id; newItem.expression must be non-null because its id is read first.
	 */
	public void addMyShelfItem(WFMyShelfItem newItem) {
		SQLiteDatabase db = getWritableDatabase();
		if (!doesMyShelfItemExist(newItem.expression.id))
			db.insert(TABLE_MY_SHELF_ITEM, null, newItem.toMap());
	}

	/**
	 * Any number of matching rows counts as true, since only getCount above zero is tested.
	 */
	public boolean doesMyShelfItemExist(int expressionId) {
		boolean result = false;
		SQLiteDatabase db = getWritableDatabase();

		Cursor cursor = db.query(TABLE_MY_SHELF_ITEM, null, "expression_id=?", new String[] { "" + expressionId }, null, null, null);

		if (cursor.getCount() > 0)
			result = true;

		cursor.close();

		return result;
	}

	/**
	 * There is no duplicate check, so repeated calls add several wishlist rows for one expression;
	 * the toast is shown only when a context is passed.
	 */
	public void addWishlistItem(Context context, WFWhiskyFavourite newItem) {
		SQLiteDatabase db = getWritableDatabase();
		db.insert(TABLE_WHISKY_FAVOURITE, null, newItem.toMap());

		if (context != null)
			Toast.makeText(context, "Added to your wishlist", Toast.LENGTH_LONG).show();
	}

	public void addReview(WFReview newReview) {
		SQLiteDatabase db = getWritableDatabase();
		db.insert(TABLE_REVIEW, null, newReview.toMap());
	}

	/**
	 * Newest first by created_at; every row shares expressionId, so the per-row expression lookup
	 * either keeps all reviews or, when that expression row is missing, drops them all.
	 */
	public ArrayList<WFReview> getReviewsForExpression(int expressionId) {
		SQLiteDatabase db = getWritableDatabase();
		ArrayList<WFReview> result = new ArrayList<WFReview>();

		Cursor cursor = db.query(TABLE_REVIEW, null, "expression_id=?", new String[] { "" + expressionId }, null, null, "created_at DESC");

		if (cursor != null && cursor.moveToFirst()) {
			do {
				WFReview myNewReview = new WFReview();

				myNewReview.id = cursor.getInt(cursor.getColumnIndex("id"));
				myNewReview.createdAt = new Date(cursor.getLong(cursor.getColumnIndex("created_at")) * 1000);
				myNewReview.descriptionText = cursor.getString(cursor.getColumnIndex("description_text"));
				myNewReview.flavourDelicateToComplex = cursor.getDouble(cursor.getColumnIndex("flavour_delicate_to_complex"));
				myNewReview.flavourDryToSweet = cursor.getDouble(cursor.getColumnIndex("flavour_dry_to_sweet"));
				myNewReview.flavourLightToRich = cursor.getDouble(cursor.getColumnIndex("flavour_light_to_rich"));
				myNewReview.flavourPeatedToUnpeated = cursor.getDouble(cursor.getColumnIndex("flavour_peated_to_unpeated"));
				myNewReview.locationLatitude = cursor.getDouble(cursor.getColumnIndex("location_latitude"));
				myNewReview.locationLongitude = cursor.getDouble(cursor.getColumnIndex("location_longitude"));
				myNewReview.locationName = cursor.getString(cursor.getColumnIndex("location_name"));
				myNewReview.photoUrl = cursor.getString(cursor.getColumnIndex("photo_url"));
				myNewReview.rating = cursor.getDouble(cursor.getColumnIndex("rating"));
				myNewReview.userId = cursor.getInt(cursor.getColumnIndex("user_id"));
				myNewReview.username = cursor.getString(cursor.getColumnIndex("username"));

				myNewReview.expression = getExpressionForId(cursor.getInt(cursor.getColumnIndex("expression_id")));

				if (myNewReview.expression != null)
					result.add(myNewReview);
			} while (cursor.moveToNext());
		}
		cursor.close();

		return result;
	}

	/**
	 * True when at least one wishlist row points at this expression; the orderBy does not change
	 * the answer.
	 */
	public boolean getIsFavourite(int expressionId) {
		SQLiteDatabase db = getWritableDatabase();
		boolean result = false;

		Cursor cursor = db.query(TABLE_WHISKY_FAVOURITE, null, "expression_id=?", new String[] { "" + expressionId }, null, null, "created_at");
		if (cursor != null && cursor.moveToFirst()) {
			result = true;
		}
		cursor.close();
		return result;
	}

	/**
	 * Reads only the first user_account row, with no ordering, and returns null when the table is
	 * empty; dob is stored in seconds like the other timestamps.
	 */
	public WFUserAccount getLoggedInUser() {
		SQLiteDatabase db = getWritableDatabase();
		WFUserAccount result = null;

		Cursor cursor = db.query(TABLE_USER_ACCOUNT, null, null, null, null, null, null);

		if (cursor != null && cursor.moveToFirst()) {
			result = new WFUserAccount();
			result.country = cursor.getString(cursor.getColumnIndex("country"));
			result.dob = new Date(cursor.getLong(cursor.getColumnIndex("dob")) * 1000);
			result.email = cursor.getString(cursor.getColumnIndex("email"));
			result.firstname = cursor.getString(cursor.getColumnIndex("firstname"));
			result.id = cursor.getInt(cursor.getColumnIndex("id"));
			result.lastname = cursor.getString(cursor.getColumnIndex("lastname"));
			result.title = cursor.getString(cursor.getColumnIndex("title"));
		}
		cursor.close();

		return result;
	}

	/**
	 * Only the first matching row is read, and ordering by created_at DESC makes that the newest
	 * when ids repeat; null comes back when nothing matches.
	 */
	public WFReview getReview(int reviewId) {
		SQLiteDatabase db = getWritableDatabase();
		WFReview result = null;

		Cursor cursor = db.query(TABLE_REVIEW, null, "id=?", new String[] { "" + reviewId }, null, null, "created_at DESC");

		if (cursor != null && cursor.moveToFirst()) {
			result = new WFReview();
			result.id = cursor.getInt(cursor.getColumnIndex("id"));
			result.createdAt = new Date(cursor.getLong(cursor.getColumnIndex("created_at")) * 1000);
			result.descriptionText = cursor.getString(cursor.getColumnIndex("description_text"));
			result.flavourDelicateToComplex = cursor.getDouble(cursor.getColumnIndex("flavour_delicate_to_complex"));
			result.flavourDryToSweet = cursor.getDouble(cursor.getColumnIndex("flavour_dry_to_sweet"));
			result.flavourLightToRich = cursor.getDouble(cursor.getColumnIndex("flavour_light_to_rich"));
			result.flavourPeatedToUnpeated = cursor.getDouble(cursor.getColumnIndex("flavour_peated_to_unpeated"));
			result.locationLatitude = cursor.getDouble(cursor.getColumnIndex("location_latitude"));
			result.locationLongitude = cursor.getDouble(cursor.getColumnIndex("location_longitude"));
			result.locationName = cursor.getString(cursor.getColumnIndex("location_name"));
			result.photoUrl = cursor.getString(cursor.getColumnIndex("photo_url"));
			result.rating = cursor.getDouble(cursor.getColumnIndex("rating"));
			result.userId = cursor.getInt(cursor.getColumnIndex("user_id"));
			result.username = cursor.getString(cursor.getColumnIndex("username"));

			result.expression = getExpressionForId(cursor.getInt(cursor.getColumnIndex("expression_id")));
		}
		cursor.close();
		return result;
	}

	/**
	 * Unlike addReview, this keeps a single row per review id by updating first and inserting only
	 * on a miss.
	 */
	public void addOrUpdateReview(WFReview review) {
		SQLiteDatabase db = getWritableDatabase();
		int rowsAffected = db.update(TABLE_REVIEW, review.toMap(), "id=?", new String[] { "" + review.id });

		if (rowsAffected == 0) {
			db.insert(TABLE_REVIEW, null, review.toMap());
		}
	}

	/**
	 * Deletes every wishlist row for the expression, so duplicates left by addWishlistItem all go
	 * at once.
	 */
	public void removeFavouriteForExpression(Context context, WFExpression expression) {
		SQLiteDatabase db = getWritableDatabase();
		db.delete(TABLE_WHISKY_FAVOURITE, "expression_id = ?", new String[] { "" + expression.id });
	}

	/**
	 * Updates the article row with this id when present and inserts otherwise, so saving an
	 * article again does not duplicate it.
	 */
	public void addOrUpdateArticle(Context context, WFNewsArticle newsArticle) {
		SQLiteDatabase db = getWritableDatabase();
		int rowsAffected = db.update(TABLE_NEWS_ARTICLE, newsArticle.toMap(), "id=?", new String[] { "" + newsArticle.id });

		if (rowsAffected == 0) {
			db.insert(TABLE_NEWS_ARTICLE, null, newsArticle.toMap());
		}
	}

	/**
	 * Returns articles newest first by date; when onlyEnabledSources is true, the enabled source
	 * ids are gathered first and articles whose source exists but is not enabled are skipped,
	 * while articles with no matching source row are kept.
	 */
	public ArrayList<WFNewsArticle> getAllNewsArticles(Context context, boolean onlyEnabledSources, boolean abbreviate) {
		SQLiteDatabase db = getWritableDatabase();
		ArrayList<WFNewsArticle> result = new ArrayList<WFNewsArticle>();

		ArrayList<Integer> enabledSources = null;
		if (onlyEnabledSources) {
			ArrayList<WFNewsSource> list = getAllNewsSources(true);
			enabledSources = new ArrayList<Integer>();

			for (WFNewsSource item : list) {
				enabledSources.add(item.id);
			}
		}

		Cursor cursor = db.query(TABLE_NEWS_ARTICLE, null, null, null, null, null, "date DESC");
		if (cursor != null) {
			SimpleDateFormat df = new SimpleDateFormat("dd MMM yyyy", Locale.UK);

			if (cursor.moveToFirst()) {
				do {
					WFNewsArticle article = new WFNewsArticle();

					article.source = getNewsSource(cursor.getInt(cursor.getColumnIndex("source_id")));

					// continue inside a do-while still evaluates the moveToNext condition, so
					// skipping an article moves on to the next row.
					if (onlyEnabledSources && (enabledSources != null && article.source != null && !enabledSources.contains(article.source.id)))
						continue;

					article.date = new Date(cursor.getLong(cursor.getColumnIndex("date")) * 1000);
					article.descriptionText = cursor.getString(cursor.getColumnIndex("description_text"));

					// abbreviate cuts descriptions longer than 75 characters to their first 75,
					// e.g. a 120-character text becomes 75; shorter text is left whole.
					if (abbreviate && article.descriptionText.length() > 75)
						article.descriptionText = article.descriptionText.substring(0, 75);

					article.id = cursor.getInt(cursor.getColumnIndex("id"));
					article.title = cursor.getString(cursor.getColumnIndex("title"));
					article.url = cursor.getString(cursor.getColumnIndex("url"));
					if (article.source != null) {
						// A precomputed label of the source name, its country code in brackets,
						// and the date as day, short month name and four-digit year in UK English.
						article.cacheSourceCountryDate = article.source.name + " (" + article.source.countryCode + ") - " + df.format(article.date);
					} else {
						article.cacheSourceCountryDate = "";
					}

					// favouriteId and isFavourite come from the news_favourite row, falling back
					// to -1 and false for an article never favourited; an unfavourited article
					// keeps its row and reads false.
					WFNewsFavourite fav = getNewsFavouriteForArticle(article.id);
					if (fav == null) {
						article.favouriteId = -1;
						article.isFavourite = false;
					} else {
						article.favouriteId = fav.id;
						article.isFavourite = fav.isFavourite;
					}

					result.add(article);
				} while (cursor.moveToNext());
			}
		}
		cursor.close();

		return result;
	}

	/**
	 * Returns null when no source has this id, and both article readers check for that before
	 * building their labels.
	 */
	public WFNewsSource getNewsSource(int sourceId) {
		SQLiteDatabase db = getWritableDatabase();
		WFNewsSource result = null;

		Cursor cursor = db.query(TABLE_NEWS_SOURCE, null, "id=?", new String[] { "" + sourceId }, null, null, "created_at");

		if (cursor != null && cursor.moveToFirst()) {
			result = new WFNewsSource();
			result.bio = cursor.getString(cursor.getColumnIndex("bio"));
			result.countryCode = cursor.getString(cursor.getColumnIndex("country_code"));
			result.createdAt = new Date(cursor.getLong(cursor.getColumnIndex("created_at")) * 1000);
			result.id = cursor.getInt(cursor.getColumnIndex("id"));
			result.isEnabled = (cursor.getInt(cursor.getColumnIndex("is_enabled")) > 0);
			result.name = cursor.getString(cursor.getColumnIndex("name"));
			result.url = cursor.getString(cursor.getColumnIndex("url"));
		}
		cursor.close();
		return result;
	}

	public void addNewsSource(WFNewsSource source) {
		SQLiteDatabase db = getWritableDatabase();
		db.insert(TABLE_NEWS_SOURCE, null, source.toMap());
	}

	/**
	 * Also loads the full, unabbreviated article through getNewsArticle; returns null when the
	 * article was never favourited.
	 */
	public WFNewsFavourite getNewsFavouriteForArticle(int articleId) {
		SQLiteDatabase db = getWritableDatabase();
		WFNewsFavourite result = null;

		Cursor cursor = db.query(TABLE_NEWS_FAVOURITE, null, "article_id=?", new String[] { "" + articleId }, null, null, null);

		if (cursor != null && cursor.moveToFirst()) {
			result = new WFNewsFavourite();
			result.article = getNewsArticle(cursor.getInt(cursor.getColumnIndex("article_id")));
			result.fullText = cursor.getString(cursor.getColumnIndex("full_text"));
			result.id = cursor.getInt(cursor.getColumnIndex("id"));
			result.isFavourite = (cursor.getInt(cursor.getColumnIndex("is_favourite")) > 0);
		}
		cursor.close();
		return result;
	}

	/**
	 * Only rows with is_favourite above 0 are read, so favourites switched off by
	 * setArticleIsNotFavourite are left out even though their rows remain.
	 */
	public ArrayList<WFNewsFavourite> getAllNewsFavourites(boolean abbreviate) {
		SQLiteDatabase db = getWritableDatabase();
		ArrayList<WFNewsFavourite> result = new ArrayList<WFNewsFavourite>();

		Cursor cursor = db.query(TABLE_NEWS_FAVOURITE, null, "is_favourite > ?", new String[] { "0" }, null, null, null);

		if (cursor != null && cursor.moveToFirst()) {
			do {
				WFNewsFavourite newsFavourite = new WFNewsFavourite();
				newsFavourite.article = getNewsArticle(cursor.getInt(cursor.getColumnIndex("article_id")), abbreviate);
				newsFavourite.fullText = cursor.getString(cursor.getColumnIndex("full_text"));
				newsFavourite.id = cursor.getInt(cursor.getColumnIndex("id"));
				newsFavourite.isFavourite = (cursor.getInt(cursor.getColumnIndex("is_favourite")) > 0);

				result.add(newsFavourite);
			} while (cursor.moveToNext());
		}
		cursor.close();
		return result;
	}

	/**
	 * Keeps the full description by default.
	 */
	public WFNewsArticle getNewsArticle(int articleId) {
		return getNewsArticle(articleId, false);
	}

	/**
	 * Returns null when no article has this id; here favouriteId is taken from the article's own
	 * favourite_id column, whereas getAllNewsArticles takes it from the news_favourite row.
	 */
	public WFNewsArticle getNewsArticle(int articleId, boolean abbreviate) {
		SQLiteDatabase db = getWritableDatabase();

		Cursor cursor = db.query(TABLE_NEWS_ARTICLE, null, "id=?", new String[] { "" + articleId }, null, null, null);

		if (cursor != null) {
			SimpleDateFormat df = new SimpleDateFormat("dd MMM yyyy", Locale.UK);

			if (cursor.moveToFirst()) {
				WFNewsArticle result = new WFNewsArticle();

				result.date = new Date(cursor.getLong(cursor.getColumnIndex("date")) * 1000);
				result.descriptionText = cursor.getString(cursor.getColumnIndex("description_text"));
				if (abbreviate && result.descriptionText.length() > 75)
					result.descriptionText = result.descriptionText.substring(0, 75);

				result.id = cursor.getInt(cursor.getColumnIndex("id"));
				result.source = getNewsSource(cursor.getInt(cursor.getColumnIndex("source_id")));
				result.title = cursor.getString(cursor.getColumnIndex("title"));
				result.url = cursor.getString(cursor.getColumnIndex("url"));
				if (result.source != null) {
					result.cacheSourceCountryDate = result.source.name + " (" + result.source.countryCode + ") - " + df.format(result.date);
				} else {
					result.cacheSourceCountryDate = "";
				}

				result.favouriteId = cursor.getInt(cursor.getColumnIndex("favourite_id"));
				// The cursor is closed on both return paths, before each return.
				cursor.close();
				return result;
			}
		}
		cursor.close();
		return null;
	}

	// Return the NEW News Favourite ID - the ID of the existing favourite will
	// remain the same
	public int setArticleIsFavourite(Context context, final int articleId) {
		int result = 0;
		// With no favourite row yet, a new one is built whose id is the article id and whose full
		// text is empty; an existing row just has its flag turned on.
		WFNewsFavourite fav = getNewsFavouriteForArticle(articleId);

		if (fav == null) {
			fav = new WFNewsFavourite();
			fav.article = new WFNewsArticle();
			fav.article.id = articleId;
			fav.fullText = "";
			fav.id = articleId;
			fav.isFavourite = true;
		} else {
			fav.isFavourite = true;
		}

		// The reply handler reads the favourite back from the table instead of using the local
		// fav, so it relies on the row written by the call below, then stores the response body as
		// fullText; exceptions there are printed and otherwise ignored.
		WFHttpClient.getInstance(context).get("news/articles/" + articleId + ".json", null, new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(JSONObject response) {
				try {
					WFNewsFavourite fav = getNewsFavouriteForArticle(articleId);
					fav.fullText = response.optString("body");
					addOrUpdateArticleFavourite(fav);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});

		// The row is written straight away with the flag on, without waiting for the HTTP reply.
		result = addOrUpdateArticleFavourite(fav);
		return result;
	}

	// Returns the ID of the favourite that was added
	private int addOrUpdateArticleFavourite(WFNewsFavourite favourite) {
		// Matches on article_id rather than id, so each article has at most one favourite row
		// through this path; an update returns favourite.id, an insert returns the new row's _id
		// as given by insert, or -1 on failure.
		SQLiteDatabase db = getWritableDatabase();
		int rowsAffected = db.update(TABLE_NEWS_FAVOURITE, favourite.toMap(), "article_id=?", new String[] { "" + favourite.article.id });

		if (rowsAffected == 0) {
			return (int) db.insert(TABLE_NEWS_FAVOURITE, null, favourite.toMap());
		}
		return favourite.id;
	}

	/**
	 * Does nothing for an article never favourited; otherwise the row and its text stay and only
	 * the flag is stored as off.
	 */
	public void setArticleIsNotFavourite(int articleId) {
		WFNewsFavourite fav = getNewsFavouriteForArticle(articleId);
		if (fav != null) {
			fav.isFavourite = false;
			addOrUpdateArticleFavourite(fav);
		}
	}

	/**
	 * enabledOnly filters on is_enabled equal to 1, the value setNewsSourceOn writes; otherwise
	 * every source is returned in table order.
	 */
	public ArrayList<WFNewsSource> getAllNewsSources(boolean enabledOnly) {
		SQLiteDatabase db = getWritableDatabase();
		ArrayList<WFNewsSource> result = new ArrayList<WFNewsSource>();

		Cursor cursor = db.query(TABLE_NEWS_SOURCE, null, enabledOnly ? "is_enabled=?" : null, enabledOnly ? new String[] { "1" } : null, null, null, null);

		if (cursor != null && cursor.moveToFirst()) {
			do {
				WFNewsSource newsSource = new WFNewsSource();
				newsSource.bio = cursor.getString(cursor.getColumnIndex("bio"));
				newsSource.countryCode = cursor.getString(cursor.getColumnIndex("country_code"));
				newsSource.createdAt = new Date(cursor.getLong(cursor.getColumnIndex("created_at")) * 1000);
				newsSource.isEnabled = (cursor.getInt(cursor.getColumnIndex("is_enabled")) > 0);
				newsSource.name = cursor.getString(cursor.getColumnIndex("name"));
				newsSource.url = cursor.getString(cursor.getColumnIndex("url"));
				newsSource.id = cursor.getInt(cursor.getColumnIndex("id"));

				result.add(newsSource);
			} while (cursor.moveToNext());
		}
		cursor.close();
		return result;
	}

	/**
	 * Changes only is_enabled on the source with this id; an unknown id updates nothing.
	 */
	public void setNewsSourceOn(int newsSourceId) {
		SQLiteDatabase db = getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put("is_enabled", 1);
		db.update(TABLE_NEWS_SOURCE, values, "id = ?", new String[] { "" + newsSourceId });
	}

	/**
	 * Writes 0, which getAllNewsSources with enabledOnly then excludes.
	 */
	public void setNewsSourceOff(int newsSourceId) {
		SQLiteDatabase db = getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put("is_enabled", 0);
		db.update(TABLE_NEWS_SOURCE, values, "id = ?", new String[] { "" + newsSourceId });
	}
}
