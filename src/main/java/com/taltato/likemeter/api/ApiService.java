/*
 * Declares the backend endpoints as Retrofit calls: score submission as a form post, profile and
 * media reads and writes by username, three top-user lists, and featured profiles. The write
 * methods take a prebuilt RequestBody, such as one from ProfilePostRequest or MediaPostRequest.
 * They return Call<Void>, so callers see only the status. Paths are relative and are joined to the
 * base URL chosen in ApiFactory.
 */
package com.taltato.likemeter.api;

import com.taltato.likemeter.api.model.FeaturedItem;
import com.taltato.likemeter.api.model.ListResponse;
import com.taltato.likemeter.api.model.MediaInfo;
import com.taltato.likemeter.api.model.TopUser;
import com.taltato.likemeter.api.model.UserProfileResponse;

import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.Headers;
import retrofit2.http.POST;
import retrofit2.http.Path;

public interface ApiService {
    /**
     * Arguments are sent as form-encoded key-value pairs, and Retrofit leaves out any field whose
     * argument is null.
     */
    @FormUrlEncoded
    @POST("result/")
    Call<Void> sendResults(@Field("type") String type,
                           @Field("param") String param,
                           @Field("value") Long value,
                           @Field("username") String username,
                           @Field("full_name") String fullName,
                           @Field("profile_picture") String profilePicture,
                           @Field("user_id") String id,
                           @Field("v") String appVersion,
                           @Field("os") String os,
                           @Field("lang") String lang);

    /**
     * Retrofit URL-encodes username into the path segment, so a name with reserved characters
     * still forms one segment.
     */
    @GET("profile/{username}/")
    Call<UserProfileResponse> getUserProfile(@Path("username") String username);

    @GET("profile/{username}/media/")
    Call<ListResponse<MediaInfo>> getUserMediaList(@Path("username") String username);

    @GET("top/")
    Call<ListResponse<TopUser>> getTop();

    @GET("top/actual/")
    Call<ListResponse<TopUser>> getTopActual();

    @GET("top/latest/")
    Call<ListResponse<TopUser>> getTopLatest();

    /**
     * The body is built entirely by the caller; this annotation only adds the JSON Content-Type
     * header.
     */
    @POST("profile/{username}/media/")
    @Headers("Content-Type: application/json")
    Call<Void> sendMediaList(@Path("username") String username, @Body RequestBody mediaInfo);

    @POST("profile/{username}/")
    @Headers("Content-Type: application/json")
    Call<Void> sendProfileInfo(@Path("username") String username, @Body RequestBody profile);

    @GET("featured/")
    @Headers("Content-Type: application/json; charset=utf-8")
    Call<ListResponse<FeaturedItem>> getFeaturedProfiles();

    @POST("featured/")
    @Headers("Content-Type: application/json")
    Call<Void> sendFeaturedProfile(@Body RequestBody requestBody);
}
