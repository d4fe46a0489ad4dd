/*
 * Holds the paging, search and filter values for an expression query and turns them into request
 * parameters. Callers set the public fields and then call getParams, which always sends offset and
 * limit and adds each filter only when it holds a set value.
 */
package com.lorrador.whiskyfeed.http;

import com.loopj.android.http.RequestParams;

import java.util.Locale;

public class WFExpressionRequest {
	
	  public int offset;
	  public int limit;
	  public String searchString;
	  public int distillery_id;
	  public int age_min;
	  public int age_max;
	  public int country_id;
	  public double flavour_delicate_to_complex;
	  public double flavour_light_to_rich;
	  public double flavour_dry_to_sweet;
	  public double flavour_peated_to_unpeated;
	
	  /**
	   * Builds a new RequestParams on each call, so changing fields later does not affect params
	   * already built.
	   */
	  public RequestParams getParams() {
		    RequestParams params = new RequestParams();
		    params.put("offset", offset + "");
		    params.put("limit", limit + "");
		    
		    if(searchString != null && searchString.length() > 0) {
		    	params.put("searchString", searchString);
		    }
		    
		    if(distillery_id > 0) {
		    	params.put("distillery_id", "" + distillery_id);
		    }
		    
		    // The age range is sent only when age_max is positive, and age_min then goes with it
		    // even if it is 0; an age_min set alone is dropped.
		    if(age_max > 0) {
		    	params.put("age_min", age_min + "");
		    	params.put("age_max", age_max + "");
		    }
		    
		    if(country_id > 0) {
		    	params.put("country_id", country_id + "");
		    }
		    
		    // A flavour value of exactly 0 counts as unset and is left out. Locale.UK keeps the
		    // decimal point a dot, and "%f" gives six decimals, so 0.5 is sent as "0.500000".
		    if(flavour_delicate_to_complex != 0d) {
		    	params.put("flavour_delicate_to_complex", String.format(Locale.UK, "%f", flavour_delicate_to_complex));
		    }
		    
		    if(flavour_light_to_rich != 0d) {
		    	params.put("flavour_light_to_rich", String.format(Locale.UK, "%f", flavour_light_to_rich));
		    }
		    
		    if(flavour_dry_to_sweet != 0d) {
		    	params.put("flavour_dry_to_sweet", String.format(Locale.UK, "%f", flavour_dry_to_sweet));
		    }
		    
		    if(flavour_peated_to_unpeated != 0d) {
		    	params.put("flavour_peated_to_unpeated", String.format(Locale.UK, "%f", flavour_peated_to_unpeated));
		    }
		    
		    return params;
		  }
}
