/*
 * Retrofit calls for a radar service: a streamed tile download and a token request.
 */
package net.bridatro;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Query;
import retrofit2.http.Streaming;

public interface RadarApi {
    @GET("api/v1/image/tile/{z}/{x}/{y}/{time}/{id}")
    @Streaming
    Call<ResponseBody> loadTile(
            @Path("z") int zoom,
            @Path("x") int x,
            @Path("y") int y,
            @Path("time") String time,
            @Path("id") String id,
            @Header("Authorization") String bearer
    );

    /**
     * The credentials travel as query parameters of the POST, not in a body.
     */
    @POST("authorize/token")
    Call<ResponseBody> authorize(
            @Query("user") String login,
            @Query("password") String password
    );
}
