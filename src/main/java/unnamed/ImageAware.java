package unnamed;

import android.widget.ImageView;

/**
 * The target of an image load: an ImageView, or none. Two targets wrapping the same view are
 * equal, so a view bound to a new image replaces its earlier load.
 */
public final class ImageAware {
    private final ImageView view;
    private final String uri;

    public ImageAware(ImageView view, String uri) {
        this.view = view;
        this.uri = uri;
    }

    public ImageView getView() {
        return view;
    }

    public String getUri() {
        return uri;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        return view != null && o instanceof ImageAware && ((ImageAware) o).view == view;
    }

    @Override
    public int hashCode() {
        return view != null ? System.identityHashCode(view) : System.identityHashCode(this);
    }
}
