// Stand-in for the Facebook SDK's GraphResponse: carries nothing; the data is the JSONObject passed with it.
package com.facebook;

public class GraphResponse {
}
