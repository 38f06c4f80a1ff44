/*
 * Builds the Retrofit client for the backend from one OkHttpClient created at class load. The
 * Retrofit layer parses scalars and JSON, reading Dates through DateTimestampAdapter. getRetrofit
 * creates a new Gson and Retrofit on every call, so each getApiService call yields a new service
 * proxy over the same HTTP client. The class also reports whether a connected network is active.
 */
package com.taltato.likemeter.api;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.google.gson.GsonBuilder;
import com.taltato.likemeter.api.adapter.DateTimestampAdapter;

import java.util.Date;

import okhttp3.OkHttpClient;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.converter.scalars.ScalarsConverterFactory;

public class ApiFactory {
    public static final String API_URL = "https://backend.example/api/";
    private static final OkHttpClient CLIENT;

    static {
        HttpLoggingInterceptor logging = new HttpLoggingInterceptor();
        // Level NONE keeps the interceptor in the chain but makes it log nothing.
        logging.setLevel(HttpLoggingInterceptor.Level.NONE);

        CLIENT = new OkHttpClient.Builder()
                .addInterceptor(logging)
                .build();
    }

    public static ApiService getApiService() {
        return getRetrofit().create(ApiService.class);
    }

    public static Retrofit getRetrofit() {
        GsonBuilder builder = new GsonBuilder();
        builder.registerTypeAdapter(Date.class, new DateTimestampAdapter());

        return new Retrofit.Builder()
                .baseUrl(System.getProperty("likemeter.api.url", API_URL))
                .addConverterFactory(ScalarsConverterFactory.create())
                .addConverterFactory(GsonConverterFactory.create(builder.create()))
                .client(CLIENT)
                .build();
    }

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        // A null result means no network is active, which counts as unavailable.
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }
}
