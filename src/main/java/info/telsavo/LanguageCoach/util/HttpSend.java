/*
 * Builds a GET on the Apache HttpClient and returns the whole response body as one string.
 * Parameters stay in the list across calls until clear is called.
 */
package info.telsavo.LanguageCoach.util;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

/**
 * Sends a GET to the URL fixed at construction, with the added parameters as its query.
 */
public class HttpSend {
	private HttpClient httpClient;
	private HttpGet httpGet;
	private List<NameValuePair> nameValuePairs;

	public HttpSend(String url) {
		httpClient = new DefaultHttpClient();
		httpGet = new HttpGet(url);
		nameValuePairs = new ArrayList<NameValuePair>(2);
	}

	public void add(String param, String value) {
		nameValuePairs.add(new BasicNameValuePair(param, value));
	}

	public void clear() {
		nameValuePairs.clear();
	}

	public String sendGet() {
		String ans = "";
		try {
			// setParameters replaces the query already in the URI, so repeated sends do not pile
			// up old parameters.
			httpGet.setURI(new URIBuilder(httpGet.getURI()).setParameters(nameValuePairs).build());
			HttpResponse response = httpClient.execute(httpGet);
			try (BufferedReader in = new BufferedReader(new InputStreamReader(response.getEntity().getContent()))) {
				String line;
				// Lines are joined with no separator, so line breaks in the body are lost.
				while ((line = in.readLine()) != null)
					ans += line;
			}
		} catch (Exception e) {
			// On any failure, callers get this fixed text instead of an exception.
			ans = "HttpGet error";
		}
		return ans;
	}
}
