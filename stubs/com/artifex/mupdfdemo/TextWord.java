// Stands in for MuPDF's Android text word (com.artifex.mupdfdemo.TextWord), which comes with the
// native core that cannot be had here: the word's text, the one member the app reads.
package com.artifex.mupdfdemo;

/**
 * One word of a page's text.
 */
public class TextWord {
    public String w;

    public TextWord(String w) {
        this.w = w;
    }
}
