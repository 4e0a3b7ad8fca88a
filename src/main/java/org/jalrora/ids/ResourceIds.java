package org.jalrora.ids;

/**
 * Опознаватели ресурсов приложения.
 */
public final class ResourceIds {

    /**
     * Опознаватели тегов.
     */
    public static final class TagIds {

        /**
         * Идентификатор тега dgv_wobble_tag.
         */
        public static final int dgv_wobble_tag = 2131296363;
    }

    /**
     * Идентификаторы ресурсов линий.
     */
    public static final class LineIds {

        /**
         * Идентификатор ресурса dgv_overlap_if_switch_straight_line.
         */
        public static final int dgv_overlap_if_switch_straight_line =
                2131165303;
    }


}
