/*
 * Sends one GET or POST with Apache HttpClient and returns the still-open response. Each overload
 * configures an HttpClientBuilder, with either a RequestConfig or basic credentials, and hands it
 * to execute. execute builds a client from that builder and sends the request once.
 */
package com.drarenor.queue;

import java.io.IOException;

import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.client.HttpClients;

import com.drarenor.processor.enums.HttpMethod;

/**
 * <code> HTTP requests to the processor and the MQ management API; the caller closes the response </code>
 */
public class HttpUtil {

	/**
	 * Uses HttpClient's default request settings; to set timeouts, pass a RequestConfig through
	 * the other overloads.
	 */
	public static CloseableHttpResponse executHttpRequest(String url, HttpMethod method, String body) throws IOException {
		return executHttpRequest(RequestConfig.DEFAULT, url, method, body);
	}

	public static CloseableHttpResponse executHttpRequest(RequestConfig config, String url, HttpMethod method)
			throws IOException {
		// Passes a null body, so even a POST goes out with no entity.
		return executHttpRequest(config, url, method, null);
	}

	public static CloseableHttpResponse executHttpRequest(RequestConfig config, String url, HttpMethod method, String body)
			throws IOException {
		// The config becomes the default request config of the client built for this one request.
		return execute(HttpClients.custom().setDefaultRequestConfig(config), url, method, body);
	}

	public static CloseableHttpResponse executHttpRequest(String url, HttpMethod method,
			UsernamePasswordCredentials credentials) throws IOException {
		CredentialsProvider tProvider = new BasicCredentialsProvider();
		// With AuthScope.ANY, the account is given to any host or realm that answers with an
		// authentication challenge. MqProcessorStub uses this overload for the management API.
		tProvider.setCredentials(AuthScope.ANY, credentials);
		// No request config is set here, so the builder's defaults apply.
		return execute(HttpClients.custom().setDefaultCredentialsProvider(tProvider), url, method, null);
	}

	/**
	 * @param body
	 *            JSON body of a POST, or null
	 */
	private static CloseableHttpResponse execute(HttpClientBuilder builder, String url, HttpMethod method, String body)
			throws IOException {
		// Any method other than POST gives a GET, and a body passed with GET is dropped. A POST
		// with a null body is sent without an entity.
		HttpRequestBase tRequest = new HttpGet(url);
		if (method == HttpMethod.POST) {
			HttpPost tPost = new HttpPost(url);
			if (body != null) {
				tPost.setEntity(new StringEntity(body, ContentType.APPLICATION_JSON));
			}
			tRequest = tPost;
		}
		// The caller must close the response, as MqProcessorStub does with try-with-resources.
		return builder.build().execute(tRequest);
	}
}
