package synetia.ast.rpg.token.control;

import synetia.ast.rpg.tokenizer.Token;

/**
 * A control keyword from an H specification or a ctl-opt statement, e.g. DFTACTGRP(*NO).
 */
public class Keyword extends Token {

    /**
     * The control keywords the program reads; other keywords are kept with a null kind.
     */
    public enum Keywords {
        /**
         * Codes are compared with the written name, ignoring case.
         */
        NO_MAIN_PROCEDURE("NOMAIN"),
        MAIN_PROCEDURE("MAIN"),
        DEFAULT_ACTIVATION_GROUP("DFTACTGRP"),
        ACTIVATION_GROUP("ACTGRP"),
        BINDING_DIRECTORY("BNDDIR");

        private final String code;

        Keywords(String code) {
            this.code = code;
        }

        public String getCode() {
            return code;
        }

        /**
         * Case-insensitive; null for a keyword not listed here.
         */
        public static Keywords of(String name) {
            for (Keywords k : values()) {
                if (k.code.equalsIgnoreCase(name)) {
                    return k;
                }
            }
            return null;
        }
    }

    /**
     * Null for names not listed in Keywords.
     */
    private final Keywords keyword;

    /**
     * @param name the keyword as written, e.g. dftactgrp
     */
    public Keyword(String name, int lineNumber) {
        // The value is stored in upper case and the kind is found ignoring case, so "dftactgrp"
        // and "DFTACTGRP" both give DEFAULT_ACTIVATION_GROUP.
        super(name.toUpperCase(), lineNumber);
        this.keyword = Keywords.of(name);
    }

    public Keywords getKeyword() {
        return keyword;
    }
}
