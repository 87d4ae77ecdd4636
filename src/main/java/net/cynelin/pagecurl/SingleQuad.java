package net.cynelin.pagecurl;

/**
 * The zoom layer of one page.
 */
class SingleQuad extends Quad {
    SingleQuad() {
        super(1);
    }
}
