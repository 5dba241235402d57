package q.r;

/** Resolves the plugin's hidden strings; each call returns the text it is given. */
final class v {
    private v() {
    }

    static String d(String text, int key) {
        return text;
    }
}
