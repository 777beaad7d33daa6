package com.mazenrashed.printooth.data.printable;

/** Stand-in for the Printooth library's printable item: what the printer puts on paper. */
public interface Printable {
    String render();
}
