/*
 * Retrofit interface that POSTs a caller-built string body with caller-supplied headers to the
 * relative path "token" and parses the reply as TokenResponse2.
 */
package app.auth;

import java.util.Map;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.HeaderMap;
import retrofit2.http.POST;

import app.commenter.TokenResponse2;

public interface TokenService {

	@POST("token")
	Call<TokenResponse2> requestToken(@HeaderMap Map<String, String> headers, @Body String body);
}
