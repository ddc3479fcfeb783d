/*
 * Keeps the name, uri and time stamp of a photo. The one- and two-argument constructors pass on to
 * the three-argument one, with null for the values they lack.
 */
package mic.app.gastosdiarios.models;

import android.net.Uri;

/**
 * A photo of a record: a saved file name, a camera capture (name and uri) or a gallery pick
 * (name, uri and the time stamp that becomes its file name when saved).
 */
public class ModelPhoto {
    private String name;
    private final Uri uri;
    private final String timeStamp;

    public ModelPhoto(String name) {
        this(name, null, null);
    }

    public ModelPhoto(String name, Uri uri) {
        this(name, uri, null);
    }

    public ModelPhoto(String name, Uri uri, String timeStamp) {
        this.name = name;
        this.uri = uri;
        this.timeStamp = timeStamp;
    }

    public String getName() {
        return name;
    }

    /**
     * Only the name can change after creation; the uri and time stamp are final.
     */
    public void setName(String name) {
        this.name = name;
    }

    public Uri getUri() {
        return uri;
    }

    /**
     * Only a non-null time stamp marks a gallery pick. The three-argument constructor given a null
     * time stamp therefore yields a photo that is not from the gallery.
     */
    public boolean isFromGallery() {
        return timeStamp != null;
    }

    public String getTimeStamp() {
        return timeStamp;
    }
}
