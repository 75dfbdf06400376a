/*
 * Stand-in for the font library's configuration: initDefault(config) keeps the default one, built
 * by Builder from the default font asset (setDefaultFontPath) and the font attribute
 * (setFontAttrId).
 */
package uk.co.chrisjenx.calligraphy;

public class CalligraphyConfig {

    static CalligraphyConfig defaultConfig = new CalligraphyConfig(null, 0);

    final String fontPath;
    final int attrId;

    private CalligraphyConfig(String fontPath, int attrId) {
        this.fontPath = fontPath;
        this.attrId = attrId;
    }

    public static void initDefault(CalligraphyConfig config) {
        defaultConfig = config;
    }

    public static class Builder {

        private String fontPath;
        private int attrId;

        public Builder setDefaultFontPath(String fontPath) {
            this.fontPath = fontPath;
            return this;
        }

        public Builder setFontAttrId(int attrId) {
            this.attrId = attrId;
            return this;
        }

        public CalligraphyConfig build() {
            return new CalligraphyConfig(fontPath, attrId);
        }
    }
}
