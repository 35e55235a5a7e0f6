package com.selmevia.publisher.common.http;

import org.apache.http.client.HttpClient;
import org.springframework.http.client.HttpComponentsClientHttpRequestFactory;
import org.springframework.web.client.RestTemplate;

/**
 * Stand-in for the publisher's HTTP client base class, which no registry serves: it builds
 * RestTemplates that send through the given Apache HttpClient.
 */
public class PublisherHttpClient {

	private final HttpClient httpClient;

	public PublisherHttpClient(HttpClient httpClient) {
		this.httpClient = httpClient;
	}

	public RestTemplate createRestTemplate() {
		return new RestTemplate(new HttpComponentsClientHttpRequestFactory(httpClient));
	}
}
