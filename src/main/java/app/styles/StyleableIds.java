/*
 * Holds thirty-one fixed integer arrays in public fields, each filled once by the static
 * initializer when the class is first initialized. The class is abstract and declares no methods,
 * so it only carries these tables for other code to read. Many values recur across arrays, so one
 * value can belong to several tables at once.
 */
package app.styles;

public abstract class StyleableIds {
    /**
     * Each array lists its values in strictly ascending order. A reader that looks entries up by
     * position sees every later entry move by one when a value is inserted.
     */
    public static final int[] sizingAttrs;
    public static final int[] tintAttrs;
    public static final int[] themeAttrs;
    public static final int[] arrowAttrs;
    public static final int[] chipAttrs;
    public static final int[] gridAttrs;
    public static final int[] gridSpanAttrs;
    public static final int[] shadowAttrs;
    public static final int[] sliderAttrs;
    public static final int[] buttonAttrs;
    public static final int[] cardAttrs;
    public static final int[] toolbarAttrs;
    public static final int[] switchAttrs;
    public static final int[] progressAttrs;
    public static final int[] textAttrs;
    public static final int[] radioAttrs;
    public static final int[] imageAttrs;
    public static final int[] rangeAttrs;
    public static final int[] spinnerAttrs;
    public static final int[] dialogAttrs;
    public static final int[] tabAttrs;
    public static final int[] menuAttrs;
    public static final int[] dividerAttrs;
    public static final int[] rotationAttrs;
    public static final int[] drawerAttrs;
    public static final int[] popupAttrs;
    public static final int[] iconAttrs;
    public static final int[] badgeAttrs;
    public static final int[] seekAttrs;
    public static final int[] composeAttrs;
    public static final int[] bottomAttrs;

