/*
 * Renders only a note "[image WxH]" plus blank lines, ignoring alignment, where Printooth prints
 * the image's pixels.
 */
package com.mazenrashed.printooth.data.printable;

import android.graphics.Bitmap;

/** Stand-in for the Printooth library's image item: the printer notes the image's size. */
public class ImagePrintable implements Printable {
    private final Builder b;

    private ImagePrintable(Builder b) {
        this.b = b;
    }

    @Override
    public String render() {
        StringBuilder sb = new StringBuilder("[image " + b.image.getWidth() + "x" + b.image.getHeight() + "]\n");
        for (int i = 0; i < b.newLinesAfter; i++) {
            sb.append('\n');
        }
        return sb.toString();
    }

    public static class Builder {
        final Bitmap image;
        int alignment;
        int newLinesAfter;

        public Builder(Bitmap image) {
            this.image = image;
        }

        public Builder setAlignment(int alignment) {
            this.alignment = alignment;
            return this;
        }

        public Builder setNewLinesAfter(int lines) {
            this.newLinesAfter = lines;
            return this;
        }

        public ImagePrintable build() {
            return new ImagePrintable(this);
        }
    }
}
