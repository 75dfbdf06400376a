/*
 * Stand-in for the font library's configuration (obfuscated a.a.a.a.a): a_2.a(config) keeps the
 * default one, built by a_3 from the default font asset (a(String)) and the font attribute
 * (a(int)).
 */
package a.a.a.a;

public class a_2 {

    static a_2 defaultConfig = new a_2(null, 0);

    final String fontPath;
    final int attrId;

    private a_2(String fontPath, int attrId) {
        this.fontPath = fontPath;
        this.attrId = attrId;
    }

    public static void a(a_2 config) {
        defaultConfig = config;
    }

    public static class a_3 {

        private String fontPath;
        private int attrId;

        public a_3 a(String fontPath) {
            this.fontPath = fontPath;
            return this;
        }

        public a_3 a(int attrId) {
            this.attrId = attrId;
            return this;
        }

        public a_2 a() {
            return new a_2(fontPath, attrId);
        }
    }
}
