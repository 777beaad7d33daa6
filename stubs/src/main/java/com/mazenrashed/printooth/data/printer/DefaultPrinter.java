/*
 * Returns fixed codes; centre and bold share the value 1.
 */
package com.mazenrashed.printooth.data.printer;

/** Stand-in for the Printooth library's ESC/POS printer constants. */
public class DefaultPrinter {

    public static final class Companion {
        public static int getALIGNMENT_CENTER() {
            return 1;
        }

        public static int getEMPHASIZED_MODE_BOLD() {
            return 1;
        }

        public static int getCHARCODE_PC437() {
            return 0;
        }
    }
}
