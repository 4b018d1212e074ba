/*
 * Holds no state; its constructor creates only local values.
 */
package app.lang;

import java.util.ArrayList;

public class ParserOptions {

    public ParserOptions() {
        RuleMode collation = RuleMode.DEFAULT;
        new ArrayList<>();
    }
}
