package net.cynelin.pagecurl;

/**
 * The zoom layer of two pages side by side.
 */
class DoubleQuad extends Quad {
    DoubleQuad() {
        super(2);
    }
}
