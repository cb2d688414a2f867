/*
 * Id, title and url of one launcher shortcut, filled by Gson and turned into a ShortcutInfo by
 * setupShortcuts.
 */
package ru.quavinia.android.api.model;

public class ShortcutModel {

    private String id;
    private String title;
    private String url;

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getUrl() {
        return url;
    }
}
