// Stand-in for MapLibre's Style: remembers its style URI; nothing is downloaded or rendered.
package org.maplibre.android.maps;

public class Style {

    private final String uri;

    Style(String uri) {
        this.uri = uri;
    }

    public String getUri() {
        return uri;
    }

    public interface OnStyleLoaded {
        void onStyleLoaded(Style style);
    }

    public static class Builder {

        private String uri;

        public Builder fromUri(String uri) {
            this.uri = uri;
            return this;
        }

        String getUri() {
            return uri;
        }
    }
}
