/*
 * Posts a multipart form of two local files and two text fields, then reads the JSON reply. The
 * URL comes from the system property com.torrazo.multipart.url, with a built-in default. A
 * response handler turns the status into the body string or an exception, and Gson maps the body
 * onto Result, whose names are printed. Every failure surfaces as an IOException carrying the
 * cause.
 */
package com.torrazo.sdk.restClientConnector.multipart;

import com.google.gson.Gson;

import java.io.File;
import java.io.IOException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.methods.RequestBuilder;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;

public class HttpClientMultipart
{

	public void multipartUpload() throws IOException {
		try (CloseableHttpClient httpclient = HttpClients.createDefault()) {
			File file = new File("c:\\Users\\exampleuser\\Desktop\\FileStorage\\Online-Address-Proof-1.pdf");
			File file1 = new File("c:\\Users\\exampleuser\\Desktop\\FileStorage\\mgxpi-ifc-notesdb.jar");
			// Each addBinaryBody sends its file under the given part name with the file's own name
			// as the filename, so the receiver gets two file parts and two text parts.
			HttpEntity entity = MultipartEntityBuilder.create().setMode(HttpMultipartMode.BROWSER_COMPATIBLE)
					.addBinaryBody("file", file, ContentType.DEFAULT_BINARY, file.getName())
					.addBinaryBody("file1", file1, ContentType.DEFAULT_BINARY, file1.getName())
					.addTextBody("first_name", "First Name", ContentType.DEFAULT_TEXT)
					.addTextBody("last_name", "Last Name", ContentType.DEFAULT_TEXT).build();

			HttpUriRequest httppost = RequestBuilder.post(System.getProperty("com.torrazo.multipart.url", "http://10.9.7.148:8090/uploadfile")).setEntity(entity)
					.build();

			System.out.println("Executing request " + httppost.getRequestLine());

			// Create a custom response handler
			ResponseHandler<String> responseHandler = new ResponseHandler<String>() {

				@Override
				public String handleResponse(final HttpResponse response) throws ClientProtocolException, IOException {
					int status = response.getStatusLine().getStatusCode();
					if (status >= 200 && status < 300) {
						HttpEntity entity = response.getEntity();
						return entity != null ? EntityUtils.toString(entity) : null;
					} else {
						throw new ClientProtocolException("Unexpected response status: " + status);
					}
				}
			};

			String responseBody = httpclient.execute(httppost, responseHandler);

			Gson gson = new Gson();
			Result result = gson.fromJson(responseBody, Result.class);

			System.out.println(result.getFirstName());
			System.out.println(result.getLastName());
		} catch (Exception ex) {
			ex.printStackTrace();
			throw new IOException("Multipart upload failed", ex);
		}
	}

	public static void main(String... args) throws IOException 
	{

		HttpClientMultipart httpClientMultipart = new HttpClientMultipart();
		httpClientMultipart.multipartUpload();
	}



}
