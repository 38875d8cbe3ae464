package flipboard.model;

import java.util.ArrayList;
import java.util.List;

/**
 * A page layout for a section: the areas its items fill, each as fractions of the page, in
 * portrait and in landscape.
 */
public class SectionPageTemplate {
    public String name;
    public List<Area> areas = new ArrayList<>();

    /**
     * One area of the page. Its frame in portrait is x, y, width, height; in landscape the
     * landscape frame if the template gives one, else the same.
     */
    public static class Area {
        public float x;
        public float y;
        public float width;
        public float height;
        public Frame landscape;

        public float getX(boolean portrait) {
            return portrait || landscape == null ? x : landscape.x;
        }

        public float getY(boolean portrait) {
            return portrait || landscape == null ? y : landscape.y;
        }

        public float getWidth(boolean portrait) {
            return portrait || landscape == null ? width : landscape.width;
        }

        public float getHeight(boolean portrait) {
            return portrait || landscape == null ? height : landscape.height;
        }
    }

    /** A frame as fractions of the page. */
    public static class Frame {
        public float x;
        public float y;
        public float width;
        public float height;
    }

    public String getName() {
        return name;
    }

    /** The areas used in that orientation: in landscape, those with some size there. */
    public Iterable<Area> getAreas(boolean portrait) {
        List<Area> result = new ArrayList<>();
        if (areas != null) {
            for (Area area : areas) {
                if (area != null && area.getWidth(portrait) > 0 && area.getHeight(portrait) > 0) {
                    result.add(area);
                }
            }
        }
        return result;
    }
}
