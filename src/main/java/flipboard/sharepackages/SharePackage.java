/*
 * Holds a share's id and its short, preview and source urls. imageUri, sectionUrl and text are
 * transient, so Java serialization skips them.
 */
package flipboard.sharepackages;

import android.net.Uri;

import models.BaseModel;

public final class SharePackage extends BaseModel {
    public String id;
    public String shortFlipboardPreviewUrl;
    public String shortURL;
    public String sourceURL;
    public transient Uri imageUri;
    public transient String sectionUrl;
    public transient String text;
}
