package org.jalrora.ids;

/**
 * The app's resource ids.
 */
public final class ResourceIds {

    /**
     * Tag ids.
     */
    public static final class TagIds {

        /**
         * Id of the tag dgv_wobble_tag.
         */
        public static final int dgv_wobble_tag = 2131296363;
    }

    /**
     * Line resource ids.
     */
    public static final class LineIds {

        /**
         * Id of the resource dgv_overlap_if_switch_straight_line.
         */
        public static final int dgv_overlap_if_switch_straight_line =
                2131165303;
    }


}