    static {
        // final fixes only the field's reference, not the elements. Every reader shares the one
        // array object, so a write to an element is seen wherever the field is read. sizingAttrs
        // holds 25 values, and its first five match the first five of popupAttrs.
        sizingAttrs = new int[]{16843039, 16843040, 16843840, 2130903120, 2130903146, 2130903147, 2130903148, 2130903149, 2130903150, 2130903151, 2130903153, 2130903154, 2130903155, 2130903156, 2130903620, 2130903845, 2130903846, 2130903847, 2130904007, 2130904009, 2130904010, 2130904014, 2130904090, 2130904101, 2130904113};
        // A run of eleven consecutive values, 2130903206 through 2130903216.
        tintAttrs = new int[]{2130903206, 2130903207, 2130903208, 2130903209, 2130903210, 2130903211, 2130903212, 2130903213, 2130903214, 2130903215, 2130903216};
        themeAttrs = new int[]{16842804, 16842901, 16842904, 16842923, 16843039, 16843087, 16843237, 2130903226, 2130903227, 2130903231, 2130903232, 2130903235, 2130903236, 2130903237, 2130903239, 2130903240, 2130903241, 2130903242, 2130903243, 2130903244, 2130903245, 2130903250, 2130903251, 2130903252, 2130903254, 2130903269, 2130903270, 2130903271, 2130903272, 2130903273, 2130903274, 2130903275, 2130903504, 2130903644, 2130903662, 2130903667, 2130904069, 2130904090, 2130904101, 2130904119, 2130904290, 2130904305};
        arrowAttrs = new int[]{2130903265, 2130903268};
        chipAttrs = new int[]{2130903266, 2130903879, 2130904088};
        gridAttrs = new int[]{2130903144, 2130903145};
        // Its one value is the first entry of gridAttrs.
        gridSpanAttrs = new int[]{2130903144};
        shadowAttrs = new int[]{16843017, 16843264, 2130903617};
        sliderAttrs = new int[]{16843296, 16843916, 2130903479, 2130904126, 2130904127, 2130904128, 2130904129};
        // Its fourth to seventh entries, 16843191 through 16843194, are the four values that open
        // progressAttrs.
        buttonAttrs = new int[]{16842964, 16843014, 16843191, 16843192, 16843193, 16843194, 16843237, 2130903120, 2130903121, 2130903409, 2130903487, 2130903661, 2130903663, 2130903665, 2130903666, 2130903668, 2130903669, 2130904003, 2130904069, 2130904090, 2130904101, 2130904173, 2130904174, 2130904356};
        cardAttrs = new int[]{16842766, 16843027, 2130903193, 2130903692, 2130904090, 2130904101};
        // Shares its first two values and 2130903692 with cardAttrs.
        toolbarAttrs = new int[]{16842766, 16843027, 2130903224, 2130903692, 2130904087, 2130904090, 2130904101, 2130904132};
        switchAttrs = new int[]{16843277, 2130903120, 2130903437, 2130903438, 2130903439, 2130903440, 2130903992, 2130904054, 2130904440, 2130904441, 2130904442};
        progressAttrs = new int[]{16843191, 16843192, 16843193, 16843194, 2130903700, 2130903714, 2130903715, 2130903722, 2130903723, 2130903728};
        textAttrs = new int[]{16843015, 2130903185, 2130903187, 2130903189, 2130903190, 2130903196, 2130903217, 2130903233, 2130903505, 2130903512, 2130904406};
        radioAttrs = new int[]{2130903454, 2130903456, 2130903457, 2130903459, 2130903742};
        // Both values also appear in textAttrs.
        imageAttrs = new int[]{2130903196, 2130904406};
        // This pair, 2130904090 and 2130904101, also appears in eight other arrays: sizingAttrs,
        // themeAttrs, buttonAttrs, cardAttrs, toolbarAttrs, popupAttrs, iconAttrs and
        // composeAttrs.
        rangeAttrs = new int[]{2130904090, 2130904101};
        spinnerAttrs = new int[]{2130903436, 2130904172};
        dialogAttrs = new int[]{16843958, 16844144, 16844159, 2130903613, 2130903820};
        // Its last two values also appear in dialogAttrs. Its first value, 16842804, also opens
        // themeAttrs and bottomAttrs.
        tabAttrs = new int[]{16842804, 16844159, 2130903820};
        menuAttrs = new int[]{2130903840, 2130903842, 2130903986, 2130904183, 2130904341};
        // Its one value also sits in chipAttrs.
        dividerAttrs = new int[]{2130903879};
        rotationAttrs = new int[]{2130903152};
        // Runs from 2130903404 to 2130903414 with only 2130903409 left out, and that value appears
        // in buttonAttrs.
        drawerAttrs = new int[]{2130903404, 2130903405, 2130903406, 2130903407, 2130903408, 2130903410, 2130903411, 2130903412, 2130903413, 2130903414};
        popupAttrs = new int[]{16843039, 16843040, 16843840, 2130903120, 2130903146, 2130903403, 2130904090, 2130904101};
        iconAttrs = new int[]{16843039, 2130903076, 2130903093, 2130903117, 2130903120, 2130903121, 2130903487, 2130903905, 2130904090, 2130904101};
        badgeAttrs = new int[]{2130904429};
        seekAttrs = new int[]{2130904295};
        // The longest array, with 75 values.
        composeAttrs = new int[]{16842766, 16842906, 16843039, 16843071, 16843088, 16843095, 16843098, 2130903168, 2130903169, 2130903170, 2130903171, 2130903172, 2130903173, 2130903174, 2130903175, 2130903176, 2130903177, 2130903178, 2130903415, 2130903416, 2130903417, 2130903418, 2130903419, 2130903420, 2130903423, 2130903424, 2130903493, 2130903494, 2130903495, 2130903496, 2130903497, 2130903498, 2130903499, 2130903500, 2130903506, 2130903507, 2130903508, 2130903509, 2130903510, 2130903511, 2130903513, 2130903514, 2130903522, 2130903639, 2130903640, 2130903641, 2130903642, 2130903648, 2130903649, 2130903650, 2130903651, 2130903652, 2130904018, 2130904019, 2130904020, 2130904021, 2130904022, 2130904031, 2130904032, 2130904033, 2130904040, 2130904041, 2130904042, 2130904090, 2130904101, 2130904151, 2130904152, 2130904153, 2130904154, 2130904155, 2130904156, 2130904157, 2130904188, 2130904189, 2130904190};
        bottomAttrs = new int[]{16842804, 2130903502, 2130903503};
    }
}
