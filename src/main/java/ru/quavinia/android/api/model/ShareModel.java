/*
 * Share title, text and url that Gson fills from the initWebview JSON.
 */
package ru.quavinia.android.api.model;

public class ShareModel {

    private String title;
    private String text;
    private String url;
}
